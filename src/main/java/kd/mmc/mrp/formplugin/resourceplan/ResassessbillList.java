/*
 * Adds the custom parameter ispg=true to the F7 picker of any filter field whose name contains
 * schemeid, so the scheme picker opened from this list receives it.
 */
package kd.mmc.mrp.formplugin.resourceplan;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class ResassessbillList extends AbstractListPlugin {
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String field = args.getFieldName();
        // 方案字段的F7选择传入ispg参数
        if (field != null && field.contains("schemeid")) {
            args.addCustomParam("ispg", "true");
        }
    }
}
