/*
 * Keeps the list's selection across the invalid operation. Before the operation runs, the primary
 * keys of the selected rows are serialized to JSON and stored in the page cache under one key.
 * After it runs, that JSON is read back as Long ids, set as the list control's selected rows, and
 * the list is refreshed. The two handlers share state only through that cache entry and rely on
 * the before handler running first.
 */
package kd.mmc.mrp.formplugin.planexecute;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.EntityOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

public class PlanOrderListPlugin extends AbstractListPlugin {

	private static final String KEY_INVALID = "invalid";
	private static final String CACHE_SELECT_ROW = "cacheSelectRow";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		// Operations whose source is not an EntityOperate are ignored here, so nothing is cached
		// for them.
		if (!(source instanceof EntityOperate)) {
			return;
		}
		EntityOperate operate = (EntityOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// 作废操作
		if (KEY_INVALID.equals(operateKey)) {
			cacheSelectRowBeforeInvalid(args);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if (KEY_INVALID.equals(operateKey)) {
			// Runs whatever the operation result was, so the selection is restored on failure as
			// well as on success.
			selectRowAfterInvalid();
		}
	}

	/**
	 * 作废之前缓存选中行
	 */
	private void cacheSelectRowBeforeInvalid(BeforeDoOperationEventArgs args) {
		ListSelectedRowCollection listSelectedData = args.getListSelectedData();
		List<Object> selectRowIdList = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue)
				.collect(Collectors.toList());
		String selectRowStr = SerializationUtils.toJsonString(selectRowIdList);
		// Each invalid operation overwrites the entry, so only the latest selection is kept.
		this.getPageCache().put(CACHE_SELECT_ROW, selectRowStr);
	}

	/**
	 * 作废之后选中缓存行
	 */
	private void selectRowAfterInvalid() {
		String cacheSelectRowStr = this.getPageCache().get(CACHE_SELECT_ROW);
		// 无缓存行，不进行选择
		if (StringUtils.isBlank(cacheSelectRowStr)) {
			return;
		}
		// The cached keys are parsed as Long values, so an empty JSON list or a null result ends
		// here without touching the list.
		List<Long> cacheSelectRowIdList = SerializationUtils.fromJsonStringToList(cacheSelectRowStr, Long.class);
		// 不需要进行选择
		if (cacheSelectRowIdList == null || cacheSelectRowIdList.isEmpty()) {
			return;
		}
		ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
		for (Long selectRowId : cacheSelectRowIdList) {
			selectedRows.add(new ListSelectedRow(selectRowId));
		}
		// 影响行
		BillList billListAp = (BillList) getControl("billlistap");
		// Rows are identified only by primary key. For example, cached "[101,102]" selects the
		// rows with ids 101 and 102 before the refresh.
		billListAp.putSelectedRows(selectedRows);
		// 刷新列表
		billListAp.refresh();
	}
}
