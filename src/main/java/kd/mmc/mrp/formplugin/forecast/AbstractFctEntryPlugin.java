/*
 * Builds a forecast-entry form whose grid "entryentity" gets one quantity column for each name
 * returned by getDateCols, and pages through query results held in a cached data set. The columns
 * are added twice with the same helper: to the control layout sent to the client in
 * loadCustomControlMetas, and to the entity type and grid controls in getEntityType, so view and
 * model match. Rows come from ForecastUtils using filters deserialized from the "filterData" show
 * parameter. Paging state is shared through the page cache keys algoCacheId, pagecount, rowcount,
 * selectAll and isDirty, and through the model fields page and pagerow.
 */
package kd.mmc.mrp.formplugin.forecast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.common.util.ForecastUtils;

public abstract class AbstractFctEntryPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private final String algoKey = getClass().getSimpleName();
    private static final Log log = LogFactory.getLog(AbstractFctEntryPlugin.class);

    /**
     * name列表
     */
    protected abstract List<String> getDateCols(FormShowParameter formShowParameter);

    /**
     * 数量字段单位实际业务字段/常量或空
     */
    protected abstract String getUnitFieldKey(String formId);

    /**
     * Passed as the select list to ForecastUtils.getCachedDataSet; each returned row must carry a
     * string column "date_qty_tag" holding a JSON object, because bindData parses it for every
     * row.
     */
    protected abstract String getSelectFields();

    /**
     * 显示表单动态添加字段
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        final long startTime = System.currentTimeMillis();
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        // A null list means the form keeps its static layout and no dynamic columns are sent.
        List<String> dateCols = getDateCols(formShowParameter);
        if (dateCols == null) {
            return;
        }
        String formId = formShowParameter.getFormId();

        // 生成表单元数据
        EntryAp entryAp = createDynamicEntryAp(dateCols, formId);
        log.info("[MRP-FCT] Create EntryAp cost " + (System.currentTimeMillis() - startTime) + " ms");

        // Only the grid id and its column list are sent; the column list already includes the
        // appended date columns from createDynamicEntryAp.
        Map<String, Object> entryMap = Maps.newHashMapWithExpectedSize(2);
        entryMap.put("id", "entryentity");
        entryMap.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(entryMap);

        log.info("[MRP-FCT] LoadCustomControlMetas cost " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * 根据LoadCustomControlMetas添加字段动态添加字段
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        final long startTime = System.currentTimeMillis();
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // name列表
        List<String> dateCols = getDateCols(formShowParameter);
        if (dateCols == null) {
            return;
        }

        // 生成数据实体
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // Properties are registered on a clone, which is then handed back through
            // setNewEntityType, so the model uses the type that carries the date columns.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode(AbstractFctEntryPlugin.class.getSimpleName(), exp.getMessage()));
        }
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
        for (String dateCol : dateCols) {
            QtyProp qtyProp = new QtyProp();
            qtyProp.setName(dateCol);
            qtyProp.setDisplayName(new LocaleString(dateCol));
            // The date quantities exist only in the form model and are not mapped to database
            // columns.
            qtyProp.setDbIgnore(true);
            entryType.registerSimpleProperty(qtyProp);
        }
        e.setNewEntityType(newMainType);

        // 刷新表单控件
        EntryGrid entryGrid = this.getControl("entryentity");
        // The grid's runtime child controls are rebuilt from the same metadata as
        // loadCustomControlMetas, so the server-side grid knows the dynamic columns too; each new
        // control needs the view set before use.
        EntryAp entryAp = createDynamicEntryAp(dateCols, formShowParameter.getFormId());
        List<Control> newItems = ((Container) entryAp.buildRuntimeControl()).getItems();
        for (Control item : newItems) {
            item.setView(view);
        }
        List<Control> items = entryGrid.getItems();
        items.clear();
        items.addAll(newItems);

        log.info("[MRP-FCT] GetEntityType cost " + (System.currentTimeMillis() - startTime) + " ms");
    }

    public AbstractFctEntryPlugin() {

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys are routed to the paging and selection helpers by click.
        this.addClickListeners("previous", "next", "first", "last", "selectall", "cancelselect");
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid grid = (EntryGrid) evt.getSource();
        Label label = this.getControl("selectedcount");
        // Counts only rows selected on the current page; the selection panel is shown when at
        // least one is selected.
        int count = grid.getSelectRows().length;
        label.setText(String.valueOf(count));
        boolean isShow = count != 0;
        this.getView().setVisible(isShow, "panel_selected");
        // A missing page count is read as "0", so the select-all button stays hidden. For example
        // pagecount "3" with two rows selected shows it; pagecount "1" does not.
        String pageCount = this.getPageCache().get("pagecount") == null ? "0" : this.getPageCache().get("pagecount");
        this.getView().setVisible(isShow && Integer.parseInt(pageCount) > 1, new String[]{"selectall"});
        this.getView().setVisible(false, new String[]{"cancelselect"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        final long startTime = System.currentTimeMillis();
        // Without a "filterData" parameter nothing is queried and the grid stays empty.
        QFilter[] filters = this.getFilters();
        if (filters == null) {
            return;
        }
        CachedDataSet cachedDataSet = ForecastUtils.getCachedDataSet(filters, this.getView(), getSelectFields());
        // New data always starts on page 1.
        this.bindData(cachedDataSet, 1);

        log.info("[MRP-FCT] AfterCreateNewData cost " + (System.currentTimeMillis() - startTime) + " ms");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "previous":
                this.previous();
                break;
            case "next":
                this.next();
                break;
            case "last":
                this.last();
                break;
            case "first":
                this.first();
                break;
            case "selectall":
                this.selectAll();
                break;
            case "cancelselect":
                this.cancelSelect();
                break;
            default:
                break;
        }
    }

    private void cancelSelect() {
        EntryGrid entryGrid = this.getControl("entryentity");
        // Also drops the selectAll flag, so the selection no longer stands for all rows across
        // pages.
        entryGrid.selectRows(-1);

        this.getPageCache().remove("selectAll");
        this.getView().setVisible(false, "cancelselect", "panel_selected");
    }

    private void selectAll() {
        IFormView view = this.getView();
        int entryRowCount = getModel().getEntryRowCount("entryentity");
        // Selects indexes 0 to n-1, which are only the rows loaded on the current page.
        int[] selectRows = IntStream.range(0, entryRowCount).toArray();
        EntryGrid entryGrid = view.getControl("entryentity");
        entryGrid.selectRows(selectRows, 0);

        // The label shows the total row count of the data set cached by afterBindData, not the
        // number of rows selected in the grid.
        String rowCount = this.getPageCache().get("rowcount");
        Label label = this.getControl("selectedcount");
        label.setText(rowCount);

        // The flag is cleared again by cancelSelect and by any property change.
        this.getPageCache().put("selectAll", "1");
        view.setVisible(false, "selectall");
        view.setVisible(true, "cancelselect");
    }

    private void first() {
        // Each of these helpers only writes page; range checks and rebinding happen in
        // propertyChanged.
        this.getModel().setValue("page", 1);
    }

    private void last() {
        // Does nothing until bindData has cached a page count.
        String pagecount = this.getPageCache().get("pagecount");
        if (pagecount != null) {
            this.getModel().setValue("page", Integer.valueOf(pagecount));
        }
    }

    private void next() {
        // No bound check here: on the last page this writes pagecount + 1, and propertyChanged
        // writes it back to pagecount.
        int page = (Integer) this.getModel().getValue("page");
        this.getModel().setValue("page", page + 1);
    }

    private void previous() {
        // On page 1 this writes 0, which propertyChanged resets to 1.
        int page = (Integer) this.getModel().getValue("page");
        this.getModel().setValue("page", page - 1);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();

        // 固定序号列，并禁用其排序和过滤
        EntryGrid entryGrid = this.getControl("entryentity");
        // The "count" column holds the 1-based row numbers filled in by bindData, so it stays
        // fixed and cannot be sorted or filtered.
        entryGrid.setColumnProperty("count", "isFixed", true);
        entryGrid.setColumnProperty("count", "sort", false);
        entryGrid.setColumnProperty("count", "filter", false);

        // The view starts on the first page, so backward navigation is disabled and selection
        // controls are hidden.
        view.setEnable(false, "previous", "first");
        view.setVisible(false, "panel_selected", "selectall", "cancelselect");
        String cacheId = this.getPageCache().get("algoCacheId");
        // Without a cached data set id there is nothing to page through.
        if (cacheId == null) {
            view.setEnable(false, "next", "last");
            return;
        }
        CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheId);
        int rowCount = cachedDataSet.getRowCount();

        log.info("[MRP-FCT] Row count is " + rowCount);
        this.getPageCache().put("rowcount", String.valueOf(rowCount));

        // pagerow is stored as a string and must parse to a positive integer, or the division
        // below fails.
        String pageRow = (String) this.getModel().getValue("pagerow");
        int pageRowInt = Integer.parseInt(pageRow);
        // 计算页面总数
        int pageCount = (rowCount + pageRowInt - 1) / pageRowInt;
        this.setPageCount(pageCount);
        if (pageCount <= 1) {
            view.setEnable(false, "next", "last");
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Any key containing "/" is treated as a dynamic quantity column and gets a QtyEdit built
        // on demand, bound to the grid and this view.
        if (StringUtils.contains(key, "/")) {
            QtyEdit qtyEdit = new QtyEdit();
            qtyEdit.setKey(key);
            qtyEdit.setEntryKey("entryentity");
            qtyEdit.setView(this.getView());
            e.setControl(qtyEdit);
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        String cacheId = this.getPageCache().get("algoCacheId");
        if (cacheId != null) {
            // The cached data set is closed when the page is released.
            CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheId);
            cachedDataSet.close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String cacheId = this.getPageCache().get("algoCacheId");
        if (cacheId == null) {
            return;
        }

        final long startTime = System.currentTimeMillis();
        // Any change, including a page switch, drops the all-rows selection state and hides its
        // controls.
        this.getPageCache().remove("selectAll");
        this.getView().setVisible(false, "panel_selected", "selectall", "cancelselect");

        String propertyName = e.getProperty().getName();
        int nextPage = (Integer) this.getModel().getValue("page");
        // Out-of-range pages are corrected by writing page again. That write fires propertyChanged
        // once more with a valid value, so the first pass returns without binding. Without rows
        // (0 pages) page 1 is the last page.
        if ("page".equals(propertyName)) {
            // 页面不合理的默认跳转
            if (nextPage < 1) {
                this.getModel().setValue("page", 1);
                return;
            }
            String pagecount = this.getPageCache().get("pagecount");
            if (pagecount != null) {
                int pageCountInt = Math.max(Integer.parseInt(pagecount), 1);
                if (nextPage > pageCountInt) {
                    this.getModel().setValue("page", pageCountInt);
                    return;
                }
            }
        } else {
            // 其他字段变更时回到第一页；已在第一页时直接刷新数据
            this.getModel().setValue("page", 1);
            // When page was not 1, the write above fires propertyChanged for page, and that pass
            // binds the data; returning here avoids binding twice.
            if (nextPage != 1) {
                return;
            }
        }
        // Existing rows are removed first, because batchCreateNewEntryRow adds rows instead of
        // replacing them.
        this.getModel().deleteEntryData("entryentity");
        // 逻辑字段变更，重新获取最新缓存数据集
        CachedDataSet cachedDataSet;
        // isDirty forces a new query with the current filters; the flag is consumed so later page
        // changes use the cached set again.
        if (this.getPageCache().get("isDirty") == null) {
            cachedDataSet = Algo.getCacheDataSet(cacheId);
        } else {
            cachedDataSet = ForecastUtils.getCachedDataSet(this.getFilters(), this.getView(), getSelectFields());
            this.getPageCache().remove("isDirty");
        }
        this.bindData(cachedDataSet, nextPage);

        String pageCount = this.getPageCache().get("pagecount");
        // pagecount was just rewritten by bindData from the data set actually bound.
        int pageCountInt = Integer.parseInt(pageCount);
        this.setPageCount(pageCountInt);
        // For example page 3 of 3 disables next and last, and page 1 disables previous and first.
        this.getView().setEnable(nextPage != pageCountInt, "next", "last");
        this.getView().setEnable(nextPage != 1, "previous", "first");
        log.info("[MRP-FCT] Paging cost " + (System.currentTimeMillis() - startTime) + " ms");
    }

    private void setPageCount(int pageCountInt) {
        Label pageCount = this.getControl("pagecount");
        pageCount.setText(String.valueOf(pageCountInt));
    }

    private void bindData(CachedDataSet cachedDataSet, int nextPage) {
        final long startTime = System.currentTimeMillis();
        RowMeta rowMeta = cachedDataSet.getRowMeta();
        String[] filedNames = rowMeta.getFieldNames();
        // Field order is the data set's columns followed by the date columns; addRow fills only
        // the leading data set positions and the date columns are set by name afterwards.
        String[] allFieldName = this.getAllFieldName(filedNames);
        TableValueSetter tvs = new TableValueSetter(allFieldName);

        String pageRow = (String) this.getModel().getValue("pagerow");
        int pageRowInt = Integer.parseInt(pageRow);
        int rowCount = cachedDataSet.getRowCount();
        // Recomputed from the data set being bound, so the cached pagecount follows a freshly
        // queried data set.
        int pageCount = (rowCount + pageRowInt - 1) / pageRowInt;
        this.getPageCache().put("pagecount", String.valueOf(pageCount));

        // Zero-based start row: page 2 with pagerow 20 gives index 20 and reads up to 20 rows from
        // there.
        int index = (nextPage - 1) * pageRowInt;
        List<Row> rows = cachedDataSet.getList(index, pageRowInt);
        int count = 0;
        ObjectMapper objectMapper = SerializationUtils.getObjectMapper2();
        try {
            for (Row row : rows) {
                Object[] values = new Object[filedNames.length];
                for (int i = 0; i < filedNames.length; i++) {
                    values[i] = row.get(filedNames[i]);
                }
                tvs.addRow(values);
                // Json 反序列化
                Map<String, BigDecimal> date2Qty = objectMapper.readValue(row.getString("date_qty_tag"), HashMap.class);
                for (Map.Entry<String, BigDecimal> entry : date2Qty.entrySet()) {
                    tvs.set(entry.getKey(), entry.getValue(), count);
                }
                count++;
            }
            // Row numbers run across pages: 45 rows, page 3, pagerow 20 gives index 40, endIndex
            // 45 and numbers 41 to 45.
            int endIndex = Math.min(index + pageRowInt, rowCount);
            Object[] values = new Object[endIndex - index];
            for (int i = index, j = 0; i < endIndex; i++, j++) {
                values[j] = i + 1;
            }
            tvs.addField("count", values);
            long endTime = System.currentTimeMillis();
            log.info("[MRP-FCT] Wrapper tableValueSetter cost " + (endTime - startTime) + " ms");
            // The model is cast to AbstractFormDataModel to reach beginInit, endInit and batch row
            // creation.
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", tvs);
            model.endInit();
            this.getView().updateView("entryentity");
            long finalEndTime = System.currentTimeMillis();
            log.info("[MRP-FCT] Update view cost " + (finalEndTime - endTime) + " ms");
            log.info("[MRP-FCT] Bind data cost " + (finalEndTime - startTime) + " ms");
        } catch (IOException jsonParseException) {
            // A JSON parse failure on any row aborts the whole bind with a business exception.
            throw new KDBizException("Serialize failed " + jsonParseException.getMessage());
        }
    }

    private String[] getAllFieldName(String[] filedNames) {
        // The date columns are read again from the show parameter, so they must be the same list
        // used to build the entity type.
        List<String> dateCols = this.getDateCols(this.getView().getFormShowParameter());
        // For example 3 data set columns and 2 date columns give a 5-element array.
        String[] allFieldNames = new String[filedNames.length + dateCols.size()];
        int count = 0;
        for (String filedName : filedNames) {
            allFieldNames[count] = filedName;
            count++;
        }
        for (String dateCol : dateCols) {
            allFieldNames[count++] = dateCol;
        }
        return allFieldNames;
    }

    private EntryAp createDynamicEntryAp(List<String> dateCols, String formId) {
        // 获取动态实体单据基础的实体元数据
        String entityId = MetadataDao.getIdByNumber(formId, MetaCategory.Entity);
        // The form's entity metadata is attached to every generated quantity field.
        EntityMetadata entitymeta = MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);

        // 获取单据基础的分录元数据
        EntryAp entryAp = getEntryApByMeta(formId);
        List<ControlAp<?>> items = entryAp.getItems();

        // One unit field key is shared by all date columns of the form.
        String unitFieldId = this.getUnitFieldKey(formId);
        for (String dateCol : dateCols) {
            EntryFieldAp entryFieldAp = new EntryFieldAp();
            // The date column name serves as id, key and display name, matching the QtyProp names
            // registered in getEntityType.
            entryFieldAp.setId(dateCol);
            entryFieldAp.setKey(dateCol);
            entryFieldAp.setName(new LocaleString(dateCol));
            entryFieldAp.setFireUpdEvt(true);

            QtyField qtyField = new QtyField();
            qtyField.setId(dateCol);
            qtyField.setKey(dateCol);
            qtyField.setZeroShow(true);
            qtyField.setEntityMetadata(entitymeta);
            // Quantities keep 10 decimal places, and the data scope "[0,)" limits entries to
            // values from zero upward.
            qtyField.setScale(10);
            // 数量字段需要单位，此为单位实际业务字段/常量或空
            qtyField.setUnitFieldId(unitFieldId);
            qtyField.setDataScope("[0,)");

            entryFieldAp.setField(qtyField);
            items.add(entryFieldAp);
        }
        return entryAp;
    }

    protected EntryAp getEntryApByMeta(String formId) {
        // Falls back to an empty grid with key "entryentity" when the form has no such item;
        // subclasses may override the lookup.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");
        // 获取动态表单基础的表单元数据
        String entityId = MetadataDao.getIdByNumber(formId, MetaCategory.Entity);
        FormMetadata formmeta = MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
        EntityMetadata entitymeta = MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        formmeta.bindEntityMetadata(entitymeta);

        // Only the form's top-level items are searched, and the first match wins.
        List<ControlAp<?>> aps = formmeta.getItems();
        for (ControlAp<?> ap : aps) {
            if (StringUtils.equals("entryentity", ap.getKey())) {
                entryAp = (EntryAp) ap;
                break;
            }
        }
        return entryAp;
    }

    private QFilter[] getFilters() {
        // "filterData" is expected to be a list of serialized QFilter strings; an empty list
        // yields an empty filter array, while a missing one yields null and callers skip loading.
        List<String> filterStrList = (List<String>) this.getView().getFormShowParameter().getCustomParam("filterData");
        if (filterStrList == null) {
            return null;
        }
        return filterStrList.stream().map(QFilter::fromSerializedString).toArray(QFilter[]::new);
    }

}
