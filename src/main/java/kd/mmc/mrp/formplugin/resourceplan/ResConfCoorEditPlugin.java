/*
 * Lets a user add rows to the coordinated-data entry of a resource coordination bill by picking
 * entries of tool requirement plans. The newcoorentry operation is intercepted before it runs. It
 * checks the header tool resource and organization, then opens a multi-select list of
 * msplan_toolneedplan filtered to matching plan entries, with a close callback under the same key.
 * When that list closes, the callback turns each picked row into a new entry row and copies the
 * matching plan entry's fields into it. The plan entry id stored in tnpentrybeid is what lets the
 * next list leave out entries already added.
 */
package kd.mmc.mrp.formplugin.resourceplan;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ResConfCoorEditPlugin extends AbstractFormPlugin {

    private static final String ORG = "org";//业务组织

    private static final String TOOLNEEDNUM = "toolneednum";//需求工具计划编码

    private static final String PROJECT = "project";//项目

    private static final String TOOLNEEDRES = "toolneedres";//工具资源

    private static final String BECOORENTRY = "becoorentry";//被协调数据分录

    private static final String TOOLNUMBER = "toolnumber";//需求工具计划编码

    private static final String COORPROJECT = "coorproject";//项目

    private static final String PLANENDTIME = "planendtime";//计划完成

    private static final String PLANSTARTTIME = "planstarttime";//计划开工

    private static final String PLANQTY = "planqty";//计划收/发数量

    private static final String COORQTY = "coorqty";//协调后计划收/发数量

    private static final String BECOORUSER = "becooruser";//被协调工具

    private static final String NEWCOORENTRY = "newcoorentry";//新增被协调数据

    private static final String TNPENTRYBEID = "tnpentrybeid";//需求工具计划分录id

    private static final String COORSTARTTIME = "coorstarttime";//协调前计划开工

    private static final String COORENDTIME = "coorendtime";//协调前计划完成

    private static final String CARDNO = "cardno";//机台号

    private static final String SUPPYSTYPE = "suppystype";//供需类型

    private static final String RESULT = "result";//计算结果
    
    
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt)
    {
        super.beforeDoOperation(evt);
        String key = ((AbstractOperate)evt.getSource()).getOperateKey();
        if (NEWCOORENTRY.equals(key))
        {
            DynamicObject toolres = (DynamicObject)this.getModel().getValue(TOOLNEEDRES);
            // Both header checks cancel the operation, so no list opens; the tool resource is
            // checked first, so a form missing both reports only the resource.
            if (toolres == null)
            {
                this.getView().showTipNotification(ResManager.loadKDString("单据头的“工具资源”为空，无法新增“被协调数据”数据行。", "ResConfCoorEditPlugin_0", "mmc-mrp-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
            if (org == null)
            {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择业务组织。", "ResConfCoorEditPlugin_1", "mmc-mrp-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("msplan_toolneedplan", false);
            listShowParameter.setMultiSelect(true);
            listShowParameter.setCaption(ResManager.loadKDString("工具需求计划列表", "ResConfCoorEditPlugin_2", "mmc-mrp-formplugin", new Object[0]));
            StyleCss inlineStyleCss = new StyleCss();
            inlineStyleCss.setHeight("500");
            inlineStyleCss.setWidth("1000");
            listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
            // The action id equals the operate key, which closedCallBack matches to know that the
            // returned rows are picked plans.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, NEWCOORENTRY));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter(ORG, "=", org.getPkValue()));
            // These filters test entry fields, so the list shows plan entries whose resource is
            // the header tool resource, inside plans of the header org.
            filters.add(new QFilter("entryentity.resource.id", "=", toolres.getPkValue()));
            Set<String> result = new HashSet<>(16);
            result.add("B");
            result.add("C");
            result.add("D");
            filters.add(new QFilter("entryentity.result", "in", result));//计算结果为缺量或者满足的工具需求计划
            // Collects the plan entry ids already linked by coordinated rows; rows holding 0 were
            // never linked and are skipped, e.g. rows with ids 0, 101, 101 give {101}.
            Set<Long> entryIds = new HashSet<>(16);
            DynamicObjectCollection beCoorEntryCol = this.getModel().getEntryEntity(BECOORENTRY);
            for (DynamicObject beCoorEntry : beCoorEntryCol)
            {
                long entryId = beCoorEntry.getLong(TNPENTRYBEID);
                if (entryId != 0L)
                {
                    entryIds.add(entryId);//存在已选择过得，就排除
                }
            }
            filters.add(new QFilter("entryentity.id", "not in", entryIds));//排除已选择的被协调数据
            this.getView().showForm(listShowParameter);
        }
    }
    
    
    @Override
    public void closedCallBack(ClosedCallBackEvent ccb)
    {
        super.closedCallBack(ccb);
        String actID = ccb.getActionId();
        Object returnData = ccb.getReturnData();
        // A null return means nothing was picked, so no rows are added.
        if (returnData == null) {
            return;
        }
        if (NEWCOORENTRY.equalsIgnoreCase(actID))//新增被协调数据
        {
            ListSelectedRowCollection toolneedPlanRows = (ListSelectedRowCollection)returnData;
            // beginInit/endInit wrap the bulk setValue calls so the values are written as
            // initialization rather than as user edits; the grid is then refreshed explicitly by
            // updateView.
            this.getModel().beginInit();
            for (ListSelectedRow toolneedPlanRow : toolneedPlanRows) {
                if (toolneedPlanRow != null)
                {
                    // Each non-null picked row gets its own entry row, and index targets every
                    // following setValue at that row.
                    int index = this.getModel().createNewEntryRow(BECOORENTRY);
                    String beBillno = toolneedPlanRow.getBillNo();//被协调工具计划编码
                    this.getModel().setValue(TOOLNUMBER, beBillno, index);//被协调工具计划编码
                    // The casts expect the list's primary key and entry key to be Long values.
                    long billID = ((Long)toolneedPlanRow.getPrimaryKeyValue()).longValue();
                    long billEntryID = ((Long)toolneedPlanRow.getEntryPrimaryKeyValue()).longValue();
                    // Only the listed fields are loaded, so reading any other plan field here
                    // would need it added to this string.
                    DynamicObject toolNeedPlan = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(billID), "msplan_toolneedplan", "id,billno,org,billstatus,project,entryentity,entryentity.entryid,entryentity.seq,entryentity.result,entryentity.resource,entryentity.qty,entryentity.cardno,entryentity.suppyidtype,entryentity.stime,entryentity.ftime");
                    DynamicObject beproject = (DynamicObject)toolNeedPlan.get(PROJECT);//项目
                    // The project is set by id, and only when the plan has a non-zero one;
                    // otherwise the row's project stays empty.
                    if ((beproject != null) && (beproject.getLong("id") != 0L)) {
                        this.getModel().setValue(COORPROJECT, Long.valueOf(beproject.getLong("id")), index);
                    }
                    
                    
                    DynamicObjectCollection needBillEntrys = toolNeedPlan.getDynamicObjectCollection("entryentity");
                    for (DynamicObject needBillEntry : needBillEntrys) {
                        long entryId = ((Long)needBillEntry.getPkValue()).longValue();
                        // Only the plan entry whose id matches the picked entry is copied. If
                        // billEntryID is 0 or no entry matches, the row keeps only the plan number
                        // and project, and tnpentrybeid stays unset, so that plan entry is not
                        // excluded from the next list.
                        if ((0L != billEntryID) && 
                                (entryId != 0L) && (entryId == billEntryID))
                        {
                            DynamicObject cardNo = (DynamicObject)needBillEntry.get(CARDNO);
                            if ((cardNo != null) && (cardNo.getLong("id") != 0L)) {
                                this.getModel().setValue(CARDNO, cardNo, index);//机台号
                            }
                            Date stime = needBillEntry.getDate("stime");//计划开始时间
                            this.getModel().setValue(COORSTARTTIME, stime, index);
                            Date ftime = needBillEntry.getDate("ftime");//计划结束时间
                            this.getModel().setValue(COORENDTIME, ftime, index);
                            BigDecimal planQty = needBillEntry.getBigDecimal("qty");//数量
                            this.getModel().setValue(PLANQTY, planQty, index);
                            String result = needBillEntry.getString(RESULT);//计算结果
                            this.getModel().setValue(RESULT, result, index);
                            // Read from suppyidtype on the plan entry but written to suppystype on
                            // this entry.
                            String suppystype = needBillEntry.getString("suppyidtype");//供需标识
                            this.getModel().setValue(SUPPYSTYPE, suppystype, index);
                            this.getModel().setValue(TNPENTRYBEID, Long.valueOf(entryId), index);
                        }
                    }
                }
            }
            this.getModel().endInit();
            // Refreshes the entry grid so rows written inside the init block appear on screen.
            this.getView().updateView(BECOORENTRY);
        }
    }
}
