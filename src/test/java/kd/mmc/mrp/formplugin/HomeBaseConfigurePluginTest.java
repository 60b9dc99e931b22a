package kd.mmc.mrp.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleOutput;

/** HOME-4 and HOME-5: the seven base-setting rows, and a row's link returns its form id and closes the form. */
class HomeBaseConfigurePluginTest {

    @Test
    void rowsAreFilledAndALinkReturnsTheRowsFormId() {
        String out = ConsoleOutput.run("open mrp_homebaseconfigure", "show", "link entryentity.name 2");

        assertTrue(out.contains("entryentity: 7 rows"), out);
        assertTrue(out.contains("0: name=日历设置, sign=mpdm_calendar_setting"), out);
        assertTrue(out.contains("6: name=物料计划信息, sign=mpdm_materialplan"), out);
        assertTrue(out.contains("[close] mrp_homebaseconfigure returned=mrp_exceptionshow"), out);
    }
}
