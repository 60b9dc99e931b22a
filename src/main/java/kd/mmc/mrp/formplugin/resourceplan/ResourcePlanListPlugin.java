/*
 * Turns one selected msplan_eqtneedplan record into an ECN bill through a conversion push, and
 * reloads the list after the status operations. After the doecn operation, afterDoOperation takes
 * the succeeded primary keys and getListids maps them to their srcbillid values. openPushSws then
 * pushes those source bills from msplan_eqneedplan to msplan_eqxneedplan. When the push yields a
 * target bill, its primary key is written back into the record's ecnbillid field, which the bill
 * form plugin later uses to find this record again.
 */
package kd.mmc.mrp.formplugin.resourceplan;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 
 *  交换计划平台 子体处理
 *
 */
public class ResourcePlanListPlugin extends AbstractListPlugin {


	@Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey=e.getOperateKey();
        // Reloads the list after any of the four status operations so the rows show the
        // operation's results.
        if("unstart".equalsIgnoreCase(operateKey)||
                "start".equalsIgnoreCase(operateKey)||
                "unlock".equalsIgnoreCase(operateKey)||
                "lock".equalsIgnoreCase(operateKey))
        {
            this.getView().invokeOperation("refresh");
        }
        if("doecn".equalsIgnoreCase(operateKey)){
            List<Object> successPkIds=e.getOperationResult().getSuccessPkIds();
            // Exactly one succeeded record is needed, because its id is passed on as the single
            // sourceid and is the record whose ecnbillid gets updated; zero or several ids show a
            // message and stop.
            if(successPkIds.size()!=1)
            {
                this.getView().showMessage(ResManager.loadKDString("请选择一条记录进行变更。", "ResourcePlanListPlugin_0", "mmc-mrp-formplugin", new Object[0]));
                return;
            }
             
            if(!successPkIds.isEmpty())
            {
                openPushSws(getListids(successPkIds),successPkIds.get(0).toString());
            }
        }
    }

	/**
	 * Returns one srcbillid per msplan_eqtneedplan row whose id is in the given list, and an empty
	 * list when the query finds nothing; these source ids become the rows to push.
	 */
	private List<Long> getListids(List<Object> successPkIds) {
        List<Long> res=new ArrayList<>(16);
        DynamicObjectCollection query=QueryServiceHelper.query("msplan_eqtneedplan", "srcbillid", new QFilter[] {new QFilter("id","in",successPkIds)});
        if(!query.isEmpty())
        {
            for (DynamicObject item : query) {
                res.add(item.getLong("srcbillid"));
            }
        }
        return res;
    }
	
	/**
	 * Pushes the bills in billidlst with a fixed conversion rule and hands thisbillid to the
	 * target as the custom parameter sourceid. The target bill is shown only when the push
	 * succeeded and left cached pages; otherwise the conversion report is shown.
	 */
	private void openPushSws(List<Long> billidlst,String thisbillid)
    {
        PushArgs pushArgs=new PushArgs();
        pushArgs.setTargetEntityNumber("msplan_eqxneedplan");//目标单据标识
        pushArgs.setHasRight(true);//跳过权限，代码转单
        pushArgs.setRuleId("1460214707402050560");
        pushArgs.setBuildConvReport(true);
        pushArgs.setSourceEntityNumber("msplan_eqneedplan");//来源单据标识
        pushArgs.addCustomParam("sourceid", thisbillid);
        List<ListSelectedRow> needPushRows=new ArrayList<>(16);
        for (Long item : billidlst) {
            ListSelectedRow srcBill =new ListSelectedRow(item);
            needPushRows.add(srcBill);
        }
        pushArgs.setSelectedRows(needPushRows);
        ConvertOperationResult result=ConvertServiceHelper.push(pushArgs);
        if(result.isSuccess()&&!result.getCachePageIds().isEmpty())
        {
            // For example, with thisbillid "100" the record with id 100 is loaded, and the first
            // target object's primary key is stored in its ecnbillid; only that first target is
            // linked even if more were created.
            DynamicObject loadsing=BusinessDataServiceHelper.loadSingle("msplan_eqtneedplan", "id,ecnbillid",new QFilter[] {new QFilter("id","=",Long.valueOf(thisbillid))});
            //更新子体的ECN单据id
            MainEntityType mainEntityType=EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
            if(result.getBillReports()!=null&&result.getBillReports().size()>0)
            {
                List<DynamicObject> tagbill = result.loadTargetDataObjects(new IRefrencedataProvider() {
                     @Override
                    public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
                        BusinessDataReader.loadRefence(dataEntitys, type);
                    }
                }, mainEntityType);
                if(!tagbill.isEmpty())
                {
                    loadsing.set("ecnbillid", tagbill.get(0).getPkValue());
                    SaveServiceHelper.save(new DynamicObject[] {loadsing});
                }
            }
            Push.showTargetBill(this.getView(), pushArgs, result, false);
        }else{
            Push.showReport(this.getView(), pushArgs, result);
        }
    }
}
