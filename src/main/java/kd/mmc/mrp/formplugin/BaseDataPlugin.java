/*
 * Before any operation runs on the form or list, works out the use-organization id and passes it
 * on only for the unsubmit operation, as the "createOrg" option variable. On a list view the id
 * comes from the "createOrg" page cache entry. On a single form it comes from the "useorg" field
 * of the data model.
 */
package kd.mmc.mrp.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;

public class BaseDataPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // 获取使用组织id：列表取页面缓存，单据取useorg字段

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Starts empty, so a form whose useorg field is unset passes an empty string instead of an
        // id.
        String useOrgID = "";
        if (formShowParameter instanceof ListShowParameter) {
            useOrgID = getPageCache().get("createOrg");
        } else {
            DynamicObject useorg = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "useorg");
            if (useorg != null) {
                useOrgID = useorg.getString("id");
            }
        }
        // 反提交时，将组织id传给操作
        if (StringUtils.equalsIgnoreCase(operate.getType(), "unsubmit")) {
            // The type check ignores case, so "UNSUBMIT" also matches; every other operation gets
            // no variable.
            operate.getOption().setVariableValue("createOrg", useOrgID);
        }
    }

}
