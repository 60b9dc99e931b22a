/*
 * Variant of the demand-bill selection form that limits the resource register F7 list and checks
 * bill types before entries are added. beforeF7Select first runs the inherited handling. It then
 * replaces the list filters with an id filter built from the plangram rows of entryentity and
 * scentryentity, and stores register-to-demand-bill pairs in the page cache. beforeDoOperation
 * cancels addentry when the selected entryentity bill type and the first entryentity1 bill type
 * point to different source bills. Most other event handlers are overridden with empty bodies, so
 * the inherited behavior for those events does not run here.
 */
package kd.mmc.mrp.formplugin.planexecute;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;

public class CpsSelectDemandBillPlugin extends SelectDemandBillPlugin {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        Control con = (Control)evt.getSource();
        String key = con.getKey();
        // Demand-bill keys that qualify a register row: the row's demand bill counts only when its
        // primary key value equals one of these two strings.
        Set<String> entitySet = new HashSet<>();
        entitySet.add("pom_mftorder");
        entitySet.add("sm_salorder");
        if(StringUtils.equalsIgnoreCase(key,"resourceregister")){
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            // Filters already present on the show parameter are dropped, so the id filter added at
            // the end is the only list filter.
            listShowParameter.getListFilterParameter().getQFilters().clear();
            DynamicObject plangram = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(),"plangram");
            List<Object>  ids = new ArrayList<>();
            DynamicObjectCollection entrys = plangram.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry : entrys){
                // 资源登记单
                DynamicObject entrydres = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry,"resourceregister");
                // 需求单据
                DynamicObject entrydemandbill = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry,"entrydemandsrc");
                // 是否mrp运算
                boolean ismrp = DynamicObjDataUtil.getDynamicObjectBooleanData(entry,"entryismrpoperat");
                    // Rows of entryentity count only when flagged for MRP calculation; for
                    // example, a flagged row with a register and a demand bill keyed pom_mftorder
                    // adds the register id, while the same row unflagged adds nothing.
                    if(ismrp && entrydres != null) {
                        if (entrydemandbill != null && entitySet.contains(entrydemandbill.getPkValue()))
                            ids.add(entrydres.getPkValue());
                    }
                // The cache pair is written whenever both references exist, whatever the MRP flag
                // or demand bill type, keyed by the register id string.
                if(entrydres != null && entrydemandbill != null)
                    this.getPageCache().put(entrydres.getPkValue().toString(),entrydemandbill.getPkValue().toString());
            }
            // Rows of scentryentity use the resourceregisters and entrysupplyres fields and skip
            // the MRP flag check.
            entrys = plangram.getDynamicObjectCollection("scentryentity");
            for(DynamicObject entry : entrys){
               // 资源登记单
               DynamicObject entrydres = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry,"resourceregisters");
               // 来源单据
               DynamicObject entrydemandbill = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry,"entrysupplyres");
               if(entrydres != null) {
                   if (entrydemandbill != null && entitySet.contains(entrydemandbill.getPkValue()))
                       ids.add(entrydres.getPkValue());
               }
               if(entrydres != null && entrydemandbill != null)
                   this.getPageCache().put(entrydres.getPkValue().toString(),entrydemandbill.getPkValue().toString());
            }
            // The collected register ids become the sole filter of the F7 list.
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",ids));
        }
    }

    @Override
    public void click(EventObject evt) {

    }

    /**
     * No new-data defaults are filled in here, since the inherited afterCreateNewData is bypassed.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // super.beforeDoOperation is not called, so this addentry check is the only handling done
        // before operations.
        FormOperate operate = (FormOperate) args.getSource(); //获取操作对象
        String operateKey = operate.getOperateKey(); //获取Key
        if("addentry".equals(operateKey)){
            // The check needs at least one entryentity1 row; the bill type of its first row is the
            // reference.
            if(this.getModel().getEntryRowCount("entryentity1") != 0){
                DynamicObject entrybilltype1 = (DynamicObject) this.getModel().getValue("entrybilltype1", 0);
                EntryGrid entryGrid = this.getControl("entryentity");
                // Only the first selected entryentity row is compared; with no selection the
                // operation goes ahead.
                if(entryGrid.getSelectRows() != null && entryGrid.getSelectRows().length>0){
                    DynamicObject entrybilltype = (DynamicObject) this.getModel().getValue("entrybilltype",entryGrid.getSelectRows()[0]);
                    // Equal configuration ids share one source bill, so the query runs only when
                    // the ids differ.
                    if(!entrybilltype1.getPkValue().equals(entrybilltype.getPkValue())){
                        DynamicObjectCollection col = QueryServiceHelper.query("mrp_resource_dataconfig","id,billfieldtransfer.srcbill srcbill",new QFilter[]{new QFilter("id","in",new Object[]{entrybilltype.getPkValue(),entrybilltype1.getPkValue()})});
                        String entity = "";
                        // The first row's srcbill becomes the reference, and a later row with a
                        // different value cancels; for example, configs with srcbill A and B show
                        // the tip and cancel addentry, while two configs both with srcbill A pass.
                        for(DynamicObject obj : col){
                            if("".equals(entity)){
                                entity = obj.getString("srcbill");
                            }else{
                                if(!entity.equals(obj.getString("srcbill"))){
                                    this.getView().showTipNotification(ResManager.loadKDString("不能同时选择两种需求单据实体。",
                                            "CpsSelectDemandBillPlugin_0",
                                    "mmc-mrp-formplugin", new Object[0]));
                                    args.setCancel(true);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {

    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {

    }
}
