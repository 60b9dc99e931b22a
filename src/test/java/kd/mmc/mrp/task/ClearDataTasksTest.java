/*
 * Runs the three clearing tasks directly against data reloaded from clear-data.json before each
 * test. Each test then checks which row ids survive and how each log's clearstatus ends up: B for
 * a cleared log, A for one left alone. ids lists an entity's primary keys in Store order.
 */
package kd.mmc.mrp.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.host.Store;

/** TASK-4, TASK-5, TASK-6 on the data of the console script: logs of 2020 are expired, logs of 2099 recent. */
class ClearDataTasksTest {

    @BeforeEach
    void load() throws IOException {
        // Emptied first so the file load starts from nothing.
        Store.clear();
        Store.load(new File("src/test/resources/scripts/clear-data.json"));
    }

    private static List<Object> ids(String entity) {
        List<Object> ids = new ArrayList<>();
        Store.rows(entity).forEach(r -> ids.add(r.getPkValue()));
        return ids;
    }

    private static String clearstatus(long logId) {
        return Store.copyOut("mrp_caculate_log", logId).getString("clearstatus");
    }

    @Test
    void task4MrpClearDeletesRowsOfExpiredAutomaticRunsOnly() {
        // Without reservedays the task must throw and leave all three details in place.
        assertThrows(KDException.class, () -> new MRPClearDataTask().execute(RequestContext.get(), Map.of()));
        assertEquals(3, ids("mrp_calcdetail").size());

        new MRPClearDataTask().execute(RequestContext.get(), Map.of("reservedays", 30));

        // Of the three MRP details, only 101 is deleted.
        assertEquals(List.of(102L, 103L), ids("mrp_calcdetail"));
        for (String entity : List.of("mrp_peginfodata", "mrp_gdd_source_base", "mrp_pur_fctdata",
                "mrp_rpt_decuments_datas", "mrp_rpt_production_datas", "mrp_adjustsuggest", "mrp_replace_log")) {
            assertEquals(1, ids(entity).size(), entity);
        }
        assertEquals("B", clearstatus(1));
        assertEquals("A", clearstatus(2));
        // The MRP task leaves the CPS detail rows alone.
        assertEquals(List.of(201L, 202L), ids("mrp_cps_detail"));
    }

    @Test
    void task5CpsClearDeletesRowsOfExpiredCpsRuns() {
        new CPSClearDataTask().execute(RequestContext.get(), Map.of("reservedays", 30));

        assertEquals(List.of(202L), ids("mrp_cps_detail"));
        assertEquals(List.of(212L), ids("mrp_cps_shortage"));
        assertEquals("B", clearstatus(4));
        assertEquals("A", clearstatus(5));
        // The CPS task does not touch MRP log 1.
        assertEquals("A", clearstatus(1));
    }

    @Test
    void task6SimulationClearRetiresExpiredSimulations() {
        // Given no reservedays, unlike the MRP task, which throws without it.
        new ClearSimulationTask().execute(RequestContext.get(), Map.of());

        DynamicObject expired = Store.copyOut("mrp_simulation", 301L);
        // The expired simulation becomes status D and loses its result tree, while 302 stays B.
        assertEquals("D", expired.getString("simulationstatus"));
        assertTrue(expired.getDynamicObjectCollection("treeentryentity").isEmpty());
        assertEquals("B", Store.copyOut("mrp_simulation", 302L).getString("simulationstatus"));
        assertEquals(List.of(402L), ids("mrp_simcolorder"));
        assertEquals(List.of(412L), ids("mrp_simulateorder"));
        assertEquals(List.of(422L), ids("mrp_simulationdetail"));
        assertEquals("B", clearstatus(6));
        assertEquals("A", clearstatus(7));
    }
}
