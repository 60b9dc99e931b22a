/*
 * Upload dialog that keeps the uploaded file URLs as one semicolon-joined string in the "filename"
 * field. afterUpload adds the new URLs to that string, afterRemove takes the removed ones out, and
 * the OK button hands the string to the parent form and closes the dialog. Both upload handlers
 * rebuild the string through a HashSet, so duplicates collapse and the order of URLs is not kept.
 */
package kd.mmc.mrp.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 描述: MRP规则导入界面.<br>
 */
public class MrpImportFilePlugin extends AbstractFormPlugin implements UploadListener {
    // 附件字段名称
    private static final String Key_FileName = "filename";
    // 附件控件名
    private static final String Key_FilePanel = "filepanel";
    // 确定按钮
    private static final String Key_btnOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(Key_btnOK);

        // 注册附件上传的监听事件
        AttachmentPanel filePanel = this.getControl(Key_FilePanel);
        // The upload and remove callbacks below only fire for this panel because the plugin
        // registers itself here.
        filePanel.addUploadListener(this);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        List<String> uploadFileUrls = this.getUploadFileUrls(evt);
        String fieldValue = (String) this.getModel().getValue(Key_FileName);
        String[] fieldValues = new String[0];
        if (StringUtils.isNotBlank(fieldValue)) {
            fieldValues = StringUtils.split(fieldValue, ";");
        }

        // The new URLs are merged with those already stored. For example, stored "a;b" plus
        // uploads "b" and "c" gives a set of a, b and c, joined in whatever order the set yields.
        Set<String> fileUrls = new HashSet<>(uploadFileUrls.size());
        for (String fileUrl : uploadFileUrls) {
            fileUrls.add(fileUrl);
        }
        for (String fileUrl : fieldValues) {
            fileUrls.add(fileUrl);
        }

        fieldValue = StringUtils.join(fileUrls.toArray(), ";");
        this.getModel().setValue(Key_FileName, fieldValue);
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        String fieldValue = (String) this.getModel().getValue(Key_FileName);
        String[] fieldValues = new String[0];
        if (StringUtils.isNotBlank(fieldValue)) {
            fieldValues = StringUtils.split(fieldValue, ";");
        }

        // 移除指定的附件
        Set<String> fileUrls = new HashSet<>(fieldValues.length);
        // The stored string is split back into a set so removed URLs can be dropped by value.
        for (String fileUrl : fieldValues) {
            fileUrls.add(fileUrl);
        }
        List<String> removeFileUrls = this.getUploadFileUrls(evt);
        for (String fileUrl : removeFileUrls) {
            // Removing a URL that is not in the set does nothing.
            fileUrls.remove(fileUrl);
        }

        fieldValue = StringUtils.join(fileUrls.toArray(), ";");
        this.getModel().setValue(Key_FileName, fieldValue);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control srcCtrl = (Control) evt.getSource();
        // The key is matched without regard to case.
        if (srcCtrl.getKey().equalsIgnoreCase(Key_btnOK)) {
            this.doOK();
        }
    }

    private void doOK() {
        String fileNames = (String) this.getModel().getValue(Key_FileName);
        // A blank field means nothing is uploaded yet, so the dialog stays open and returns
        // nothing.
        if (StringUtils.isBlank(fileNames)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先上传需要导入的规则文件(*.zip)。", "MrpImportFilePlugin_1", "mmc-mrp-formplugin", new Object[0]));
            return;
        }

        // 返回文件地址并关闭界面
        this.getView().returnDataToParent(fileNames);
        this.getView().close();
    }

    private List<String> getUploadFileUrls(UploadEvent evt) {
        List<String> fileUrls = new ArrayList<>(evt.getUrls().length);
        for (Object url : evt.getUrls()) {
            // Each element of getUrls is cast to a Map and its "url" entry is read. An element of
            // another type throws ClassCastException.
            fileUrls.add((String) ((Map) url).get("url"));
        }

        return fileUrls;
    }
}
