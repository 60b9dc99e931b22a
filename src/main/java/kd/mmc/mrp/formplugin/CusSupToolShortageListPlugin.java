/*
 * List plugin for tool need plans. Its filter keeps plans that have a customer-supplied entry
 * whose result is not "B". After the "batchask" operation, if at least one row is selected, it
 * opens the "mrp_batchresp" modal with callback id "batchfeedback". When that dialog returns both
 * a customer feedback and a planned supply date, the callback reloads the selected plans. It
 * writes both values and a delay-day count into each qualifying entry, saves the plans and shows a
 * success notice. The selection is read again in the callback, so it must be unchanged when the
 * dialog closes.
 */
package kd.mmc.mrp.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CusSupToolShortageListPlugin extends AbstractListPlugin {

	/**
	 * 功能描述： 批量反馈
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "batchfeedback"});
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
		if ("batchask".equalsIgnoreCase(operateKey)) {
			ListSelectedRowCollection selectedRows = getSelectedRows();
			// With nothing selected no dialog opens, so the callback never runs on an empty
			// selection.
			if(!selectedRows.isEmpty()){
				FormShowParameter ShowParameter = new FormShowParameter();
		        ShowParameter.setFormId("mrp_batchresp");
		        // closedCallBack checks for this action id before it reads the returned map.
		        ShowParameter.setCloseCallBack(new CloseCallBack(this, "batchfeedback"));
		        ShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		        this.getView().showForm(ShowParameter);
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Entry-level conditions on "entryentity" are appended to the list's existing filters.
		// They match the entry test in closedCallBack, although that test ignores case.
		QFilter filter = new QFilter("entryentity.suppyidtype", "=", "bd_customer");
		filter.and(new QFilter("entryentity.result", "!=", "B"));
		List<QFilter> filters = e.getQFilters();
		filters.add(filter);
		e.setCustomQFilters(filters);		
	}
	
	/**
	 * Counts whole days, rounded up, by which time2 is later than time1. For example, 30 hours
	 * later gives 30/24 = 1.25, which becomes 2. The result is 0 when either date is null or time2
	 * is not later.
	 */
	private Long calcDelayDays(Date time1, Date time2) {
		if(time1 == null || time2 == null)
			return 0L;
		long ltime1 = time1.getTime();
		long ltime2 = time2.getTime();
		//Calculate the number of delayed days
		if (ltime2 > ltime1) {
			 return (long) Math.ceil((ltime2 - ltime1) * 1.0 / (1000 * 60 * 60 * 24));
		}
		return 0L;
	}
	
	/**
	 * Lists the header id and every entry field that closedCallBack reads or writes.
	 */
	private String getSelectFields() {
		StringBuilder sb  = new StringBuilder();
		sb.append("id,");
		sb.append("entryentity.suppyidtype,");
		sb.append("entryentity.result,");
		sb.append("entryentity.custok,");
		sb.append("entryentity.plansupdate,");
		sb.append("entryentity.stime,");
		sb.append("entryentity.delaydate");

		return sb.toString();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		if(StringUtils.equalsIgnoreCase("batchfeedback", actionId)){
			Object returnData = event.getReturnData();
			// A null return fails the instanceof test, so closing the dialog without data changes
			// nothing.
			if(returnData instanceof HashMap) {
				HashMap<String,Object> returnMap = (HashMap<String,Object>)returnData;
				//客户计划日期
				Object plansupdate = returnMap.get("plansupdate");
				//客户反馈
				Object custok = returnMap.get("custok");
				// Both values are needed; they are cast to String and Date, the types the dialog
				// put into the map.
				if(plansupdate != null && custok != null) {
					String custok_str = (String)custok;
					Date plansupdate_date = (Date)plansupdate;
					ListSelectedRowCollection selectedRows = this.getSelectedRows();
					//获取选中行主键id
					Object[] pkValues = selectedRows.getPrimaryKeyValues();
					// Reloads the selected plans by primary key, with their entry collections, so
					// the entries can be edited and saved.
					DynamicObject[] allrows = BusinessDataServiceHelper.load("msplan_toolcneedplan", getSelectFields(),
							new QFilter[] { new QFilter("id", "in", pkValues)});
					
					for (DynamicObject singlerow : allrows) {
						DynamicObjectCollection entryCols = singlerow.getDynamicObjectCollection("entryentity");
						for(DynamicObject entrycol : entryCols) {
							String suppyidtype = entrycol.getString("suppyidtype");
							String result = entrycol.getString("result");
							//仅客户供应且结果不为B的分录参与反馈
							if("bd_customer".equalsIgnoreCase(suppyidtype) && !"B".equalsIgnoreCase(result)) {
								entrycol.set("custok", custok_str);
								entrycol.set("plansupdate", plansupdate_date);
								Date stime = entrycol.getDate("stime");
								// The delay is the number of days from the entry's start time to
								// the new planned date, and 0 when the start time is missing or
								// not earlier.
								Long delayDay = calcDelayDays(stime, plansupdate_date);
								entrycol.set("delaydate", delayDay);
							}
						}									
					}
					// One update call saves all loaded plans, including those where no entry
					// qualified.
					SaveServiceHelper.update(allrows);
					String loadKDString = ResManager.loadKDString("批量反馈成功。",
							"CusSupToolShortageListPlugin_1", "mmc-fmm-formplugin", new Object[0]);
					this.getView().showSuccessNotification(loadKDString);
				
				}
			
			}
		}
		
	}

}
