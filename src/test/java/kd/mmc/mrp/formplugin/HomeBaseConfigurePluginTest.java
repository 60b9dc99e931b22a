package kd.mmc.mrp.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleOutput;

/** HOME-4: the seven base-setting rows (HOME-5, a row's link, is tested with HOME-3 in HomePageGuidePluginTest). */
class HomeBaseConfigurePluginTest {

    @Test
    void home4RowsAreFilled() {
        String out = ConsoleOutput.run("open mrp_homebaseconfigure", "show");

        // Only the first and the last of the seven rows are checked by name and target form.
        assertTrue(out.contains("entryentity: 7 rows"), out);
        assertTrue(out.contains("0: name=日历设置, sign=mpdm_calendar_setting"), out);
        assertTrue(out.contains("6: name=物料计划信息, sign=mpdm_materialplan"), out);
    }
}
