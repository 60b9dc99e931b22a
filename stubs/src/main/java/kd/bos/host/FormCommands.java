// Part of the host platform stand-in: the console's form commands (open, set, click, op ...).
package kd.bos.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;

public final class FormCommands {
    /** Runs a form command of the console; false when the command is not one of them. */
    public static boolean execute(String command, List<String> args) {
        switch (command) {
            case "open":
            case "child":
                String pk = args.size() > 1 && !args.get(1).contains("=") ? args.get(1) : null;
                open(args.get(0), pk, false, args.subList(pk == null ? 1 : 2, args.size()),
                        "child".equals(command) ? FormHost.current() : null);
                return true;
            case "list":
                open(args.get(0), null, true, args.subList(1, args.size()), null);
                return true;
            case "view":
                if (FormHost.focus(args.get(0)) == null) {
                    Host.out("[error] no open form " + args.get(0));
                }
                return true;
            case "confirm":
                if (!FormHost.answer("yes".equalsIgnoreCase(args.get(0)))) {
                    Host.out("[error] no question is open");
                }
                return true;
            case "set":
            case "addrow":
            case "delrow":
            case "f7":
            case "click":
            case "item":
            case "op":
            case "select":
            case "link":
            case "rowclick":
            case "event":
            case "upload":
            case "remove":
            case "return":
            case "filter":
            case "progress":
            case "close":
            case "tab":
            case "search":
            case "show":
                FormView view = FormHost.current();
                if (view == null) {
                    Host.out("[error] no form is open");
                    return true;
                }
                onView(view, command, args);
                return true;
            default:
                return false;
        }
    }

    /** Opens the form (a child of parent when given); KEY=VALUE words become its custom params (true/false as flags). */
    private static void open(String formId, String pk, boolean asList, List<String> params, FormView parent) {
        FormMeta meta = FormMeta.of(formId, pk == null ? "form" : "bill");
        FormShowParameter p;
        if (asList || "list".equals(meta.getKind())) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(meta.getEntity().equals(formId) || "list".equals(meta.getKind()) ? formId : meta.getEntity());
            p = list;
        } else if ("report".equals(meta.getKind())) {
            p = new ReportShowParameter();
        } else if (pk != null || "bill".equals(meta.getKind()) || "base".equals(meta.getKind())) {
            BillShowParameter bill = new BillShowParameter();
            bill.setPkId(pk == null ? null : Long.valueOf(pk));
            bill.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
            p = bill;
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        for (String kv : params) {
            String v = kv.substring(kv.indexOf('=') + 1);
            if (kv.startsWith("status=")) {
                // the status the form opens in (VIEW, EDIT, ADDNEW), as an opener sets it
                p.setStatus(OperationStatus.valueOf(v));
                continue;
            }
            // 'true' in single quotes stays a text
            p.setCustomParam(kv.substring(0, kv.indexOf('=')), v.length() > 1 && v.startsWith("'") && v.endsWith("'")
                    ? v.substring(1, v.length() - 1) : "true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v) : v);
        }
        FormHost.open(p, parent);
    }

    private static void onView(FormView view, String command, List<String> args) {
        AbstractFormDataModel model = view.getFormModel();
        switch (command) {
            case "set":
                set(view, args);
                break;
            case "addrow":
                model.createNewEntryRow(args.get(0));
                break;
            case "delrow":
                model.deleteEntryRow(args.get(0), Integer.parseInt(args.get(1)));
                break;
            case "f7":
                f7(view, args);
                break;
            case "click":
                click(view.getControl(args.get(0)));
                break;
            case "item":
                item(view, args.get(0));
                break;
            case "op":
                view.invokeOperation(args.get(0));
                break;
            case "select":
                select(view, args);
                break;
            case "link":
                link(view, args.get(0), Integer.parseInt(args.get(1)));
                break;
            case "rowclick":
                rowClick(view, args.get(0), Integer.parseInt(args.get(1)), args.size() > 2 && "double".equals(args.get(2)));
                break;
            case "event":
                CustomEventArgs e = new CustomEventArgs(view.getControl(args.get(0)), args.get(0), args.get(1),
                        String.join(" ", args.subList(2, args.size())));
                view.fire(p -> p.customEvent(e));
                break;
            case "upload":
                // a relative name not in the working folder is a temp file of this process ("1/NAME")
                File file = new File(args.get(1));
                upload(view, args.get(0), file.isAbsolute() || file.exists() ? file : new File(CacheFactory.TEMP_DIR, args.get(1)));
                break;
            case "remove":
                remove(view.getControl(args.get(0)), args.get(1));
                break;
            case "return":
                view.returnDataToParent(returned(String.join(" ", args)));
                view.close();
                break;
            case "filter":
                filter(view, args.get(0), args.get(1));
                break;
            case "progress":
                progress(view.getControl(args.get(0)));
                break;
            case "close":
                view.close();
                break;
            case "tab":
                tab(view.getControl(args.get(0)), args.get(1));
                break;
            case "search":
                if (args.isEmpty()) {
                    search(view);
                } else {
                    searchEnter(view.getControl(args.get(0)), args.get(1), args.subList(2, args.size()));
                }
                break;
            default:
                show(view);
        }
    }

    /** A report's query: its filter fields become the query's filter, then verifyQuery, beforeQuery, the grid's task, afterQuery. */
    private static void search(FormView view) {
        kd.bos.entity.report.ReportQueryParam param = view.getQueryParam();
        DynamicObject head = view.getModel().getDataEntity();
        // every filter field, set or blank
        java.util.Set<String> names = new java.util.LinkedHashSet<>(head.valueNames());
        head.getDynamicObjectType().getProperties().forEach(prop -> names.add(prop.getName()));
        for (String name : names) {
            Object value = head.get(name);
            // a multi-select base-data field filters by its records; other entries are no filter
            value = value instanceof DynamicObjectCollection ? ReportQuery.filterValue((DynamicObjectCollection) value) : value;
            if (value != null || !(head.get(name) instanceof DynamicObjectCollection)) {
                param.getFilter().addFilterItem(name, value);
            }
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof kd.bos.report.plugin.AbstractReportFormPlugin
                    && !((kd.bos.report.plugin.AbstractReportFormPlugin) plugin).verifyQuery(param)) {
                Host.out("[query] not run");
                return;
            }
        }
        view.fire(p -> {
            if (p instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                ((kd.bos.report.plugin.AbstractReportFormPlugin) p).beforeQuery(param);
            }
        });
        if (view.getControls().get("reportlistap") instanceof ReportList) {
            ((ReportList) view.getControl("reportlistap")).submitTask(param, null);
        }
        view.fire(p -> {
            if (p instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                ((kd.bos.report.plugin.AbstractReportFormPlugin) p).afterQuery(param);
            }
        });
        Host.out("[query] " + view.getFormId());
    }

    /** search KEY FIELD VALUE...: the search box's enter on the field with the values. */
    private static void searchEnter(kd.bos.form.control.Search box, String field, List<String> values) {
        Map<String, Object> searched = new LinkedHashMap<>();
        searched.put("fieldName", List.of(field));
        searched.put("value", new ArrayList<>(values));
        kd.bos.form.control.events.SearchEnterEvent e = new kd.bos.form.control.events.SearchEnterEvent(box,
                List.of(searched));
        for (kd.bos.form.control.events.SearchEnterListener l : new ArrayList<>(box.getEnterListeners())) {
            l.search(e);
        }
    }

    /** set FIELD VALUE | set ENTRY.FIELD ROW VALUE; null clears; a base-data field takes an id or a number. */
    private static void set(FormView view, List<String> args) {
        AbstractFormDataModel model = view.getFormModel();
        String field = args.get(0);
        int row = -1;
        int from = 1;
        int dot = field.indexOf('.');
        if (dot > 0 && args.size() > 2 && args.get(1).matches("-?\\d+")) {
            String entry = field.substring(0, dot);
            field = field.substring(dot + 1);
            row = Integer.parseInt(args.get(1));
            from = 2;
            model.setEntryCurrentRowIndex(entry, row);
        }
        String text = String.join(" ", args.subList(from, args.size()));
        Object value = "null".equals(text) ? null : text;
        IDataEntityProperty prop = model.getDataEntityType().findProperty(field);
        if (prop instanceof EntryProp && row < 0 && ((EntryProp) prop).getDynamicCollectionItemPropertyType()
                .getProperty("fbasedataid") instanceof BasedataProp) {
            value = mulBasedata((EntryProp) prop, model.getDataEntity(), text);
        } else if (value != null && prop instanceof BasedataProp) {
            value = basedata(((BasedataProp) prop).getBaseEntityId(), text);
        }
        if (row >= 0) {
            model.setValue(field, value, row);
        } else {
            model.setValue(field, value);
        }
    }

    /** A base-data record by id, number or name. */
    private static Object basedata(String entity, String text) {
        if (text.matches("\\d+") && Store.exists(entity, text)) {
            return DynamicObject.reference(entity, Long.valueOf(text));
        }
        for (DynamicObject r : Store.rows(entity)) {
            if (text.equals(r.getString("number")) || text.equals(r.getString("name"))) {
                return DynamicObject.reference(entity, r.getPkValue());
            }
        }
        throw new IllegalArgumentException(entity + " has no record " + text);
    }

    /** A multi-select base-data value from "a,b,c": rows holding fbasedataid (the record) and fbasedataid_id. */
    private static DynamicObjectCollection mulBasedata(EntryProp prop, DynamicObject parent, String text) {
        DynamicObjectType rowType = prop.getDynamicCollectionItemPropertyType();
        String entity = ((BasedataProp) rowType.getProperty("fbasedataid")).getBaseEntityId();
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, parent);
        for (String one : "null".equals(text) ? new String[0] : text.split(",")) {
            DynamicObject ref = (DynamicObject) basedata(entity, one.trim());
            DynamicObject row = rows.addNew();
            row.set("pkid", (long) rows.size());
            row.set("fbasedataid", ref);
            row.set("fbasedataid_id", Values.toLong(ref.getPkValue()));
        }
        return rows;
    }

    /**
     * What a child form returns: a JSON object as a Map, an array as a List (whole numbers Long), else the text.
     * The console keeps double quotes for grouping words, so names may go bare and texts in single quotes. An
     * object or array inside the object is handed on as its JSON text, as a dialog returns a filter.
     */
    @SuppressWarnings("unchecked")
    private static Object returned(String text) {
        if (!text.startsWith("{") && !text.startsWith("[")) {
            return text;
        }
        try {
            ObjectMapper mapper = new ObjectMapper().enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES,
                    JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES).enable(DeserializationFeature.USE_LONG_FOR_INTS,
                    DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
            Object value = mapper.readValue(text, Object.class);
            if (value instanceof Map) {
                for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                    if (e.getValue() instanceof Map || e.getValue() instanceof List) {
                        e.setValue(mapper.writeValueAsString(e.getValue()));
                    }
                }
            }
            return value;
        } catch (IOException e) {
            throw new IllegalArgumentException("not JSON: " + text, e);
        }
    }

    /** filter FIELD VALUE on a list: the filter panel searches on the value, then the rows are read again. */
    private static void filter(FormView view, String field, String value) {
        ListView list = (ListView) view;
        FilterColumn column = list.getFilterColumns().stream().filter(c -> c.getFieldName().equals(field))
                .findFirst().orElseGet(() -> {
                    FilterColumn c = new CommonFilterColumn(field);
                    list.getFilterColumns().add(c);
                    return c;
                });
        column.setDefaultValue(value);
        FilterContainerSearchClickArgs e = new FilterContainerSearchClickArgs(list,
                Map.of(field, value.matches("\\d+") ? (Object) Long.valueOf(value) : value));
        for (AbstractFormPlugin p : list.getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerAfterSearchClick(e);
            }
        }
        list.refreshRows();
    }

    /** f7 FIELD | f7 ENTRY.FIELD ROW: beforeF7Select, then the filters the plug-ins set. On a list: a filter field. */
    private static void f7(FormView view, List<String> args) {
        String field = args.get(0);
        if (view instanceof ListView) {
            BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(view, field);
            for (AbstractFormPlugin p : view.getPlugins()) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).filterContainerBeforeF7Select(e);
                }
            }
            Host.out("[f7] " + field + " filters=" + e.getCustomQFilters()
                    + (e.getCustomParams().isEmpty() ? "" : " params=" + e.getCustomParams()));
            return;
        }
        int row = 0;
        int dot = field.indexOf('.');
        if (dot > 0) {
            view.getFormModel().setEntryCurrentRowIndex(field.substring(0, dot), row = Integer.parseInt(args.get(1)));
            field = field.substring(dot + 1);
        }
        IDataEntityProperty prop = view.getFormModel().getDataEntityType().findProperty(field);
        // a multi-select base-data field is an entry whose fbasedataid names the entity
        IDataEntityProperty ref = prop instanceof EntryProp
                ? ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperty("fbasedataid") : prop;
        String entity = ref instanceof BasedataProp ? ((BasedataProp) ref).getBaseEntityId() : field;
        ListShowParameter list = ShowFormHelper.createShowListForm(entity, false);
        BasedataEdit edit = view.getControl(field);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, row, list);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            Host.out("[f7] " + field + " cancelled");
            return;
        }
        FormShowParameter shown = e.getFormShowParameter();
        List<Object> filters = new ArrayList<>(e.getCustomQFilters());
        if (shown instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) shown).getListFilterParameter().getQFilters());
        }
        Host.out("[f7] " + field + " entity=" + entity + " filters=" + filters
                + (shown.getCustomParams().isEmpty() ? "" : " params=" + shown.getCustomParams()));
        int pick = args.indexOf("pick");
        if (pick > 0 && pick + 1 < args.size()) {
            pick(view, dot > 0 ? args.get(0).substring(0, dot) : null, field, row, entity, edit,
                    args.get(pick + 1).split(","));
        }
    }

    /** f7 ... pick A,B: the user picks the records; they fill the field from the row on, then afterF7Select. */
    private static void pick(FormView view, String entry, String field, int row, String entity, BasedataEdit edit,
            String[] picked) {
        AbstractFormDataModel model = view.getFormModel();
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (int i = 0; i < picked.length; i++) {
            DynamicObject ref = (DynamicObject) basedata(entity, picked[i].trim());
            rows.add(ListView.selectedRow(Store.copyOut(entity, ref.getPkValue())));
            if (entry == null) {
                model.setValue(field, ref);
                continue;
            }
            while (model.getEntryRowCount(entry) <= row + i) {
                model.createNewEntryRow(entry);
            }
            model.setValue(field, ref, row + i);
        }
        kd.bos.form.field.events.AfterF7SelectEvent e = new kd.bos.form.field.events.AfterF7SelectEvent(edit, row, rows);
        for (kd.bos.form.field.events.AfterF7SelectListener l : new ArrayList<>(edit.getAfterF7SelectListeners())) {
            l.afterF7Select(e);
        }
    }

    private static void click(Control c) {
        BeforeClickEvent before = new BeforeClickEvent(c);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.beforeClick(before);
        }
        if (!before.isCancel()) {
            for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
                l.click(new EventObject(c));
            }
        }
    }

    /** A toolbar item: itemClick to the toolbars' listeners, then the item's operation when the form names one. */
    private static void item(FormView view, String key) {
        // The operation is found only when one has the same key as the item. On the platform an
        // item names its operation separately, so the two keys may differ.
        String op = view.getMeta().hasOp(key) ? key : "";
        // Unlike the platform, which fires itemClick only on the toolbar that holds the item, this
        // sends the event to the item-click listeners of every control on the view. A plug-in
        // listening on two toolbars therefore gets itemClick twice for one click.
        for (Control bar : new ArrayList<>(view.getControls().values())) {
            ItemClickEvent e = new ItemClickEvent(bar, key, op);
            for (ItemClickListener l : new ArrayList<>(bar.getItemClickListeners())) {
                l.itemClick(e);
            }
        }
        if (!op.isEmpty()) {
            view.invokeOperation(op);
        }
    }

    /** select ROW... on a list (a lookup list returns them and closes); select ENTRY ROW... on a form. */
    private static void select(FormView view, List<String> args) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            list.select(args.stream().mapToInt(Integer::parseInt).toArray());
            FormShowParameter p = view.getFormShowParameter();
            if (p instanceof ListShowParameter && ((ListShowParameter) p).isLookUp()) {
                view.returnDataToParent(list.getSelectedRows());
                view.close();
            }
            return;
        }
        int[] rows = args.subList(1, args.size()).stream().mapToInt(Integer::parseInt).toArray();
        EntryGrid grid = view.getControl(args.get(0));
        grid.selectRows(rows, rows.length == 0 ? -1 : rows[0]);
        if (rows.length > 0) {
            view.getFormModel().setEntryCurrentRowIndex(args.get(0), rows[0]);
        }
    }

    /** link FIELD ROW | link ENTRY.FIELD ROW: the row gets selected, then hyperLinkClick on its grid or report. */
    private static void link(FormView view, String key, int row) {
        String field = key.substring(key.indexOf('.') + 1);
        String entry = key.contains(".") ? key.substring(0, key.indexOf('.')) : view.getFormModel().entryOf(field);
        Control source;
        List<HyperLinkClickListener> listeners;
        DynamicObject data;
        Control named = entry == null ? null : view.getControl(entry);
        if (named instanceof EntryGrid && !(named instanceof ReportList)) {
            EntryGrid grid = (EntryGrid) named;
            grid.selectRows(row);
            view.getFormModel().setEntryCurrentRowIndex(entry, row);
            source = grid;
            listeners = grid.getHyperClickListeners();
            data = view.getFormModel().getEntryRowEntity(entry, row);
        } else {
            ReportList report = named instanceof ReportList ? (ReportList) named : reportList(view);
            source = report;
            listeners = report.getHyperClickListeners();
            data = report.getReportModel().getRowData(row);
        }
        HyperLinkClickEvent e = new HyperLinkClickEvent(source, field, row, data);
        for (HyperLinkClickListener l : new ArrayList<>(listeners)) {
            l.hyperLinkClick(e);
        }
    }

    private static ReportList reportList(FormView view) {
        for (Control c : view.getControls().values()) {
            if (c instanceof ReportList) {
                return (ReportList) c;
            }
        }
        return view.getControl("reportlistap");
    }

    /** rowclick GRID ROW [double]: an entry grid or a report grid; "double" is a double-click. */
    private static void rowClick(FormView view, String key, int row, boolean twice) {
        Control c = view.getControl(key);
        if (!(c instanceof ReportList)) {
            ((EntryGrid) c).selectRows(row);
            view.getFormModel().setEntryCurrentRowIndex(key, row);
        }
        List<RowClickEventListener> listeners = ((EntryGrid) c).getRowClickListeners();
        RowClickEvent e = new RowClickEvent(c, row);
        for (RowClickEventListener l : new ArrayList<>(listeners)) {
            if (twice) {
                l.entryRowDoubleClick(e);
            } else {
                l.entryRowClick(e);
            }
        }
    }

    /** tab KEY TABKEY: the user selects the tab page; tabSelected to the tab's listeners. */
    private static void tab(kd.bos.form.container.Tab tab, String tabKey) {
        tab.activeTab(tabKey);
        kd.bos.form.control.events.TabSelectEvent e = new kd.bos.form.control.events.TabSelectEvent(tab, tabKey);
        for (kd.bos.form.control.events.TabSelectListener l : new ArrayList<>(tab.getTabSelectListeners())) {
            l.tabSelected(e);
        }
    }

    /** upload KEY FILE: the file goes to the temp-file cache and afterUpload gets its url. */
    private static void upload(FormView view, String key, File file) {
        String url;
        try (InputStream in = new FileInputStream(file)) {
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), in, 3600);
        } catch (IOException e) {
            Host.out("[error] " + e.getMessage());
            return;
        }
        AttachmentPanel panel = view.getControl(key);
        Map<String, Object> attachment = new LinkedHashMap<>();
        attachment.put("name", file.getName());
        attachment.put("url", url);
        attachment.put("size", file.length());
        panel.getAttachmentData().add(attachment);
        UploadEvent e = new UploadEvent(panel, new Object[] {attachment});
        for (UploadListener l : new ArrayList<>(panel.getUploadListeners())) {
            l.afterUpload(e);
        }
    }

    /** remove KEY NAME: the file (by name or url) leaves the attachment panel; afterRemove gets its url. */
    private static void remove(AttachmentPanel panel, String name) {
        for (Map<String, Object> attachment : panel.getAttachmentData()) {
            if (name.equals(attachment.get("name")) || name.equals(attachment.get("url"))) {
                panel.getAttachmentData().remove(attachment);
                UploadEvent e = new UploadEvent(panel, new Object[] {attachment});
                for (UploadListener l : new ArrayList<>(panel.getUploadListeners())) {
                    l.afterRemove(e);
                }
                return;
            }
        }
        Host.out("[error] " + panel.getKey() + " holds no file " + name);
    }

    /** progress KEY: polls the running progress bar as the client does, until it stops (at most a minute). */
    private static void progress(kd.bos.form.control.ProgressBar bar) {
        for (int i = 0; i < 300 && bar.isRunning(); i++) {
            bar.tick();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** show: the current view's fields, entry rows, list rows, states and control states. */
    private static void show(FormView view) {
        Host.out("[show] " + view.getMeta().getFormId() + " (" + view.getFormShowParameter().getFormName() + ")");
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            List<String> columns = list.getMeta().getColumns();
            for (int i = 0; i < list.getRows().size(); i++) {
                Host.out("  " + i + ": " + values(list.getRows().get(i), columns));
            }
            if (!list.getSelectedRows().isEmpty()) {
                Host.out("  selected: " + list.getSelectedRows());
            }
            list.getFilterColumns().forEach(c -> Host.out("  filter " + c));
        } else {
            DynamicObject data = view.getModel().getDataEntity();
            List<String> head = new ArrayList<>();
            for (String name : data.valueNames()) {
                Object v = data.get(name);
                if (v instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) v;
                    Host.out("  " + name + ": " + rows.size() + " rows");
                    for (int i = 0; i < rows.size(); i++) {
                        Host.out("    " + i + ": " + values(rows.get(i), null));
                    }
                } else if (!(data.getDynamicObjectType().getProperty(name) instanceof EntryProp)) {
                    head.add(name);
                }
            }
            if (!head.isEmpty()) {
                Host.out("  " + values(data, head));
            }
        }
        states("disabled", view.getEnabled());
        states("hidden", view.getVisible());
        view.getControls().forEach((k, c) -> {
            String s = c.state();
            if (s != null) {
                Host.out("  " + k + ": " + s);
            }
        });
    }

    private static void states(String label, Map<String, Boolean> states) {
        List<String> keys = new ArrayList<>();
        states.forEach((k, on) -> {
            if (!Boolean.TRUE.equals(on)) {
                keys.add(k);
            }
        });
        if (!keys.isEmpty()) {
            Host.out("  " + label + ": " + String.join(", ", keys));
        }
    }

    public static String values(DynamicObject row, List<String> names) {
        StringBuilder s = new StringBuilder();
        for (String name : names == null || names.isEmpty() ? new ArrayList<>(row.valueNames()) : names) {
            Object v = row.get(name);
            if (v instanceof DynamicObjectCollection || "seq".equals(name) && names == null) {
                continue;
            }
            s.append(s.length() == 0 ? "" : ", ").append(name).append('=').append(text(v));
        }
        return s.toString();
    }

    /** A value as a user reads it: a record by number (or id), a date, a plain number. */
    public static String text(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            Object number = ref.containsProperty("number") ? ref.get("number") : null;
            return number != null ? number.toString() : String.valueOf(ref.getPkValue());
        }
        if (v instanceof Date) {
            return Values.formatDate((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(v);
    }
}
