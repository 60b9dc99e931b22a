/*
 * Checks the run-result message form, whose title, content and more button follow its open params,
 * and the CPS run log, whose query button depends on the run's status and opens the result report
 * filtered by that log.
 */
package kd.mmc.mrp.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleOutput;
import kd.bos.host.Store;

/** RUN-11 the run-result message form and RUN-12 the CPS run log. */
class RunResultFormsTest {

    @Test
    void run11TitleAndContentComeFromTheParamsAndMoreOnlyWhenAsked() {
        // The first open has no hasMore, so btnmore is hidden; the errorMsg markup is shown as the
        // content just as it was passed.
        String out = ConsoleOutput.run("open mrp_runresult title=Done errorMsg=<b>x</b>", "show",
                "open mrp_runresult title=Done hasMore=true", "show");
        assertTrue(out.contains("hidden: btnmore\n  ftitle: text=Done\n  fcontent: content=<b>x</b>"), out);
        // From the hasMore=true open onward, no hidden line is printed at all.
        assertFalse(out.substring(out.indexOf("hasMore=true")).contains("hidden"), out);
    }

    @Test
    void run12QueryOnlyForAFinishedCpsRunAndOpensItsReport() {
        // This class has no setup method, so the store is cleared here before the plan-order data
        // is loaded.
        Store.clear();
        String out = ConsoleOutput.run("load src/test/resources/scripts/plan-order-data.json",
                "open mrp_cps_calc_log 1302", "show", "open mrp_cps_calc_log 1301", "item bar_query");
        // Log 1302 has status B, and its query bar item is hidden.
        assertTrue(out.contains("calculatestatus=B\n  hidden: bar_query"), out);
        // The query on log 1301 opens the report with the log id as its filter.
        assertTrue(out.contains("[open] mrp_cps_resultrpt (mrp_cps_resultrpt) filter={filter_log=1301}"), out);
    }
}
