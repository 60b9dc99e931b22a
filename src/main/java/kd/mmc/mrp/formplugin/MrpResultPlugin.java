/*
 * Result dialog that fills its title label and HTML content from custom parameters set by whoever
 * opened it. The "more" button is hidden unless the opener passed a hasMore flag.
 */
package kd.mmc.mrp.formplugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 描述: MRP运行结果列表服务.<br>
 */
public class MrpResultPlugin extends AbstractFormPlugin {
    // 查看更多按钮
    private static final String BTNMORE = "btnmore";
    // 标题控件
    private static final String FTITLE = "ftitle";
    // 内容控件
    private static final String FCONTENT = "fcontent";
    // 标题参数
    private static final String TITLE = "title";
    // 错误日志参数
    private static final String ERRORMESSAGE = "errorMsg";
    // 是否有更多提示
    private static final String HASMORE = "hasMore";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();

        // 设置标题
        Label label = this.getControl(FTITLE);
        label.setText((String) parameter.getCustomParam(TITLE));

        // 设置内容
        Html content = this.getControl(FCONTENT);
        // The error text is set as HTML content, not plain label text.
        content.setConent((String) parameter.getCustomParam(ERRORMESSAGE));

        // 设置显示更多按钮
        if (Boolean.TRUE != parameter.getCustomParam(HASMORE)) {
            // The != compares references, so the button stays visible only when hasMore is the
            // Boolean.TRUE instance. A missing parameter, FALSE or a String such as "true" hides
            // it.
            this.getView().setVisible(Boolean.FALSE, BTNMORE);
        }
    }
}
