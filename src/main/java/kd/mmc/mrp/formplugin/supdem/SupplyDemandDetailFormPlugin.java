/*
 * Backs a supply/demand detail report. On creation, it copies the custom query parameters passed
 * in by the opener into its own query and caches that query for the page. Clicking a billtag cell
 * opens the row's source document read-only in a new main tab.
 */
package kd.mmc.mrp.formplugin.supdem;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

public class SupplyDemandDetailFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

	@Override
	public void afterCreateNewData(EventObject e) {
		// 交换参数
		ReportShowParameter parameter = (ReportShowParameter) getView().getFormShowParameter();
		// Custom params come from the opener's ReportShowParameter and are merged into this view's
		// query parameters.
		getView().getQueryParam().getCustomParam().putAll(parameter.getReportQueryParam().getCustomParam());
		IReportCache cache = ReportCacheManager.getInstance().getCache();
		// Registers the merged query in the report cache under this page's id.
		cache.setReportQueryParam(getView().getPageId(), getView().getQueryParam());
	}

	@Override
	public void registerListener(EventObject e) {
		ReportList reportList = this.getControl("reportlistap");
		// 获取表格控件，并绑定超链接监听器
		reportList.addHyperClickListener(this);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		
		String fieldName = event.getFieldName();
		// Clicks on any other column are ignored.
		if (!"billtag".equals(fieldName)) {
			return;
		}
		// 打开该行对应的来源单据。
		Map<String, Object> para = new HashMap();
		String entity = event.getRowData().getString("srctype");
		// srctype names the entity to query and billid gives the row's record id. The query only
		// checks that the record still exists.
		DynamicObject obj = QueryServiceHelper.queryOne(entity, "id",
				new QFilter[] { new QFilter("id", "=", Long.valueOf(event.getRowData().getString("billid"))) });
		// If the source has been deleted, a tip naming its entity type is shown and no form opens.
		if (obj == null) {
			getView().showTipNotification(String.format(ResManager.loadKDString("%s数据已被删除。", "SupplyDemandDetailFormPlugin_0", "mmc-mrp-formplugin", new Object[0]),
					new Object[] { event.getRowData().getString("srctype") }));
			return;
		}
		// For mds_data rows, para is handed to getMDSData together with the id. Other entities
		// open their own form through formId and pkId.
		if ("mds_data".equals(entity)) {
			SupplyDemandRptNewFormPlugin.getMDSData(obj.getString("id"), para);
		} else {
			para.put("formId", entity);
			para.put("pkId", obj.getString("id"));
		}

		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);

		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage); // 在主界面新页签打开
		showParameter.setStatus(OperationStatus.VIEW);
		getView().showForm(showParameter);
	}

}
