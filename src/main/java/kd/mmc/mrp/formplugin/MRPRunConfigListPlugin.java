/*
 * Seeds the run-configuration entity with one record per EnvCfgItem constant. Choosing init only
 * shows a yes/no confirmation; the work happens in confirmCallBack on a yes. If any numbered
 * record exists, each constant is matched by number and updated, or inserted singly when
 * unmatched; otherwise all constants are saved in one batch. A refresh and success notification
 * follow.
 */
package kd.mmc.mrp.formplugin;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.model.enums.EnvCfgItem;

/**
 * MRP环境配置管理
 */
public class MRPRunConfigListPlugin extends AbstractFormPlugin {
	private static final String ENTITY = "mrp_runconfig";
	private static final String NAME = "name";
	private static final String NUMBER = "number";
	private static final String PARAMTYPE = "paramtype";
	private static final String PARAM = "param";
	private static final String STATUS = "status";
	private static final String ENABLE = "enable";
	private static final String CREATOR = "creator";
	private static final String CREATETIME = "createtime";
	private static final String REFRESH = "refresh"; // 按钮的标识key
	private static final String INIT = "init"; // 按钮的标识key

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();
		if (INIT.equals(operateKey)) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(INIT);
			this.getView().showConfirm(ResManager.loadKDString("是否初始化MRP计算参数？", "MRPRunConfigListPlugin_0",
					"mmc-mrp-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		if (INIT.equals(messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			EnvCfgItem[] env = EnvCfgItem.values();
			if (env.length == 0) {
				return;
			}
			// The existence check and the load use the same not-null number filter, so records
			// without a number are never matched or changed.
			if(QueryServiceHelper.exists(ENTITY, new QFilter[] {new QFilter(NUMBER, "is not null", "") })) {
				DynamicObject[] arr = BusinessDataServiceHelper.load(ENTITY, "id,name,number,param,paramtype",
						new QFilter[] { new QFilter(NUMBER, "is not null", "") });
				for (int i = 0; i < env.length; i++) {
					EnvCfgItem em = env[i];
					boolean flag = false;
					for (int j = 0; j < arr.length; j++) {
						// On a number match, the name is always reset to the alias. The param is
						// reset to the default only when the stored type differs from the
						// constant's value type; otherwise the stored param is kept.
						if (em.name().equals(arr[j].getString(NUMBER))) {
							arr[j].set(NAME, em.getAlias());
							if(!em.getValueType().name().equals(arr[j].getString(PARAMTYPE))) {
								arr[j].set(PARAM, em.getDefaultValue());
								arr[j].set(PARAMTYPE, em.getValueType());
							}
							// Each matched record is saved on its own, and the search stops at the
							// first match for that constant.
							SaveServiceHelper.update(arr[j]);
							flag = true;
							break;
						}
					}
					// Constants with no stored record are inserted one at a time. Stored records
					// that match no constant are left untouched.
					if(!flag) {
						saveRunConfig(em);
					}
				}	
			}else {
				saveRunConfigs(env);
			}
			
			this.getView().invokeOperation(REFRESH);
		    this.getView().showSuccessNotification(ResManager.loadKDString("初始化成功。", "MRPRunConfigListPlugin_1",
                    "mmc-mrp-formplugin", new Object[0]));
		}
	}

	/**
	 * Builds one audited ("C"), enabled ("1") record per constant, stamped with the current user
	 * and time, and saves them in a single call.
	 */
	public void saveRunConfigs(EnvCfgItem[] env) {
		DynamicObject[] objArr = new DynamicObject[env.length];
		for(int i = 0;i<env.length;i++) {
			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
			EnvCfgItem em = env[i];
			obj.set(NAME, em.getAlias());
			obj.set(NUMBER, em.name());
			obj.set(PARAMTYPE, em.getValueType());
			obj.set(PARAM, em.getDefaultValue());
			obj.set(STATUS, "C");
			obj.set(ENABLE, "1");
			obj.set(CREATOR, RequestContext.get().getUserId());
			obj.set(CREATETIME, new Date());
			objArr[i] = obj;
		}
		SaveServiceHelper.save(objArr);
	}
	
	/**
	 * Sets the same fields as saveRunConfigs for one constant and saves it immediately.
	 */
	public void saveRunConfig(EnvCfgItem em) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
		obj.set(NAME, em.getAlias());
		obj.set(NUMBER, em.name());
		obj.set(PARAMTYPE, em.getValueType());
		obj.set(PARAM, em.getDefaultValue());
		obj.set(STATUS, "C");
		obj.set(ENABLE, "1");
		obj.set(CREATOR, RequestContext.get().getUserId());
		obj.set(CREATETIME, new Date());
		SaveServiceHelper.save(new DynamicObject[] {obj});
	}
	

}
