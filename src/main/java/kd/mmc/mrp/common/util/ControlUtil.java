package kd.mmc.mrp.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Helpers for form controls: writing a field without firing its change event, must-input marks and opening child
 * forms with a close callback.
 */
public class ControlUtil {

    private ControlUtil() {
    }

    /**
     * Writes the value into the field without firing propertyChanged (used to roll a field back or to store a
     * normalised value) and redraws it.
     */
    public static void setOldValue(IFormView view, IDataModel model, DynamicObject dataEntity, String field,
            Object value) {
        // setValue between beginInit and endInit fires no propertyChanged, so listeners do not run
        // again on the rolled-back value.
        model.beginInit();
        model.setValue(field, value);
        model.endInit();
        // updateView sends the new value to the client.
        view.updateView(field);
    }

    /** The same for a field of an entry row. */
    public static void setOldValue(IFormView view, IDataModel model, DynamicObject dataEntity, String field,
            Object value, int row) {
        model.beginInit();
        model.setValue(field, value, row);
        model.endInit();
        // Only the given row is redrawn.
        view.updateView(field, row);
    }

    /** Marks the field (a header field, or a field of the entry entryKey) as must-input or not. */
    public static void setControlMustInput(IFormView view, String fieldKey, String entryKey, boolean mustInput) {
        FieldEdit edit = view.getControl(fieldKey);
        // A field key with no control on the form is ignored.
        if (edit != null) {
            edit.setMustInput(mustInput);
        }
    }

    public static void showForm(String formId, Map<String, Object> params, String closeActionId, IFormView view,
            AbstractFormPlugin plugin, ShowType showType) {
        // A null caption keeps the form's own caption.
        showForm(formId, params, closeActionId, view, plugin, showType, null);
    }

    /** Opens the form with the params as custom params; its close is heard by the plug-in under closeActionId. */
    public static void showForm(String formId, Map<String, Object> params, String closeActionId, IFormView view,
            AbstractFormPlugin plugin, ShowType showType, String caption) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (params != null) {
            // With null params the form gets no custom params.
            parameter.setCustomParams(params);
        }
        // The plug-in's closed callback sees closeActionId as the action id, to tell which child
        // form closed.
        parameter.setCloseCallBack(new CloseCallBack(plugin, closeActionId));
        parameter.getOpenStyle().setShowType(showType);
        if (caption != null) {
            parameter.setCaption(caption);
        }
        view.showForm(parameter);
    }
}
