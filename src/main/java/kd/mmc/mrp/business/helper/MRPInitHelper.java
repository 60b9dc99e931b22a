package kd.mmc.mrp.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.common.enums.InitContextEnum;

/**
 * Seeds the preset data of a planning org: the initialisation items (mrp_initdata) and, for the items a user
 * runs, the algorithm registrations, business schemes and calc-plan configs of the run types, or the gross-demand
 * definition.
 */
public class MRPInitHelper {
    private static final String INIT_DATA = "mrp_initdata";
    private static final String ALGO_REGISTER = "mrp_algoregister";
    private static final String BUSINESS_PLAN = "mrp_businessplan";
    private static final String CALC_PLAN_CONFIG = "mrp_calplanconfig";
    private static final String GROSS_DEMAND = "mrp_grossdemand_define";

    /** The run types (run forms) of each algorithm item, as MRPInitDataList checks their calc-plan configs. */
    private static final String[] MRP_RUN_TYPES = {"mrp_globalplan", "mrp_simulation", "mrp_selectbillplan",
            "mrp_selectmaterialplan"};
    private static final String[] QT_RUN_TYPES = {"mrp_cps_runner"};

    private MRPInitHelper() {
    }

    /** Creates the missing initialisation items of the org, one per InitContextEnum, not yet initialised. */
    public static void initConfigData(Long orgId) {
        // Items are keyed by inittype. If the org has two of one type, the last one loaded wins.
        Map<String, DynamicObject> items = new HashMap<>();
        for (DynamicObject item : BusinessDataServiceHelper.load(INIT_DATA, "id,number,name,inittype,initstatus,org",
                new QFilter[] {new QFilter("org", "=", orgId)})) {
            items.put(item.getString("inittype"), item);
        }
        List<DynamicObject> saves = new ArrayList<>();
        for (InitContextEnum type : InitContextEnum.values()) {
            DynamicObject item = items.get(type.name());
            // Only new items get initstatus 0 and the org; existing items keep their status.
            if (item == null) {
                item = BusinessDataServiceHelper.newDynamicObject(INIT_DATA);
                item.set("inittype", type.name());
                item.set("initstatus", "0");
                item.set("org", orgId);
            }
            // Number and name are refreshed on every item, so existing items also take the current
            // enum name.
            item.set("number", type.name());
            item.set("name", type.getName());
            saves.add(item);
        }
        // All items are saved in one call, existing ones included.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
    }

    /**
     * Runs the selected initialisation items for the org and marks them initialised. For the algorithm item whose
     * id is calcPlanConfigId the org already has audited calc-plan configs: those are kept and only the algorithm
     * registrations and business schemes are overwritten.
     */
    public static void initMrpData(Long useOrgId, List<Long> mrpInitDataIds, long calcPlanConfigId, String appId) {
        DynamicObject[] items = BusinessDataServiceHelper.load(INIT_DATA, "id,inittype,initstatus",
                new QFilter[] {new QFilter("id", "in", mrpInitDataIds)});
        for (DynamicObject item : items) {
            // Only the item whose id equals calcPlanConfigId keeps the configs.
            boolean keepConfig = item.getLong("id") == calcPlanConfigId;
            InitContextEnum type = InitContextEnum.fromName(item.getString("inittype"));
            if (type == InitContextEnum.AlgoModule) {
                initAlgoModule(useOrgId, type, MRP_RUN_TYPES, keepConfig);
            } else if (type == InitContextEnum.QTAlgoModule) {
                initAlgoModule(useOrgId, type, QT_RUN_TYPES, keepConfig);
            } else if (type == InitContextEnum.GrossDemand) {
                DynamicObject define = presetRecord(GROSS_DEMAND, useOrgId, type.name());
                define.set("name", type.getName());
                SaveServiceHelper.save(new DynamicObject[] {define});
            } else {
                // Other item types are skipped and stay not initialised.
                continue;
            }
            // An item is marked initialised only after its preset data is saved.
            item.set("initstatus", "1");
            SaveServiceHelper.update(item);
        }
    }

    private static void initAlgoModule(Long orgId, InitContextEnum type, String[] runTypes, boolean keepConfig) {
        // With keepConfig set, the config is never loaded, so the existing configs stay untouched.
        DynamicObject config = keepConfig ? null : presetRecord(CALC_PLAN_CONFIG, orgId, type.name());
        DynamicObjectCollection configRows = null;
        if (config != null) {
            config.set("name", type.getName());
            configRows = config.getDynamicObjectCollection("entryentity");
            // The entry rows are cleared and rebuilt, one per run type, in runTypes order.
            configRows.clear();
        }
        for (String runType : runTypes) {
            for (String entity : new String[] {ALGO_REGISTER, BUSINESS_PLAN}) {
                // Each run type gets one registration and one business scheme, both numbered by
                // the run type and saved one at a time.
                DynamicObject record = presetRecord(entity, orgId, runType);
                record.set("name", runTypeName(runType));
                SaveServiceHelper.save(new DynamicObject[] {record});
            }
            if (configRows != null) {
                configRows.addNew().set("runtype", runType);
            }
        }
        if (config != null) {
            SaveServiceHelper.save(new DynamicObject[] {config});
        }
    }

    /** The org's preset record of that number, or a new one; audited and enabled either way. */
    private static DynamicObject presetRecord(String entity, Long orgId, String number) {
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id,number,name,createorg,status,enable",
                new QFilter[] {new QFilter("createorg", "=", orgId), new QFilter("number", "=", number)});
        // Reuses the first match, so repeated runs update the record instead of duplicating it.
        DynamicObject record = found.length > 0 ? found[0] : BusinessDataServiceHelper.newDynamicObject(entity);
        record.set("number", number);
        record.set("createorg", orgId);
        record.set("status", "C");
        record.set("enable", "1");
        return record;
    }

    private static String runTypeName(String runType) {
        switch (runType) {
            case "mrp_globalplan":
                return ResManager.loadKDString("全局计划", "MRPInitHelper_0", "mmc-mrp-business");
            case "mrp_simulation":
                return ResManager.loadKDString("模拟计划", "MRPInitHelper_1", "mmc-mrp-business");
            case "mrp_selectbillplan":
                return ResManager.loadKDString("选单计划", "MRPInitHelper_2", "mmc-mrp-business");
            case "mrp_selectmaterialplan":
                return ResManager.loadKDString("选料计划", "MRPInitHelper_3", "mmc-mrp-business");
            // Covers mrp_cps_runner, the only QT run type.
            default:
                return ResManager.loadKDString("齐套分析", "MRPInitHelper_4", "mmc-mrp-business");
        }
    }
}
