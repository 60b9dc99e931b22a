// Stand-in for the host platform's parameters of a form to show (kd.bos): form id, caption, custom params, callback.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.plugin.Plugin;

/**
 * Carries the form id, caption, ids, status, callback and an ordered map of custom params. The map
 * factory builds a bill parameter in view status when pkId is present, and copies every other key
 * into the custom params. getFormName falls back to the form config's caption when the caption is
 * null or empty. setHasRight does nothing, and getServiceAppId returns the app id.
 */
public class FormShowParameter {
    private String formId;
    private String caption;
    private String appId;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();
    private final FormConfig formConfig = new FormConfig();
    private Map<String, Object> customParams = new LinkedHashMap<>();

    /** A parameter from a map: formId, pkId (opens a bill), the rest become custom params. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p;
        if (map.get("pkId") != null) {
            BillShowParameter bill = new BillShowParameter();
            bill.setPkId(map.get("pkId"));
            bill.setStatus(OperationStatus.VIEW);
            p = bill;
        } else {
            p = new FormShowParameter();
        }
        p.setFormId((String) map.get("formId"));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (!"formId".equals(e.getKey()) && !"pkId".equals(e.getKey())) {
                p.setCustomParam(e.getKey(), e.getValue());
            }
        }
        return p;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** The form's name: its caption, or the caption of its form file. */
    public String getFormName() {
        if (caption != null && !caption.isEmpty()) {
            return caption;
        }
        return formConfig.getCaption().getLocaleValue();
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return appId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public void setHasRight(boolean hasRight) {
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }

    public void addCustPlugin(String className) {
        Plugin plugin = new Plugin();
        plugin.setClassName(className);
        formConfig.getPlugins().add(plugin);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams = params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(params);
    }
}
