/*
 * Drives the supply/demand range bill, whose demand and supply entry rows each pick a config and
 * show a src value taken from that config's field-transfer record. registerListener adds F7
 * filters so a config already used in an entry cannot be picked again. propertyChanged fills src
 * when a config changes, and afterLoadData refills src for every row on load; both go through
 * setSrc. After a successful save, every other record of the range entity is deleted, so only one
 * range bill remains. In view status, the add and delete buttons of both entries are disabled.
 */
package kd.mmc.mrp.formplugin.supdem;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class SupDemRangeFormPlugin extends AbstractBillPlugIn {

    private static final String DEMAND_CONF = "demandconfig";
    private static final String SUPPLY_CONF = "supplyconfig";
    private static final String ENTRY_DEM = "demandentry";
    private static final String ENTRY_SUP = "supplyentry";
    /**
     * Field keys are built by joining a prefix with ENTRY, SRC or CONFIG, or by swapping one
     * suffix for another with replace(): "demand" + CONFIG gives DEMAND_CONF.
     */
    private static final String ENTRY = "entry";
    private static final String SRC = "src";
    private static final String CONFIG = "config";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            OperationResult result = args.getOperationResult();
            List<Object> successPkIds = result.getSuccessPkIds();
            // An empty list means nothing was saved, so nothing is deleted. Otherwise the first
            // saved id is the one record kept.
            if (!successPkIds.isEmpty()) {
                // 只保留刚保存的这一张单据
                DeleteServiceHelper.delete("mrp_supdem_range",
                        new QFilter[]{new QFilter("id", "!=", successPkIds.get(0))});
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        addFilter("demand");
        addFilter("supply");

    }

    /**
     * Called with "demand", this binds the demandconfig control to the demandentry rows. The rows
     * are read each time F7 opens, so rows added after registration are counted.
     */
    private void addFilter(String prefix) {
        String key = prefix+CONFIG;
        String entry = prefix+ENTRY;
        BasedataEdit control = this.getControl(key);

        control.addBeforeF7SelectListener(event -> {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entry);
            //已经添加了的配置
            List<Long> usedConfigs =new ArrayList<>(4);
            for (DynamicObject dyn : entryEntity) {
                // Base data fields store their id under key + "_id", e.g. demandconfig_id.
                usedConfigs.add(dyn.getLong(key+"_id"));
            }
            // Configs already in this entry are excluded, so F7 cannot offer the same config
            // twice.
            event.getCustomQFilters().add(new QFilter("id", "not in", usedConfigs));

        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (DEMAND_CONF.equals(name) || SUPPLY_CONF.equals(name)) {
            // demandconfig becomes demandsrc, and supplyconfig becomes supplysrc.
            String srcName = name.replace(CONFIG, SRC);
            // Only the first change in the set is handled.
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            DynamicObject newValue = (DynamicObject)changeData.getNewValue();
            setSrc(srcName, rowIndex, newValue);
        }
    }

    private void setSrc(String srcName, int rowIndex, DynamicObject newValue) {
        // Clearing the config also clears src on the same row.
        if (newValue == null) {
            this.getModel().setValue(srcName, null, rowIndex);
        } else {
            long transferId = newValue.getLong("billfieldtransfer_id");
            QFilter filter = new QFilter("id", "=", transferId);
            DynamicObject transDyn = QueryServiceHelper.queryOne("mrp_billfieldtransfer", "srcbill,srcbill.name",
                    new QFilter[]{filter});
            // If the transfer record is not found, the change stops with a business error.
            if (transDyn == null) {
                throw new KDBizException(ResManager.loadKDString("实体字段映射关联的目标实体为空。", "SupDemRangeFormPlugin_0",
                        "mmc-mrp-formplugin", new Object[0]));
            }
            this.getModel().setValue(srcName, transDyn.get("srcbill"), rowIndex);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {

        String[] entrys = new String[] {ENTRY_DEM, ENTRY_SUP};
        for (String entry : entrys) {
            // demandentry maps to demandsrc and demandconfig; supplyentry maps to supplysrc and
            // supplyconfig.
            String srcName = entry.replace(ENTRY, SRC);
            String configName = entry.replace(ENTRY, CONFIG);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entry);
            for (DynamicObject dyn : entryEntity) {
                int seq = dyn.getInt("seq");
                DynamicObject configObj = dyn.getDynamicObject(configName);
                // seq starts at 1, but setValue takes a 0-based row index, so the row with seq 3
                // is written at index 2.
                setSrc(srcName, seq-1, configObj);
            }
        }
        // setSrc writes through setValue, which would otherwise mark the freshly loaded bill as
        // modified.
        this.getModel().setDataChanged(false);
        BillView source = (BillView)e.getSource();
        OperationStatus status = source.getFormShowParameter().getStatus();
        // In view status, add and delete are disabled for both entries.
        if (status == OperationStatus.VIEW) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"demadd", "demdel", "supadd", "supdel"});
        }
    }


}
