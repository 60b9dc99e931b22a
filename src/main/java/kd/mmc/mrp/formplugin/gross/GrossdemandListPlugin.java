/*
 * List plugin that cancels the enable operation when more than one row is selected, so settings
 * are enabled one at a time.
 */
package kd.mmc.mrp.formplugin.gross;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 毛需成平抵参数设置列表插件
 */
public class GrossdemandListPlugin extends AbstractListPlugin {
    private static final String ENABLE = "enable";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate op = (FormOperate) args.getSource();
        if (op == null) {
            return;
        }
        String key = op.getOperateKey();
        // The key is compared ignoring case, so "Enable" also matches. With two or more rows
        // selected, an error is shown and the operation is cancelled; with one row or none, the
        // operation goes ahead.
        if (StringUtils.equalsIgnoreCase(key, ENABLE)) {
            ListSelectedRowCollection listSelectedDatas = args.getListSelectedData();
            if (listSelectedDatas.size() > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("只能选择一条数据进行启用。", "GrossdemandListPlugin_1", "mmc-mrp-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE);
            }
        }
    }
}
