/*
 * Rejects non-numeric input in the "param" field while the model's "paramtype" equals the VT_INT
 * enum name: it shows a tip and puts the field's old value back.
 */
package kd.mmc.mrp.formplugin;

import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.mrp.model.enums.ConfigItemDataType;

/**
 * 描述: mrp运行参数.<br>
 */

public class MRPRunConfigPlugin extends AbstractFormPlugin {

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		ChangeData[] changeDataArr=e.getChangeSet();
		if("param".equals(propertyName)){
			for (int i= 0; i < changeDataArr.length; i++) {
				ChangeData change=changeDataArr[i];
				// A blank new value ends the whole handler, so any later entries in the change set
				// are not checked.
				if(StringUtils.isBlank(change.getNewValue())){
					return;
				}
				String str=change.getNewValue().toString();
				if(Objects.equals(ConfigItemDataType.VT_INT.name(), this.getModel().getValue("paramtype"))){
					//正则表达式
					Pattern pattern = Pattern.compile("[0-9]*");
					// The pattern allows digits only, so "12" and "0" pass while "-3", "1.5" or "
					// 7" fail. On failure the old value of this change is written back.
					if(!(pattern.matcher( str) .matches())){
						getView().showTipNotification(ResManager.loadKDString("参数应该输入正整数。", "MRPRunConfigPlugin_0", "mmc-mrp-formplugin", new Object[0]));
						this.getModel().setValue("param", change.getOldValue());
					}
				}
			}
		}
	}
}
