/*
 * Scheduled job that retires expired simulations. It picks simulation records in status A or B
 * created before now. Each one whose creation time plus its retention days is already past gets
 * status D and has its three entry collections emptied. The run-log numbers of those retired
 * simulations then drive deletion of the related simulated orders and simulation details, and the
 * matching calculation logs are marked with clear status B. Nothing is saved or deleted unless at
 * least one simulation expired.
 */
package kd.mmc.mrp.task;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ClearSimulationTask extends AbstractTask {
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // One timestamp is taken once, so the query filter and every expiry comparison use the
        // same cutoff.
        Date date = new Date();

        String[] status = new String[]{"A","B"};
        QFilter statusQF = new QFilter("simulationstatus","in",status);
        QFilter timeQF = new QFilter("createtime","<",date);
        DynamicObjectCollection col = QueryServiceHelper.query("mrp_simulation","id",new QFilter[]{statusQF,timeQF});
        // The set drops duplicate ids before the full records are loaded.
        Set<Long> set = new HashSet<>(col.size());
        col.forEach(row -> set.add(row.getLong("id")));
        Object[] ids = set.toArray();
        DynamicObject[] load = BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject("mrp_simulation").getDynamicObjectType());
        // One Calendar is reused, and setTime at the top of each iteration resets it so the days
        // added for the previous record do not carry over. Example: created on the 1st with 7
        // retention days gives the 8th, which counts as expired only if the 8th is before now.
        Calendar instance = Calendar.getInstance();
        Set<String> logSet = new HashSet<>(load.length);
        for (DynamicObject obj : load){
            instance.setTime(obj.getDate("createtime"));
            int day = obj.getInt("retentiondays");
            instance.add(Calendar.DATE,day);
            if (instance.getTime().before(date)){
                obj.set("simulationstatus","D");
                obj.getDynamicObjectCollection("treeentryentity").clear();
                obj.getDynamicObjectCollection("fieldentry").clear();
                obj.getDynamicObjectCollection("groupentryentity").clear();
                logSet.add(obj.getString("runlog.number"));
            }
        }
        if (!logSet.isEmpty()){
            // Saves the whole loaded array, including records that stayed unchanged.
            SaveServiceHelper.save(load);
            // Simulated orders are matched on their plan operation number and simulation details
            // on caculatelog, both against the run-log numbers collected above.
            DeleteServiceHelper.delete("mrp_simcolorder",new QFilter[]{new QFilter("planoperatenum","in",logSet)});
            DeleteServiceHelper.delete("mrp_simulateorder",new QFilter[]{new QFilter("planoperatenum","in",logSet)});
            DeleteServiceHelper.delete("mrp_simulationdetail",new QFilter[]{new QFilter("caculatelog","in",logSet)});
            // The load variable is reused for the calculation logs whose number matches a retired
            // simulation's run log. These get clearstatus B, the value MRPClearDataTask filters
            // out.
            load = BusinessDataServiceHelper.load("mrp_caculate_log","id,clearstatus", new QFilter[]{new QFilter("number", "in",logSet)});
            for (DynamicObject obj : load) {
                obj.set("clearstatus", 'B');
            }
            SaveServiceHelper.update(load);
        }
    }
}
