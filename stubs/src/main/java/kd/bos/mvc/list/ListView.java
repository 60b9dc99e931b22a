// Stand-in for the host platform's list view (kd.bos): store rows of an entity filtered as plug-ins say, and their selection.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormMeta;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListView extends FormView implements IListView {
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private List<Object> entryIds = new ArrayList<>();
    private List<QFilter> filters = new ArrayList<>();
    private ListSelectedRowCollection selected = new ListSelectedRowCollection();

    public ListView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
    }

    @Override
    public String getBillFormId() {
        return getEntityId();
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** The list's filter panel (filterContainerInit) and rows, as the list opens. */
    public void load() {
        // the list's toolbar reports its items to the list plug-ins
        kd.bos.form.control.Control toolbar = getControl("toolbarap");
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin && !toolbar.getItemClickListeners().contains(p)) {
                toolbar.addItemClickListener(p);
            }
        }
        for (String field : meta.getFilters()) {
            // "org=@org": a main-org column that starts on the current user's org
            CommonFilterColumn column = new CommonFilterColumn(field.replace("=@org", ""));
            if (field.endsWith("=@org")) {
                column.setDefaultValue(String.valueOf(kd.bos.context.RequestContext.get().getOrgId()));
            }
            filterColumns.add(column);
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(this, filterColumns);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(init);
            }
        }
        refreshRows();
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    /** Asks the plug-ins for filters (setFilter) and reads the entity's rows that meet them. */
    public void refreshRows() {
        List<QFilter> base = new ArrayList<>();
        if (parameter instanceof ListShowParameter) {
            base.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
        for (FilterColumn c : filterColumns) {
            if (!c.getDefaultValues().isEmpty()) {
                base.add(new QFilter(c.getFieldName(), "in", c.getDefaultValues()));
            }
        }
        SetFilterEvent e = new SetFilterEvent(this, base);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        }
        filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        // a list showing an entry's columns (e.g. "entryentity.qty") has one row per entry row that meets the filters
        String entry = meta.getColumns().stream().filter(c -> c.contains(".")).map(c -> c.substring(0, c.indexOf('.')))
                .findFirst().orElse(null);
        DynamicObjectCollection ids = QueryServiceHelper.query(getEntityId(), entry == null ? "id" : "id," + entry
                + ".id entryid", filters.toArray(new QFilter[0]));
        rows = new ArrayList<>();
        entryIds = new ArrayList<>();
        for (DynamicObject id : ids) {
            DynamicObject row = Store.copyOut(getEntityId(), id.get("id"));
            if (row != null) {
                if (entry != null) {
                    // the list row holds its own entry row only, so it shows that row's values
                    row.getDynamicObjectCollection(entry).removeIf(r -> !Values.eq(r.getPkValue(), id.get("entryid")));
                }
                rows.add(row);
                entryIds.add(entry == null ? null : id.get("entryid"));
            }
        }
        ListSelectedRowCollection kept = new ListSelectedRowCollection();
        for (ListSelectedRow r : selected) {
            if (rows.stream().anyMatch(row -> Values.eq(row.getPkValue(), r.getPrimaryKeyValue()))) {
                kept.add(r);
            }
        }
        selected = kept;
    }

    /** Selects rows by 0-based index. */
    public void select(int[] indexes) {
        ListSelectedRowCollection sel = new ListSelectedRowCollection();
        for (int i : indexes) {
            if (i < 0 || i >= rows.size()) {
                Host.out("[error] the list has no row " + i);
                return;
            }
            sel.add(selectedRow(rows.get(i)));
            sel.get(sel.size() - 1).setEntryPrimaryKeyValue(entryIds.get(i));
        }
        selected = sel;
    }

    /** A list row as the list selects it (its key, number, status and main org). */
    public static ListSelectedRow selectedRow(DynamicObject row) {
        ListSelectedRow r = new ListSelectedRow(row.getPkValue());
        r.setNumber(row.getString("number"));
        r.setName(row.getString("name"));
        r.setBillNo(row.getString("billno"));
        r.setBillStatus(row.containsProperty("billstatus") ? row.getString("billstatus") : row.getString("status"));
        for (String org : new String[] {"org", "createorg", "useorg"}) {
            if (!Values.isEmptyId(row.get(org))) {
                r.setMainOrgId(Values.toLong(row.get(org)));
                break;
            }
        }
        // else the first org field of the entity (e.g. "proorpurorg")
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            if (r.getMainOrgId() == 0L && p instanceof kd.bos.entity.property.BasedataProp
                    && "bos_org".equals(((kd.bos.entity.property.BasedataProp) p).getBaseEntityId())) {
                r.setMainOrgId(Values.toLong(row.get(p.getName())));
            }
        }
        return r;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    public void putSelectedRows(ListSelectedRowCollection rows) {
        selected = rows == null ? new ListSelectedRowCollection() : rows;
    }

    @Override
    public List<Long> getSelectedMainOrgIds() {
        List<Long> orgs = new ArrayList<>();
        // the main org chosen in the filter panel (an org column holding values), else the selected rows' orgs
        for (FilterColumn c : filterColumns) {
            String f = c.getFieldName();
            if ((f.startsWith("org") || f.startsWith("createorg") || f.startsWith("useorg"))
                    && !c.getDefaultValues().isEmpty()) {
                c.getDefaultValues().forEach(v -> orgs.add(Values.toLong(v)));
                return orgs;
            }
        }
        for (ListSelectedRow r : selected) {
            if (!orgs.contains(r.getMainOrgId())) {
                orgs.add(r.getMainOrgId());
            }
        }
        return orgs;
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return selected;
    }

    /** The work of an operation type on the selected rows; refresh reads the rows again. */
    @Override
    protected List<Object> doOperation(String type) {
        List<Object> done = new ArrayList<>();
        switch (type) {
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "invalid":
                for (ListSelectedRow r : selected) {
                    DynamicObject row = Store.copyOut(getEntityId(), r.getPrimaryKeyValue());
                    if (row != null) {
                        setStatus(row, type);
                        Store.save(row);
                        done.add(r.getPrimaryKeyValue());
                    }
                }
                Host.out("[op] " + type + " " + getEntityId() + " " + done);
                if ("invalid".equals(type)) {
                    // the platform's list is read again without a selection
                    selected = new ListSelectedRowCollection();
                }
                refreshRows();
                return done;
            case "delete":
                for (ListSelectedRow r : selected) {
                    done.add(r.getPrimaryKeyValue());
                }
                Store.delete(getEntityId(), done);
                Host.out("[op] delete " + getEntityId() + " " + done);
                refreshRows();
                return done;
            case "refresh":
                refreshRows();
                return done;
            case "new":
                kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
                bill.setFormId(getEntityId());
                bill.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
                // the list plug-ins hear the bill's parameter before it opens
                BeforeShowBillFormEvent show = new BeforeShowBillFormEvent(this, bill);
                for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                    if (p instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) p).beforeShowBill(show);
                    }
                }
                showForm(bill);
                return done;
            case "donothing":
                // an operation without work succeeds for the selected rows
                for (ListSelectedRow r : selected) {
                    done.add(r.getPrimaryKeyValue());
                }
                return done;
            default:
                return done;
        }
    }
}
