/*
 * Publishes or unpublishes purchase forecast entries and reports which ones changed. execute loads
 * one mrp_pur_fctdata record by the given entry ids. It sets the publish and modification fields
 * in memory on each entry that qualifies, and it records a warning for each entry that does not.
 * It returns the operation result together with the entry collection; no save call is made here.
 * getTipMessage builds the warning text for a rejected entry.
 */
package kd.mmc.mrp.formplugin.forecast.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.common.result.PurForecastOperationPram;
import kd.mmc.mrp.common.result.PurForecastOperationResult;

public class PurForecastOperate {

    public static PurForecastOperationResult execute(String opKey, Map<Object, String> materialNumberMap, List<Object> currPkIds, PurForecastOperationPram pram) {
        OperationResult operationResult = new OperationResult();
        // Any opKey other than "release" is handled as cancel-publish.
        boolean isRelease = "release".equals(opKey);
        String selectFields = "id, entryentity.id, entryentity.issplited, entryentity.ispublished, entryentity.publisher, entryentity.publish_time, entryentity.lastmodifier, entryentity.lastdatetime";
        // queryOne fetches a single record, so the ids are expected to be entries of one
        // mrp_pur_fctdata record.
        DynamicObject data = ORM.create().queryOne("mrp_pur_fctdata", selectFields, new QFilter("entryentity.id", "in", currPkIds).toArray());
        DynamicObjectCollection collection = data.getDynamicObjectCollection("entryentity");
        int errorCount = 0;
        List<Object> successPkIds = new ArrayList<>();
        for (DynamicObject dynamicObject : collection) {
            Object pkValue = dynamicObject.getPkValue();
            boolean published = "1".equals(dynamicObject.getString("ispublished"));
            String isSpilted = dynamicObject.getString("issplited");
            // 发布操作要求未发布、取消发布要求已发布，且均须未拆分，才可操作
            if (isRelease == !published && "N".equals(isSpilted)) {
                successPkIds.add(pkValue);
                // 发布信息
                dynamicObject.set("publisher", pram.getPublisher());
                dynamicObject.set("publish_time", pram.getPublishDateTime());
                dynamicObject.set("ispublished", isRelease ? "1" : "0");
                // 修改信息
                dynamicObject.set("lastmodifier", pram.getModifier());
                dynamicObject.set("lastdatetime", pram.getModifyDateTime());
            } else {
                // The third argument is a running count of rejected entries, starting at 0 and
                // following the order the entries are met.
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo("error_code", ErrorLevel.Warning, errorCount++);
                // materialNumberMap is looked up by entry primary key. A missing key puts "null" into
                // the message.
                operateErrorInfo.setMessage(getTipMessage(materialNumberMap.get(pkValue), pram.getEnableStatusName(), pram.getOperateName(), isSpilted));
                operationResult.addErrorInfo(operateErrorInfo);
            }
        }
        // The bill count is the number of requested ids, not the number of entries walked.
        operationResult.setBillCount(currPkIds.size());
        operationResult.setSuccessPkIds(successPkIds);
        return new PurForecastOperationResult(operationResult, collection);
    }

    public static String getTipMessage(String material, String enableStatusName, String operateName, String isSpilted) {
        // The split check comes first, so a split entry gets the split message even if its publish
        // state is also wrong. Only unsplit entries, which were therefore rejected for their
        // publish state, get the second message with enableStatusName.
        if (!"N".equals(isSpilted)) {
            return String.format(ResManager.loadKDString("%1$s: 拆分状态不为未拆分，不允许%2$s。", "PurForecastOperate_0", "mmc-mrp-formplugin", new Object[0]), material, operateName);
        } else {
            return String.format(ResManager.loadKDString("%1$s: 发布状态必须为%2$s才能%3$s。", "PurForecastOperate_1", "mmc-mrp-formplugin", new Object[0]), material, enableStatusName, operateName);
        }
    }
}
