// Stand-in for the host platform's form view (kd.bos): what plug-ins ask of the form a user sees.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.ReportQueryParam;

/**
 * Declares what plug-ins call on a view: its identity, model, page cache and controls, related
 * views, enabling and showing controls, opening forms, running operations, and notices, confirms
 * and loading masks.
 */
public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    <T extends kd.bos.form.control.Control> T getControl(String key);

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    ReportQueryParam getQueryParam();

    void activate();

    void close();

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void sendFormAction(IFormView view);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showTipNotification(String msg);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showErrMessage(String msg, String title);

    void showFieldTip(FieldTip tip);

    void showOperationResult(OperationResult result, String title);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, java.util.Map<Integer, String> btnNameMaps, String customValue);

    void showLoading(LocaleString text);

    void showProgressLoading(LocaleString text, int progress);

    void hideLoading();

    void download(String url);

    void openUrl(String url);
}
