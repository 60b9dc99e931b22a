/*
 * Checks the MRP initialisation list: the org filter and its F7, init_config listing the org's
 * items, and init with its tips, confirmation and skipped items. Each test starts from
 * init-config.json loaded into a cleared store, and results are read from the printed output and
 * from the rows in Store.
 */
package kd.mmc.mrp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleOutput;
import kd.bos.host.Store;

/** CFG-1..3: org filter of the initialisation list, init_config, init with its checks and confirm. */
class InitDataListTest {

    /**
     * Gives each test the same loaded data, so row counts are not changed by other tests.
     */
    @BeforeEach
    void load() {
        Store.clear();
        ConsoleOutput.run("load src/test/resources/scripts/init-config.json");
    }

    @Test
    void cfg1OrgFilterOffersEnabledPlanViewOrgsWithTheCurrentOrgFirst() {
        // The user works at org 200, so 200 is the default even though 100 is listed first.
        String out = ConsoleOutput.run("user 1 200", "list mrp_initdata", "show", "f7 org.id");
        assertTrue(out.contains("filter org.id items=[100=总厂, 200=分厂] default=[200]"), out);
        assertTrue(out.contains("[f7] org.id filters=[id in [100, 200]]"), out);
    }

    @Test
    void cfg3InitConfigListsTheItemsOfTheOrg() {
        // init_config runs twice, yet four rows remain, so the second run adds no duplicates.
        ConsoleOutput.run("user 1 100", "list mrp_initdata", "op init_config", "op init_config");
        assertEquals(4, Store.rows("mrp_initdata").size());
    }

    @Test
    void cfg2InitSeedsPresetDataAfterConfirmAndSkipsExistingGrossDemand() {
        // All four items are selected for the first init and confirmed; the second init selects
        // only row 2, the gross demand item, which the first init has just seeded.
        String out = ConsoleOutput.run("user 1 100", "list mrp_initdata", "op init_config", "select 0 1 2 3",
                "op init", "confirm yes", "show", "select 2", "op init");
        assertTrue(out.contains("[tip] 制造策略不进行初始化操作"), out);
        assertTrue(out.contains("[confirm init] 计算方案配置存在运行方式为【齐套分析】"), out);
        assertTrue(out.contains("2: number=GrossDemand, name=毛需求定义, initstatus=1"), out);
        // The strategy item was refused with the tip and stays uninitialised.
        assertTrue(out.contains("3: number=MTOStrategy, name=制造策略, initstatus=0"), out);
        // endsWith makes the skip message the last output, the answer to the second init.
        assertTrue(out.endsWith("[message] 毛需求定义存在可用的数据，不进行初始化操作。\n"), out);
        // the kit-analysis config of org 100 is kept; the MRP config gets the four run types
        assertEquals(2, Store.rows("mrp_calplanconfig").size());
        assertEquals(4, Store.rows("mrp_calplanconfig").get(1).getDynamicObjectCollection("entryentity").size());
        assertEquals(5, Store.rows("mrp_businessplan").size());
    }
}
