/*
 * Checks the MRP home guide: the init data sent to its custom control, the forms that toPage
 * events open by number, and the form opened from what the base-setting dialog returns. Each test
 * reloads init-config.json into a cleared store and matches the printed host output.
 */
package kd.mmc.mrp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleOutput;
import kd.bos.host.Store;

/** HOME-1..3: the guide control's init data, setup pages by number, the page the base-setting dialog returns. */
class HomePageGuidePluginTest {

    /**
     * Gives every test the same loaded rows, with nothing left over from an earlier test.
     */
    @BeforeEach
    void load() {
        Store.clear();
        ConsoleOutput.run("load src/test/resources/scripts/init-config.json");
    }

    @Test
    void home1GuideControlGetsInitData() {
        // The second open runs as user 7 at org 100, and its init data then carries
        // isEnglish=true.
        String out = ConsoleOutput.run("open mrp_homepageguide", "show", "close", "user 7 100", "open mrp_homepageguide",
                "show");
        assertTrue(out.contains("customcontrolap: data={action=init, isEnglish=false}"), out);
        assertTrue(out.contains("customcontrolap: data={action=init, isEnglish=true}"), out);
    }

    @Test
    void home2DemandRegistersOpenFilteredByTypeAndUnknownNumbersOpenNothing() {
        // toPage 99 is an unknown number; toPage 7 opens the demand register list of type 02; the
        // guide form is viewed again before each of the two toPage 12 events.
        String out = ConsoleOutput.run("open mrp_portal", "child mrp_homepageguide", "event customcontrolap toPage 99",
                "event customcontrolap toPage 7", "show", "view mrp_homepageguide", "event customcontrolap toPage 12",
                "view mrp_homepageguide", "event customcontrolap toPage 12");
        assertTrue(out.contains("[open] mrp_resourceregister_cf_n (需求资源注册模型列表) params={type=02}"), out);
        assertTrue(out.contains("0: id=11, number=R-DEM"), out);
        assertFalse(out.contains("R-DEM2") || out.contains("R-SUP"), out);
        // No open line directly follows the toPage 99 line.
        assertFalse(out.contains("toPage 99\n[open]"), out);
        // The two toPage 12 events together print one open of mrp_calplanconfig.
        assertEquals(1, out.split("\\[open] mrp_calplanconfig").length - 1, out);
    }

    @Test
    void home3And5BaseSettingLinkReturnsTheFormThatOpens() {
        // toPage 5 opens the base-setting dialog; the link on row 2 closes it, and the form id it
        // returns is opened next.
        String out = ConsoleOutput.run("open mrp_homepageguide", "event customcontrolap toPage 5",
                "link entryentity.name 2");
        assertTrue(out.contains("[close] mrp_homebaseconfigure returned=mrp_exceptionshow\n[open] mrp_exceptionshow"),
                out);
    }
}
