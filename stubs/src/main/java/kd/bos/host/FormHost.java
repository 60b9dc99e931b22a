// Part of the host platform stand-in: opens and closes forms (plug-ins, events in the platform's order) and keeps the open views.
package kd.bos.host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.report.ReportShowParameter;

public final class FormHost {
    private static final AtomicLong NEXT_PAGE = new AtomicLong();
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    /** The open views, the current (top) one first. */
    private static final Deque<FormView> STACK = new ArrayDeque<>();

    /** The view the console works on, or null. */
    public static FormView current() {
        return STACK.peek();
    }

    /** Makes the newest open view of the form the current one (e.g. a form shown inside another); null if none. */
    public static FormView focus(String formId) {
        for (FormView v : STACK) {
            if (formId.equals(v.getMeta().getFormId())) {
                STACK.remove(v);
                STACK.push(v);
                return v;
            }
        }
        return null;
    }

    public static FormView view(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    /** Closes every view without events (a fresh console). */
    public static void reset() {
        VIEWS.clear();
        STACK.clear();
    }

    /** The kind a form opens as: its file's, else by the parameter's class. */
    private static String defaultKind(FormShowParameter p) {
        if (p instanceof ReportShowParameter) {
            return "report";
        }
        return p instanceof BillShowParameter ? "bill" : "form";
    }

    /** The filter a report is opened with, as name=value (a record as its key). */
    private static String reportFilter(FormShowParameter p) {
        StringJoiner items = new StringJoiner(", ", " filter={", "}").setEmptyValue("");
        if (p instanceof ReportShowParameter) {
            for (FilterItemInfo i : ((ReportShowParameter) p).getReportQueryParam().getFilter().getFilterItems()) {
                Object v = i.getValue();
                items.add(i.getPropName() + "=" + (v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
            }
        }
        return items.toString();
    }

    /** Opens a form: plug-ins, initialize, registerListener, preOpenForm, data, beforeBindData, afterBindData. */
    public static FormView open(FormShowParameter p, FormView parent) {
        FormMeta meta;
        if (p instanceof ListShowParameter) {
            // a list shows the form of its bill, seen as a list
            String bill = ((ListShowParameter) p).getBillFormId();
            meta = FormMeta.of(bill != null ? bill : p.getFormId(), "list").asList();
        } else {
            meta = FormMeta.of(p.getFormId(), defaultKind(p));
        }
        if (p.getPageId() == null) {
            p.setPageId("page" + NEXT_PAGE.incrementAndGet());
        }
        if (parent != null) {
            p.setParentPageId(parent.getPageId());
            p.setParentFormId(parent.getFormId());
        }
        if (p.getFormConfig().getCaption().getLocaleValue().isEmpty()) {
            p.getFormConfig().getCaption().setLocaleValue(meta.getCaption());
        }
        FormView view;
        switch (meta.getKind()) {
            case "list":
                view = new ListView(meta, p, parent);
                break;
            case "bill":
            case "base":
                view = new BillView(meta, p, parent);
                break;
            default:
                view = new FormView(meta, p, parent);
        }
        List<String> classes = new ArrayList<>(meta.getPlugins());
        for (Plugin plugin : p.getFormConfig().getPlugins()) {
            if (plugin.isEnabled() && plugin.getClassName() != null) {
                classes.add(plugin.getClassName());
            }
        }
        for (String cls : classes) {
            view.getPlugins().add(newPlugin(cls, view));
        }
        FormView v = view;
        VIEWS.put(p.getPageId(), view);
        view.fire(AbstractFormPlugin::initialize);
        view.fire(pl -> pl.loadCustomControlMetas(new LoadCustomControlMetasArgs(p)));
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(view.getFormModel().getDataEntityType());
        view.fire(pl -> pl.getEntityType(typeArgs));
        if (typeArgs.getNewEntityType() != null) {
            view.getFormModel().setDataEntityType(typeArgs.getNewEntityType());
        }
        view.fire(pl -> pl.registerListener(new EventObject(v)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        view.fire(pl -> pl.preOpenForm(pre));
        Host.out("[open] " + meta.getFormId() + " (" + p.getFormName() + ")"
                + (p.getCustomParams().isEmpty() ? "" : " params=" + p.getCustomParams()) + reportFilter(p));
        STACK.push(view);
        if (view instanceof ListView) {
            view.getFormModel().createNewData();
            ((ListView) view).load();
            return view;
        }
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        DynamicObject stored = Values.isEmptyId(pk) ? null : Store.copyOut(meta.getEntity(), pk);
        if (stored != null) {
            view.getFormModel().setDataEntity(stored);
            view.fire(pl -> pl.afterLoadData(new EventObject(v)));
        } else {
            if (!Values.isEmptyId(pk)) {
                Host.out("[error] " + meta.getEntity() + " has no record " + pk);
            }
            view.getFormModel().createNewData();
            meta.getRows().forEach((entry, n) -> view.getFormModel().batchCreateNewEntryRow(entry, n));
            view.fire(pl -> pl.afterCreateNewData(new EventObject(v)));
        }
        view.fire(pl -> pl.beforeBindData(new EventObject(v)));
        view.fire(pl -> pl.afterBindData(new EventObject(v)));
        return view;
    }

    private static AbstractFormPlugin newPlugin(String cls, FormView view) {
        try {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
            plugin.setView(view);
            return plugin;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("plug-in " + cls + " of form " + view.getFormId() + ": " + e, e);
        }
    }

    /** Closes a view: beforeClosed, pageRelease, then the parent's closedCallBack with the returned data. */
    public static void close(FormView view) {
        BeforeClosedEvent before = new BeforeClosedEvent(view);
        view.fire(pl -> pl.beforeClosed(before));
        view.fire(pl -> pl.pageRelease(new EventObject(view)));
        STACK.remove(view);
        VIEWS.remove(view.getPageId());
        Host.out("[close] " + view.getMeta().getFormId()
                + (view.getReturnData() == null ? "" : " returned=" + FormCommands.text(view.getReturnData())));
        FormShowParameter p = view.getFormShowParameter();
        FormView parent = (FormView) view.getParentView();
        if (p.getCloseCallBack() != null && parent != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(view, p.getCloseCallBack().getActionId(), view.getReturnData());
            for (AbstractFormPlugin pl : parent.pluginsOf(p.getCloseCallBack().getClassName())) {
                pl.closedCallBack(e);
            }
        }
    }

    /** Answers the newest open question, from the current view down. */
    public static boolean answer(boolean yes) {
        for (FormView v : STACK) {
            if (v.hasPendingConfirm()) {
                v.answer(yes);
                return true;
            }
        }
        return false;
    }
}
