/*
 * Locks the bill's content panel and hides its editing toolbar buttons whenever the bill status
 * field holds the invalidated value "E". The same check runs before data is bound and again after
 * a successful invalid operation, so the open form shows the new status at once.
 */
package kd.mmc.mrp.formplugin.planexecute;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PlanOrderEditPlugin extends AbstractFormPlugin {

	/** 作废操作 */
	private static final String OP_INVALID = "invalid";

	/** 作废单据状态 */
	private static final String BILL_STATUS_INVALID = "E";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		setLockAndVisibleIfInvalid();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// 触发操作标识
		String operateKey = args.getOperateKey();
		// 操作结果
		OperationResult operationResult = args.getOperationResult();

		// A failed invalid operation skips the check, leaving the form as it was.
		if (OP_INVALID.equals(operateKey) && operationResult.isSuccess()) {
			setLockAndVisibleIfInvalid();
		}
	}

	/**
	 * 单据状态为作废，设置面板锁定，以及隐藏操作按钮
	 */
	private void setLockAndVisibleIfInvalid() {
		// 获取单据状态
		String billStatus = (String) this.getModel().getValue("billstatus");
		boolean isInvalid = BILL_STATUS_INVALID.equals(billStatus);
		// Both calls take the negated flag, so any other status, null included, unlocks the panel
		// and shows the buttons again.
		this.getView().setEnable(!isInvalid, new String[] { "contentpanelflex" });
		this.getView().setVisible(!isInvalid,
				new String[] { "bar_del", "bar_save", "bar_modify",
						"bar_submit", "bar_audit", "bar_submitandnew",
						"bar_invalid", "bardealbiz" });
	}
}
