// Part of the host platform stand-in: the view of an open form — its plug-ins, model, controls, states and messages.
package kd.bos.host;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;

public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.list.", "kd.bos.report.", "kd.bos.report.filter.", "kd.bos.ext.form.control."};

    protected final FormMeta meta;
    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected final AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final IPageCache cache = new IPageCache() {
        @Override
        public String get(String key) {
            return pageCache.get(key);
        }

        @Override
        public void put(String key, String value) {
            pageCache.put(key, value);
        }

        @Override
        public void remove(String key) {
            pageCache.remove(key);
        }
    };
    private final Map<String, Control> controls = new LinkedHashMap<>();
    /** Enabled and visible states plug-ins set, by key ("key[row]" for a cell). */
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private ReportQueryParam queryParam;
    private Object returnData;
    private ConfirmCallBackListener pendingConfirm;
    private String pendingCustomValue;

    public FormView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
        this.model = new AbstractFormDataModel(kd.bos.entity.EntityMetadataCache.typeOf(meta.getEntity()));
        model.setPlugins(plugins);
        if (parameter instanceof ReportShowParameter) {
            queryParam = ((ReportShowParameter) parameter).getReportQueryParam();
        }
    }

    public FormMeta getMeta() {
        return meta;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public Object getReturnData() {
        return returnData;
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.getEntity();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public AbstractFormDataModel getFormModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return cache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        // Only IPageCache is served here; any other service type gives null in this stub, whereas
        // the platform's view hands out further services through this call.
        return type == IPageCache.class ? (T) cache : null;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return FormHost.view(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        // The same lookup as getView, so the view keeps its plug-ins; the platform's method gives
        // the view without them.
        return FormHost.view(pageId);
    }

    @Override
    public ReportQueryParam getQueryParam() {
        if (queryParam == null) {
            queryParam = new ReportQueryParam();
        }
        return queryParam;
    }

    /** The controls created so far, by key. */
    public Map<String, Control> getControls() {
        return controls;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            fire(p -> p.onGetControl(args));
            c = args.getControl() != null ? args.getControl() : newControl(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    private Control newControl(String key) {
        String type = meta.controlType(key);
        if (type == null) {
            type = defaultType(key);
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                Class<?> cls = Class.forName(pkg + type);
                try {
                    Constructor<?> withKey = cls.getConstructor(String.class);
                    return (Control) withKey.newInstance(key);
                } catch (NoSuchMethodException e) {
                    Control c = (Control) cls.getConstructor().newInstance();
                    c.setKey(key);
                    return c;
                }
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("control " + key + " of type " + type + ": " + e, e);
            }
        }
        throw new IllegalStateException("forms/" + meta.getFormId() + ".json: unknown control type " + type);
    }

    /** A control's type when the form file names none: by the field's kind, else a button. */
    private String defaultType(String key) {
        if ("billlistap".equals(key)) {
            return "BillList";
        }
        if ("reportlistap".equals(key)) {
            return "ReportList";
        }
        if ("reportfilterap".equals(key)) {
            return "ReportFilter";
        }
        IDataEntityProperty p = model.getDataEntityType().findProperty(key);
        if (!(p instanceof DynamicProperty)) {
            return "Button";
        }
        switch (((DynamicProperty) p).getKind()) {
            case "entry":
                return "EntryGrid";
            case "basedata":
                return "BasedataEdit";
            case "combo":
                return "ComboEdit";
            case "decimal":
            case "qty":
                return "DecimalEdit";
            case "date":
                return "DateEdit";
            case "datetime":
                return "DateTimeEdit";
            default:
                return "TextEdit";
        }
    }

    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            enabled.put(k, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "[" + row + "]", enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String k : keys) {
            visible.put(k, show);
        }
    }

    @Override
    public void activate() {
        // the console shows one view at a time
    }

    @Override
    public void updateView() {
        // nothing is rendered
    }

    @Override
    public void updateView(String key) {
        // nothing is rendered
    }

    @Override
    public void updateView(String key, int row) {
        // nothing is rendered
    }

    @Override
    public void sendFormAction(IFormView view) {
        // nothing is rendered
    }

    @Override
    public void showForm(FormShowParameter p) {
        FormHost.open(p, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        FormHost.close(this);
    }

    @Override
    public void showTipNotification(String msg) {
        // Notifications here become text lines through Host.out; the platform shows them on the
        // client instead.
        Host.out("[tip] " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        Host.out("[error] " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        Host.out("[success] " + msg);
    }

    @Override
    public void showMessage(String msg) {
        Host.out("[message] " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        // The message type is ignored in this stub, while the platform uses it to choose the kind
        // of box it shows.
        Host.out("[message] " + msg + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showErrMessage(String msg, String title) {
        Host.out("[error] " + (title == null || title.isEmpty() ? "" : title + ": ") + msg);
    }

    @Override
    public void showFieldTip(FieldTip tip) {
        if (!tip.isSuccess()) {
            Host.out("[fieldtip] " + tip);
        }
    }

    @Override
    public void showOperationResult(OperationResult result, String title) {
        StringBuilder s = new StringBuilder("[result] " + title + ": " + (result.isSuccess() ? "success" : "failed"));
        for (OperateErrorInfo e : result.getAllErrorInfo()) {
            s.append(" | ").append(e.getMessage());
        }
        Host.out(s.toString());
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        // No dialog opens here, and the options, type and button names are dropped. The question
        // stays open until answer is called, and a second showConfirm replaces the first listener.
        // On the platform, the user's click in the box triggers confirmCallBack.
        pendingConfirm = listener;
        pendingCustomValue = customValue;
        Host.out("[confirm " + listener.getCallBackId() + "] " + msg + (detail == null ? "" : " | " + detail));
    }

    public boolean hasPendingConfirm() {
        return pendingConfirm != null;
    }

    /** The user's answer to the open question: confirmCallBack of the plug-in that asked. */
    public void answer(boolean yes) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(),
                yes ? MessageBoxResult.Yes : MessageBoxResult.No, pendingCustomValue);
        for (AbstractFormPlugin p : pluginsOf(listener.getClassName())) {
            p.confirmCallBack(e);
        }
    }

    /** The plug-ins of the class, or all when the class is null or none is of it. */
    List<AbstractFormPlugin> pluginsOf(String className) {
        List<AbstractFormPlugin> result = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p.getClass().getName().equals(className)) {
                result.add(p);
            }
        }
        return result.isEmpty() ? new ArrayList<>(plugins) : result;
    }

    @Override
    public void showLoading(LocaleString text) {
        Host.out("[loading] " + text);
    }

    @Override
    public void showProgressLoading(LocaleString text, int progress) {
        Host.out("[loading " + progress + "%] " + text);
    }

    @Override
    public void hideLoading() {
        // the loading mask goes away silently
    }

    @Override
    public void download(String url) {
        // No file is sent in this stub. Only the cached file's path is written out, or the url
        // itself when CacheFactory has no file for it.
        java.io.File f = kd.bos.cache.CacheFactory.fileOf(url);
        Host.out("[download] " + (f == null ? url : f.getPath()));
    }

    @Override
    public void openUrl(String url) {
        java.io.File f = kd.bos.cache.CacheFactory.fileOf(url);
        Host.out("[openurl] " + (f == null ? url : f.getPath()));
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    /** beforeDoOperation (cancellable), the work on the store, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String key, OperateOption option) {
        // Only the form's plug-ins see this operation. The work itself is done by doOperation
        // against Store, without the validation and operation service plug-ins that the platform
        // runs for an operation.
        String type = meta.opType(key);
        FormOperate op = newOperate(key, type, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedRows());
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        if (!op.getOption().getVariables().isEmpty()) {
            Host.out("[op] " + key + " option " + op.getOption().getVariables());
        }
        if ("deleteentry".equals(type)) {
            // deletes the selected rows of the operation's entry (beforeDeleteRow may still cancel)
            String entry = meta.opEntry(key);
            EntryGrid grid = getControl(entry);
            int rowCount = model.getEntryRowCount(entry);
            model.deleteEntryRows(entry, grid.getSelectRows());
            if (model.getEntryRowCount(entry) < rowCount) {
                grid.selectRows(new int[0], -1);
            }
        }
        if ("setvalue".equals(type)) {
            // the operation's field gets its value, which the work below saves (e.g. start: workstatus A)
            model.getDataEntity().set(meta.opValue(key)[0], meta.opValue(key)[1]);
        }
        result.setSuccessPkIds(doOperation(type));
        result.setBillCount(result.getSuccessPkIds().size());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    private FormOperate newOperate(String key, String type, OperateOption option) {
        String name = meta.opName(key);
        switch (type) {
            case "save":
                return new Save(key, name, option);
            case "submit":
                return new Submit(key, name, option);
            case "audit":
                return new Audit(key, name, option);
            case "donothing":
                return new Donothing(key, name, option);
            default:
                return new EntityOperate(key, type, name, option);
        }
    }

    /** The rows an operation works on: none on a form (lists override). */
    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    /** The work of an operation type on the form's record; the keys it touched. */
    protected List<Object> doOperation(String type) {
        DynamicObject data = model.getDataEntity();
        switch (type) {
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "invalid":
            case "setvalue":
                setStatus(data, type);
                Store.save(data);
                model.setDataChanged(false);
                Host.out("[op] " + type + " " + meta.getEntity() + " " + data.getPkValue());
                return Collections.singletonList(data.getPkValue());
            case "delete":
                Store.delete(meta.getEntity(), Collections.singletonList(data.getPkValue()));
                Host.out("[op] delete " + meta.getEntity() + " " + data.getPkValue());
                return Collections.singletonList(data.getPkValue());
            case "copy":
                // the copy is a new record: no ids (saving gives new ones), status A; then afterCopyData
                DynamicObject copy = Store.copy(data);
                clearIds(copy);
                for (String status : new String[] {"billstatus", "status"}) {
                    if (copy.containsProperty(status)) {
                        copy.set(status, "A");
                    }
                }
                model.setDataEntity(copy);
                Host.out("[op] copy " + meta.getEntity() + " " + data.getPkValue());
                fire(p -> p.afterCopyData(new EventObject(this)));
                fire(p -> p.afterBindData(new EventObject(this)));
                return Collections.singletonList(data.getPkValue());
            case "refresh":
                DynamicObject stored = Store.copyOut(meta.getEntity(), data.getPkValue());
                if (stored != null) {
                    model.setDataEntity(stored);
                    fire(p -> p.afterLoadData(new EventObject(this)));
                    fire(p -> p.afterBindData(new EventObject(this)));
                }
                return Collections.singletonList(data.getPkValue());
            default:
                return new ArrayList<>();
        }
    }

    /** Clears the ids of a record and of its entry rows. */
    private static void clearIds(DynamicObject obj) {
        obj.set("id", null);
        for (String name : new ArrayList<>(obj.valueNames())) {
            if (obj.get(name) instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) obj.get(name)).forEach(FormView::clearIds);
            }
        }
    }

    /** Status fields as the platform keeps them: submit B, audit C, unaudit A, invalid E, save A when blank. */
    protected static void setStatus(DynamicObject data, String type) {
        String field = data.containsProperty("billstatus") ? "billstatus" : "status";
        if (!data.containsProperty(field)) {
            return;
        }
        String now = data.getString(field);
        switch (type) {
            case "submit":
                data.set(field, "B");
                break;
            case "audit":
                data.set(field, "C");
                break;
            case "unaudit":
                data.set(field, "A");
                break;
            case "invalid":
                data.set(field, "E");
                break;
            case "save":
                if (now == null || now.isEmpty()) {
                    data.set(field, "A");
                }
        }
    }

    /** Runs an event on every plug-in, in order. */
    public void fire(java.util.function.Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }
}
