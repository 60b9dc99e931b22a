/*
 * Hosts an embedded entry form inside a report form and routes its toolbar operations, leaving
 * querying, filters, column choice, data shaping and the release/cancel logic to subclasses.
 * showEntryForm opens the entry form in the "flex_content" container and stores its page id under
 * "entryPageId"; every later call reaches that view through getEntryView, so the entry form must
 * be shown first. beforeDoOperation checks release, cancel and export, and afterDoOperation acts
 * only on successful results. Export reads the dataset cached under the entry view's "algoCacheId"
 * key (rebuilding it when "isDirty" is set), writes a streaming xlsx workbook and downloads it
 * through the temp file cache.
 */
package kd.mmc.mrp.formplugin.forecast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataPropEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.mmc.mrp.common.util.DateUtils;
import kd.mmc.mrp.common.util.FilePermissionUtil;
import kd.mmc.mrp.common.util.ForecastUtils;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public abstract class AbstractForecastPlugin extends AbstractReportFormPlugin {

    protected static final String PROGRESSBARAP = "progressbarap";
    /**
     * Form id of the modal import dialog opened by showImportForm.
     */
    protected static final String FORM_IMPORT = "mrp_prod_fctimport";
    private static final Log log = LogFactory.getLog(AbstractForecastPlugin.class);

    private final String algoKey = getClass().getSimpleName();

    /**
     * get not need column key names of entry entity.
     */
    protected abstract Set<String> getNotNeedColName();

    /**
     * query
     */
    protected abstract void query();

    /**
     * set form id of the entry form.
     */
    protected abstract void setFormId(FormShowParameter formShowParameter);

    /**
     * show date set up form
     */
    protected abstract void showDateSetupForm();

    /**
     * get import plugin name then can set the custom plugin in FormShowParameter
     *
     * @return import plugin name
     */
    protected abstract String getImportPluginName();

    /**
     * get query filter
     */
    protected abstract QFilter[] getQFilter();

    /**
     * get query filer by cache.
     */
    protected abstract QFilter[] getQFilterByCache();

    /**
     * @return : item1 -> Date series ; item2 -> data
     */
    protected abstract Tuple<List<String>, List<Map<String, Object>>> getData(List<Row> rows, RowMeta rowMeta);

    /**
     * execute operate to entry row
     */
    protected abstract void operate(String opKey, IFormView entryView);

    /**
     * execute batch operate
     */
    protected abstract void batchOperate(String opKey, IFormView entryView);

    /**
     * get select field
     */
    protected abstract String getSelectFields();

    /**
     * Toolbar clicks on "toolbarap" are what start the operations handled in beforeDoOperation and
     * afterDoOperation.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * Validation runs here so that a cancelled operation never reaches the dispatch in
     * afterDoOperation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "release":
            case "cancel":
                // check is selected row.
                IFormView entryView = getEntryView();
                // The grid is read from the embedded entry view, not from this report form,
                // because that is where the user selects rows.
                EntryGrid entryGrid = entryView.getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                // With no row selected, for example selectRows = [], the user is told to pick data
                // and the operation stops.
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "AbstractForecastPlugin_0",
                            "mmc-mrp-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            case "export":
                // check is empty data
                if (isEmptyEntryData()) {
                    this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。",
                            "AbstractForecastPlugin_1",
                            "mmc-mrp-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // After each report query the subclass refreshes the embedded entry form.
        query();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        OperationResult operationResult = args.getOperationResult();
        // A missing result or a failed operation ends here, so none of the actions below run after
        // a failure.
        if (operationResult == null) {
            return;
        }

        boolean success = operationResult.isSuccess();
        if (!success) {
            return;
        }
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "dateset":
                showDateSetupForm();
                break;
            case "export":
                this.export();
                break;
            case "import":
                this.showImportForm();
                break;
            case "release":
            case "cancel":
                this.executeOperation(operateKey);
                break;
            case "btn_selectall":
                this.selectAll();
                break;
            case "btn_cancalselect":
                this.cancelSelectAll();
                break;
            default:
                break;
        }
    }

    private void executeOperation(String opKey) {
        // Only whether "selectAll" is present in the entry view's page cache matters, not its
        // value: present means batchOperate over all data, absent means operate over the selected
        // rows.
        IFormView entryView = this.getEntryView();
        IPageCache pageCache = entryView.getPageCache();
        boolean isSelectAll = pageCache.get("selectAll") != null;
        // page flag identify whether execute all data or selected row.
        if (isSelectAll) {
            // batch execute all data operate
            this.batchOperate(opKey, entryView);
        } else {
            // operate selected entry
            this.operate(opKey, entryView);
        }
    }

    private void showImportForm() {
        FormShowParameter formShowParameter = new FormShowParameter();
        // The dialog is modal, and its close callback id "import" is matched later in
        // closedCallBack.
        formShowParameter.setHasRight(true);
        formShowParameter.setFormId(FORM_IMPORT);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        CloseCallBack closeCallBack = new CloseCallBack(this, "import");
        formShowParameter.setCloseCallBack(closeCallBack);
        // The subclass supplies the plugin that performs the import inside the dialog.
        formShowParameter.addCustPlugin(this.getImportPluginName());
        this.getView().showForm(formShowParameter);
    }

    private void cancelSelectAll() {
        // clear selection and hide selected panel
        IFormView entryView = this.getEntryView();
        EntryGrid entryGrid = entryView.getControl("entryentity");
        // Passing -1 clears the grid selection.
        entryGrid.selectRows(-1);
        entryView.setVisible(Boolean.FALSE, new String[]{"panel_selected"});
        // Changes to the entry view are sent through this view's response so the client applies
        // them.
        this.getView().sendFormAction(entryView);
    }

    private void selectAll() {
        // select all entry row
        IFormView entryView = this.getEntryView();
        IDataModel model = entryView.getModel();
        // Every loaded row index is selected; for example 3 rows give [0, 1, 2].
        int entryRowCount = model.getEntryRowCount("entryentity");
        int[] selectRows = IntStream.range(0, entryRowCount).toArray();
        EntryGrid entryGrid = entryView.getControl("entryentity");
        entryGrid.selectRows(selectRows, 0);
        // display panel
        IPageCache pageCache = entryView.getPageCache();
        // The count label and panel are shown only when "rowcount" has been cached; otherwise the
        // rows are selected without the panel.
        String rowCount = pageCache.get("rowcount");
        if (rowCount != null) {
            Label label = entryView.getControl("selectedcount");
            label.setText(rowCount);
            entryView.setVisible(Boolean.TRUE, new String[]{"panel_selected"});
        }
        // selected all
        this.getView().sendFormAction(entryView);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Switching off the data-change check lets the form close without a prompt about unsaved
        // changes.
        e.setCheckDataChange(false);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();

        // Only an import dialog that returns a String counts as a success; it is then followed by
        // a fresh query.
        if (StringUtils.equals("import", actionId) && returnData instanceof String) {
            this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "AbstractForecastPlugin_2",
                    "mmc-mrp-formplugin", new Object[0]));
            this.query();
        }
    }

    private List<Control> getColControls(IFormView entryView) {
        // Returns the grid columns in grid order minus the subclass's excluded keys, so a column's
        // position in this list is its column index in the export.
        EntryGrid entryGrid = entryView.getControl("entryentity");
        List<Control> items = entryGrid.getItems();
        Set<String> notNeedColNames = this.getNotNeedColName();
        List<Control> colControls = Lists.newArrayListWithExpectedSize(items.size() - notNeedColNames.size());
        for (Control item : items) {
            if (notNeedColNames.contains(item.getKey())) {
                continue;
            }
            colControls.add(item);
        }
        return colControls;
    }

    // convert value
    private String convertValue(Map<String, Object> row, Control item) {
        // Combo values become their localized display name, and a value with no matching item is
        // kept as stored. Dates use DateUtils formats, and a null date or other null value becomes
        // "".
        String key = item.getKey();
        String strValue;
        if (item instanceof ComboEdit) {
            strValue = (String) row.get(key);
            ComboEdit comboEdit = (ComboEdit) item;
            ComboProp comboProp = (ComboProp) comboEdit.getProperty();
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            for (ValueMapItem comboItem : comboItems) {
                if (StringUtils.equals(comboItem.getValue(), strValue)) {
                    strValue = comboItem.getName().getLocaleValue();
                    break;
                }
            }

        } else if (item instanceof DateEdit) {
            Date date = (Date) row.get(key);
            strValue = date == null ? "" : DateUtils.formatDate(date);

        } else if (item instanceof DateTimeEdit) {
            Date date = (Date) row.get(key);
            strValue = date == null ? "" : DateUtils.formatDateTime(date);
        } else {
            Object value = row.get(key);
            strValue = value instanceof String ? (String) value : value == null ? "" : value.toString();
        }
        return strValue;
    }

    private void export() {
        long startTime = System.currentTimeMillis();
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        // A streaming workbook keeps few rows in memory and spills the rest to temporary files,
        // which dispose() removes in the finally block.
        SXSSFWorkbook sxssfWorkbook = new SXSSFWorkbook();
        try {
            SXSSFSheet sheet = sxssfWorkbook.createSheet();
            IFormView entryView = this.getEntryView();
            List<Control> colControls = this.getColControls(entryView);
            long prepareTime = System.currentTimeMillis();
            log.info("[FCT-IMPORT] Preparing base data cost " + (prepareTime - startTime) + " ms");

            // The header goes in sheet row 0, and createBodyRow starts data at row 1.
            this.createHeadRow(sheet, colControls);
            long setHeadTime = System.currentTimeMillis();
            log.info("[FCT-IMPORT] Create head row cost " + (setHeadTime - prepareTime) + " ms");

            // set text cell style
            CellStyle cellStyle = this.getTextCellStyle(sxssfWorkbook);
            // One text style is created once and shared by every string cell, rather than one per
            // cell.
            this.createBodyRow(sheet, entryView, colControls, cellStyle);
            long setBodyTime = System.currentTimeMillis();
            log.info("[FCT-IMPORT] Create body row cost " + (setBodyTime - setHeadTime) + " ms");

            // Widths are set for exactly the exported columns.
            this.setColWidth(sheet, colControls.size());
            outStream = new ByteArrayOutputStream();
            sxssfWorkbook.write(outStream);
            long finishTime = System.currentTimeMillis();
            log.info("[FCT-IMPORT] Write to outputstream cost " + (finishTime - setBodyTime) + " ms");

            inStream = new ByteArrayInputStream(outStream.toByteArray());
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String fileName = this.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue() + ".xlsx";
            // The file name is the form caption plus ".xlsx", and the expiry argument is 7200 (2 ×
            // 3600).
            String tempUrl = cache.saveAsUrl(fileName, inStream, 2 * 3600);
            // The temporary URL is registered with this form's app id, entity name and a fixed
            // identifier before the download is started.
            FilePermissionUtil.addFilePermission(tempUrl, this.getView().getFormShowParameter().getServiceAppId(), this.getModel().getDataEntityType().getName(), "4730fc9f000004ae");

            // Sends the file at the temporary URL to the user's browser.
            this.getView().download(tempUrl);
            long endTime = System.currentTimeMillis();
            log.info("[FCT-IMPORT] Download file cost " + (endTime - finishTime) + " ms");
            log.info("[FCT-IMPORT] The whole task cost " + (endTime - startTime) + " ms");
        } catch (IOException e) {
            // IO failures while writing are turned into a business exception shown to the user.
            throw new KDBizException("export failed:" + e.getMessage());
        } finally {
            // dispose() deletes the streaming temp files, and the streams and workbook are then
            // closed; close errors are only logged.
            sxssfWorkbook.dispose();
            try {
                if (outStream != null) {
                    outStream.close();
                }
                if (inStream != null) {
                    inStream.close();
                }
                sxssfWorkbook.close();
            } catch (IOException e) {
                log.error("导出excel文件异常, 失败原因: " + e.getMessage(), e);
            }
        }
    }

    /**
     * create data row.
     */
    private void createBodyRow(SXSSFSheet sheet, IFormView entryView, List<Control> colControls, CellStyle cellStyle) {
        long startTime = System.currentTimeMillis();
        IPageCache pageCache = entryView.getPageCache();
        String algoCacheId = pageCache.get("algoCacheId");
        // Without a cached query id there is no data to export, so the user is asked to query
        // again.
        if (algoCacheId == null) {
            throw new KDBizException(ResManager.loadKDString("查询缓存已失效，请重新查询再进行导出。",
                    "AbstractForecastPlugin_3",
                    "mmc-mrp-formplugin", new Object[0]));
        }
        CachedDataSet cachedDataSet;
        // is dirty
        if (pageCache.get("isDirty") == null) {
            // When the page is not marked dirty, the dataset cached by the last query is reused as
            // is.
            cachedDataSet = Algo.getCacheDataSet(algoCacheId);
        } else {
            // A dirty page rebuilds the dataset from the cached filters and the subclass's select
            // fields.
            cachedDataSet = ForecastUtils.getCachedDataSet(this.getQFilterByCache(), entryView, this.getSelectFields());
            // The flag is removed once the dataset has been rebuilt.
            pageCache.remove("isDirty");
        }
        int rowCount = cachedDataSet.getRowCount();
        long getCacheTime = System.currentTimeMillis();
        log.info("[FCT-IMPORT] Get cache data cost " + (getCacheTime - startTime) + " ms");

        // All rows from 0 to rowCount are loaded at once and then reshaped by the subclass into
        // date column keys (item1) and row maps (item2).
        List<Row> rows = cachedDataSet.getList(0, rowCount);
        RowMeta rowMeta = cachedDataSet.getRowMeta();
        Tuple<List<String>, List<Map<String, Object>>> tuple = this.getData(rows, rowMeta);
        long getDataTime = System.currentTimeMillis();
        log.info("[FCT-IMPORT] Get data cost " + (getDataTime - startTime) + " ms");

        List<String> dateCols = tuple.item1;
        List<Map<String, Object>> datas = tuple.item2;

        // The first row map's keys decide which grid columns are taken straight from the map; any
        // other column is looked up among the date columns.
        Set<String> fieldNames = datas.get(0).keySet();
        ObjectMapper objectMapper = SerializationUtils.getObjectMapper2();
        try {
            int datasSize = datas.size();
            for (int i = 0; i < datasSize; i++) {
                Map<String, Object> data = datas.get(i);
                // Data row i goes to sheet row i + 1 because row 0 holds the header.
                SXSSFRow sheetRow = sheet.createRow(i + 1);


                // date column quantities stored as json
                String dateColJson = (String) data.get("date_qty_tag");
                // Each row's "date_qty_tag" value is a JSON object from date column key to
                // quantity.
                Map date2Qty = objectMapper.readValue(dateColJson, HashMap.class);
                int colControlsSize = colControls.size();
                for (int j = 0; j < colControlsSize; j++) {
                    Control item = colControls.get(j);
                    String key = item.getKey();
                    if (fieldNames.contains(key)) {
                        // Decimal columns become numeric cells, with null written as 0; for
                        // example 12.500 is stripped to 12.5 before conversion to double.
                        if (item instanceof DecimalEdit) {
                            SXSSFCell cell = sheetRow.createCell(j, CellType.NUMERIC);
                            BigDecimal qty = (BigDecimal) data.get(key);
                            qty = qty == null ? BigDecimal.ZERO : qty;
                            cell.setCellValue(qty.stripTrailingZeros().doubleValue());
                        } else {
                            SXSSFCell cell = sheetRow.createCell(j, CellType.STRING);
                            String rowValue = this.convertValue(data, item);
                            // Non-decimal values get the "@" text style so the spreadsheet keeps
                            // them as text, for example a code with leading zeros.
                            cell.setCellStyle(cellStyle);
                            cell.setCellValue(rowValue);
                        }
                    } else {
                        if (dateCols.contains(key)) {
                            // A date column takes its quantity from the JSON map through toString
                            // into BigDecimal, for example 8 gives 8.0; a date missing from the
                            // map is written as 0.
                            SXSSFCell cell = sheetRow.createCell(j, CellType.NUMERIC);
                            Object qtyObj = date2Qty.get(key);
                            BigDecimal qty = BigDecimal.ZERO;
                            if (qtyObj != null) {
                                qty = new BigDecimal(qtyObj.toString());
                            }
                            cell.setCellValue(qty.stripTrailingZeros().doubleValue());
                        } else {
                            SXSSFCell cell = sheetRow.createCell(j, CellType.STRING);
                            // Any other column gets an empty string so the later cells stay under
                            // their headers.
                            cell.setCellValue("");
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A malformed date JSON ends the export with a KDException that wraps the parse error.
            throw new KDException(new ErrorCode("mmc.mrp.fct", e.getMessage()), null, e);
        }
        long endTime = System.currentTimeMillis();
        log.info("[FCT-IMPORT] Loop create body row cost " + (endTime - getDataTime) + " ms");
    }

    private void createHeadRow(SXSSFSheet sheet, List<Control> colControls) {
        // create head row
        SXSSFRow headRow = sheet.createRow(0);
        int colControlsSize = colControls.size();
        for (int i = 0; i < colControlsSize; i++) {
            Control item = colControls.get(i);
            SXSSFCell headRowCell = headRow.createCell(i, CellType.STRING);
            String rowValue;
            if (item instanceof BasedataPropEdit) {
                BasedataPropEdit basedataPropEdit = (BasedataPropEdit) item;
                rowValue = basedataPropEdit.getDisplayName().getLocaleValue();
            } else if (item instanceof FieldEdit) {
                FieldEdit fieldEdit = (FieldEdit) item;
                rowValue = fieldEdit.getProperty().getDisplayName().getLocaleValue();
            } else {
                rowValue = item.getKey();
            }
            headRowCell.setCellValue(rowValue);
        }
    }

    private CellStyle getTextCellStyle(SXSSFWorkbook sxssfWorkbook) {
        CellStyle cellStyle = sxssfWorkbook.createCellStyle();
        DataFormat dataFormat = sxssfWorkbook.createDataFormat();
        // "@" is the spreadsheet's text number format.
        cellStyle.setDataFormat(dataFormat.getFormat("@"));
        return cellStyle;
    }

    protected void showForm(Object pkId, String formId, Map<String, Object> customParams, CloseCallBack closeCallBack) {
        FormShowParameter formShowParameter = null;
        // A non-null pkId opens that record through a BillShowParameter; otherwise a plain form
        // opens. Either way it is modal, and custom params and callback are set only when given.
        if (pkId != null) {
            formShowParameter = new BillShowParameter();
            ((BillShowParameter) formShowParameter).setPkId(pkId);
        } else {
            formShowParameter = new FormShowParameter();
        }
        formShowParameter.setHasRight(true);
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        if (Objects.nonNull(customParams)) {
            formShowParameter.setCustomParams(customParams);
        }
        if (Objects.nonNull(closeCallBack)) {
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(formShowParameter);
    }

    private void setColWidth(SXSSFSheet sheet, int colSize) {
        for (int i = 0; i < colSize; i++) {
            // Column width is in 1/256ths of a character, so 5111 is about 20 characters.
            sheet.setColumnWidth(i, 5111);
        }
    }

    protected IFormView getEntryView() {
        // The page id is the one stored by showEntryForm; before that call it is null.
        String entryPageId = this.getPageCache().get("entryPageId");
        return this.getView().getView(entryPageId);
    }

    private boolean isEmptyEntryData() {
        IFormView entryView = this.getEntryView();
        // Only "entryentity" is checked.
        return entryView.getModel().getEntryEntity("entryentity").isEmpty();
    }

    /**
     * init entry form
     */
    protected void initEntryForm() {
        // Opens the entry form with no custom params.
        this.showEntryForm(null);
    }

    /**
     * show entry form
     */
    protected void showEntryForm(Map<String, Object> params) {
        FormShowParameter formShowParameter = new FormShowParameter();
        // The subclass chooses which form is embedded.
        this.setFormId(formShowParameter);
        formShowParameter.setHasRight(true);
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.InContainer);
        // The form is embedded in the "flex_content" container of this report form rather than
        // opened as a dialog.
        openStyle.setTargetKey("flex_content");
        if (Objects.nonNull(params)) {
            formShowParameter.setCustomParams(params);
        }
        this.getView().showForm(formShowParameter);
        // The page id is stored after showForm so getEntryView can find the embedded view later.
        this.getPageCache().put("entryPageId", formShowParameter.getPageId());
    }
}
