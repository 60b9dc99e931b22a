package kd.mmc.mrp.formplugin.planexecute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleOutput;
import kd.bos.host.Store;

/**
 * RUN-5 and TASK-2 on scripts/simulation-data.json (dates from today): kit plan CPS-P02 of Plant 2 with sales orders
 * and the component list MS-201 (15 M-BUY on today+4, 4 M-MADE on today+9) as demand, stock (3 M-MADE, 4 M-BUY) and
 * PO-201 (8 M-BUY, due today+16: too late for MS-201) as supply.
 */
class CpsRunJobsTest {
    /**
     * The simulation data relies on the global plan data, so both are loaded.
     */
    private static final String DATA = "load src/test/resources/scripts/global-plan-data.json "
            + "src/test/resources/scripts/simulation-data.json";

    @BeforeEach
    void clear() {
        Store.clear();
    }

    private static List<String> kit(String entity) {
        return ConsoleOutput.values(entity, "billno,material.number,shortqty");
    }

    @Test
    void run5KitAnalysisOfAllDemandLines() {
        // Org 101 is Plant 2.
        String out = ConsoleOutput.run(DATA, "user 1 101", "open mrp_cps_runner", "set plangram CPS-P02",
                "set plandate today+2", "op startcaculate");
        assertTrue(out.contains("[open] mrp_cps_calc_log"), out);
        // M-MADE stock 3 goes to MS-201 (today+9) first; no orders are planned for the sales orders' shortages
        assertEquals("[[SO-201, M-MADE, 10], [SO-202, M-MADE, 5], [MS-201, M-BUY, 11], [MS-201, M-MADE, 1]]",
                kit("mrp_cps_shortage").toString());
        // One detail row per shortage line.
        assertEquals(4, kit("mrp_cps_detail").size());
    }

    @Test
    void task2KitScopeReportsTheComponentListOnly() {
        // An unknown kit plan number fails with a message; the second call runs CPS-P02.
        String out = ConsoleOutput.run(DATA, "user 1 101", "task CPSRunningTask org_number=P02 plan_gram_number=CPS-X",
                "task CPSRunningTask org_number=P02 plan_gram_number=CPS-P02");
        assertTrue(out.contains("编码为:“CPS-X”的齐套计划方案定义不存在。"), out);
        // MO-201 (4 M-MADE, due today+9) supplies because MS-201 is in the kit scope: SO lines are demand, not reported
        assertEquals("[[MS-201, M-BUY, 15, 4, false], [MS-201, M-MADE, 4, 4, false]]",
                ConsoleOutput.values("mrp_cps_detail", "billno,material.number,qty,kitqty,iskit").toString());
        // M-BUY: 15 − 4 in stock = 11 short, since PO-201 is too late. M-MADE is covered by stock
        // and MO-201.
        assertEquals("[[MS-201, M-BUY, 11]]", kit("mrp_cps_shortage").toString());
        assertEquals("A", ConsoleOutput.rows("mrp_caculate_log", "calculatestatus").get(0).get("calculatestatus"));
    }
}
