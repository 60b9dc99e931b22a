/*
 * Imports adjust-suggestion changes for one plan run from an uploaded Excel workbook and reports
 * progress on a form. Upload events keep the attached file descriptors in the page cache under
 * "url". The OK button downloads the single file from the temp file cache, turns each data row
 * into a string map, parks the rows as JSON in a distributed cache for 60 minutes and starts the
 * progress bar. The first progress event launches a background thread that takes a distributed
 * lock, hands the rows to AdjustImportHelper in batches of 1000, and writes counters, a failure
 * flag and per-row messages back to the page cache. Later progress events read those values to
 * move the bar, and the detail button exports the collected messages as a workbook.
 */
package kd.mmc.mrp.formplugin.adjust;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.bos.util.ExceptionUtils;
import kd.mmc.mrp.business.helper.AdjustImportHelper;
import kd.mmc.mrp.business.helper.AdjustSuggestHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Serves as the listener for both the attachment panel and the progress bar, wired up in
 * registerListener. Every value passed between events lives in page cache entries ("url",
 * "cacheKey", "count", "executecount", "failcount", "progress", "isfail", "detailmessage"), not in
 * fields.
 */
public class AdjustSuggestImportPlugin extends AbstractFormPlugin implements UploadListener, ProgresssListener {
    /**
     * Page cache keys read by onProgress. The same strings are written as plain literals in
     * dealWorkbookDatas, startImportDatas and importDatas, so a constant and its literal must keep
     * the same text or the reader and the writer end up on different entries.
     */
    private static final String DETAILMESSAGE = "detailmessage";

    private static final String COUNT = "count";

    private static final String EXECUTECOUNT = "executecount";

    private static final String FAILCOUNT = "failcount";

    /**
     * Holds the last percent shown. "0" means the background import has not been launched yet, and
     * "100" means it finished or failed. Both onProgress and initialize branch on this value.
     */
    private static final String PROGRESS = "progress";

    /**
     * Shared error text for a workbook whose first sheet lacks a header row or a row at index 1.
     */
    private String getModelError() {
        return ResManager.loadKDString("文件内容错误，请使用导出的模板。", "AdjustSuggestImportPlugin_3",
                "mmc-mrp-formplugin", new Object[0]);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The page cache outlives a form refresh. A finished or failed import, stored as progress
        // "100", therefore keeps the progress panel and detail button visible. In every other
        // state both stay hidden until an import starts.
        String percent = getView().getPageCache().get(PROGRESS);
        if ("100".equals(percent)) {
            getView().setVisible(Boolean.TRUE, new String[]{"improcesspanel", "imbtndetail"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"improcesspanel", "imbtndetail"});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"imbtnok", "imbtndetail"});
        // Upload events keep the cached "url" list current. Progress events from improgressbar
        // drive the import thread and the bar.
        AttachmentPanel attachmentPanel = (AttachmentPanel) getControl("fileimport");
        attachmentPanel.addUploadListener(this);
        ProgressBar importBar = (ProgressBar) getControl("improgressbar");
        importBar.addProgressListener(this);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Each upload appends its descriptors to the cached JSON list instead of replacing it.
        // Several uploads therefore accumulate, and click rejects any list holding more than one
        // entry.
        Object[] urls = evt.getUrls();
        List urlList = Arrays.asList(urls);
        String cachUrl = getView().getPageCache().get("url");
        if (StringUtils.isNotEmpty(cachUrl)) {
            List cachUrlList = SerializationUtils.fromJsonString(cachUrl, List.class);
            cachUrlList.addAll(urlList);
            getView().getPageCache().put("url", SerializationUtils.toJsonString(cachUrlList));
        } else {
            getView().getPageCache().put("url", SerializationUtils.toJsonString(urlList));
        }
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        Object[] delUrls = evt.getUrls();
        // When nothing has been cached yet, a removal changes nothing.
        String cachUrl = getView().getPageCache().get("url");
        if (StringUtils.isNotEmpty(cachUrl)) {
            List cachUrlList = SerializationUtils.fromJsonString(cachUrl, List.class);
            // Only the uid of the first removed descriptor is matched. Every cached entry carrying
            // that uid is dropped, including repeats of the same uid.
            String delUrlUid = (String) ((Map) delUrls[0]).get("uid");
            List delList = new ArrayList();
            for (int i = 0; i < cachUrlList.size(); i++) {
                Map cachUrlMap = (Map) cachUrlList.get(i);
                String cachUrlUid = (String) cachUrlMap.get("uid");
                if (StringUtils.equals(delUrlUid, cachUrlUid)) {
                    delList.add(cachUrlMap);
                }
            }
            // Matches are collected first and removed afterwards, so the list is not modified
            // while the index loop walks it.
            cachUrlList.removeAll(delList);
            getView().getPageCache().put("url", SerializationUtils.toJsonString(cachUrlList));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        if ("imbtnok".equals(key)) {
            String url = getView().getPageCache().get("url");
            if (StringUtils.isEmpty(url)) {
                throw new KDBizException(
                        ResManager.loadKDString(
                                "请先上传Excle文件。", "AdjustSuggestImportPlugin_1", "mmc-mrp-formplugin",
                                new Object[0]));
            }
            // The list must hold exactly one descriptor. An empty cache entry and a list of
            // several files are both rejected before any download starts.
            List urlList = SerializationUtils.fromJsonString(url, List.class);
            if (urlList.size() > 1) {
                throw new KDBizException(
                        ResManager.loadKDString(
                                "不支持同时处理多个Excle文件。", "AdjustSuggestImportPlugin_2", "mmc-mrp-formplugin",
                                new Object[0]));
            }
            Map urlMap = (Map) urlList.get(0);
            String fileUrl = (String) urlMap.get("url");
            TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
                    .getTempFileCache();
            try {
                // The temp file URL's query string is split on "&" and then on "=". Only the
                // configKey and id values are used to fetch the content. A parameter without "="
                // throws an index error, which the catch below rewraps like any other failure.
                String[] queryParams = new URL(fileUrl).getQuery().split("&");
                Map<String, String> downloadFileParams = new HashMap(1);
                int keyIndex = 0;
                int valueIndex = 1;
                for (String queryParam : queryParams) {
                    String[] pair = queryParam.split("=");
                    downloadFileParams.put(pair[keyIndex], pair[valueIndex]);
                }
                TempFileCacheDownloadable.Content content = downLoad.get(
                        downloadFileParams.get("configKey"),
                        downloadFileParams.get("id"));
                // The workbook is parsed and its rows cached before the panels switch, so a
                // template error is raised while the upload panel is still on screen.
                try (InputStream inputStream = content.getInputStream()) {
                    dealWorkbookDatas(inputStream);
                }
                getView().setVisible(Boolean.FALSE, new String[]{"filepanel", "exit", "imbtnok"});
                getView().setVisible(Boolean.TRUE, new String[]{"improcesspanel"});
                ProgressBar importBar = (ProgressBar) getControl("improgressbar");
                importBar.setPercent(0,
                        ResManager.loadKDString("导入中，请勿关闭界面", "AdjustSuggestImportPlugin_12",
                                "mmc-mrp-formplugin", new Object[0]));
                // Starting the bar raises the progress events handled by onProgress. The first of
                // those events sees progress "0", set in dealWorkbookDatas, and launches the
                // import thread.
                importBar.start();
            } catch (Exception e) {
                // Every failure here becomes a new KDBizException whose error code and message are
                // both the original message. This includes the template checks in
                // dealWorkbookDatas, which already throw KDBizException.
                throw new KDBizException(new ErrorCode(e.getMessage(), e.getMessage()), new Object[]{e});
            }
        } else if ("imbtndetail".equals(key)) {
            exportDetailData();
        }
    }

    private void exportDetailData() {
        // Reads either the per-row messages written by startImportDatas or the single stack-trace
        // line written on failure. When no messages exist yet, nothing is exported.
        String errormessage = getView().getPageCache().get("detailmessage");
        if (StringUtils.isEmpty(errormessage)) {
            return;
        }
        List<String> errorList = SerializationUtils.fromJsonString(errormessage, List.class);
        // Row 0 holds a title cell, and message i goes into row i + 1, one cell per row.
        SXSSFWorkbook bigExcle = new SXSSFWorkbook();
        try {
            SXSSFSheet sheet = bigExcle.createSheet();
            SXSSFRow firstrow = sheet.createRow(0);
            firstrow.createCell(0).setCellValue(
                    ResManager.loadKDString("导入明细", "AdjustSuggestImportPlugin_13",
                            "mmc-mrp-formplugin", new Object[0]));
            for (int i = 0; i < errorList.size(); i++) {
                SXSSFRow row = sheet.createRow(i + 1);
                row.createCell(0).setCellValue(errorList.get(i));
            }
            ByteArrayOutputStream outStream = null;
            ByteArrayInputStream inStream = null;
            try {
                outStream = new ByteArrayOutputStream();
                // The workbook is written to memory and handed to the temp file cache, and the
                // returned URL is sent to the client for download. The name and the 7200 timeout
                // are passed to saveAsUrl unchanged.
                bigExcle.write(outStream);
                inStream = new ByteArrayInputStream(outStream.toByteArray());
                TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                int timeout = 7200;
                String tempUrl = cache.saveAsUrl(
                        ResManager.loadKDString("调整建议导入日志.xlsx",
                                "AdjustSuggestImportPlugin_14", "mmc-mrp-formplugin", new Object[0]),
                        inStream, timeout);
                getView().download(tempUrl);
                outStream.close();
                inStream.close();
            } catch (IOException e) {
                throw new KDBizException(
                        new ErrorCode("",
                                ResManager.loadKDString("导入失败", "AdjustSuggestImportPlugin_15",
                                        "mmc-mrp-formplugin", new Object[0])),
                        new Object[]{e});
            }
        } finally {
            // The close runs even when writing or caching failed. A close error only becomes a
            // message, so it does not replace an exception already thrown above.
            try {
                bigExcle.close();
            } catch (IOException e) {
                getView().showMessage(
                        ResManager.loadKDString("导入失败", "AdjustSuggestImportPlugin_15",
                                "mmc-mrp-formplugin", new Object[0]), e.getMessage(), MessageTypes.Default);
            }
        }
    }

    /**
     * Returns the eight header texts the import recognizes, as ResManager loads them for the
     * current language. Header cells are compared with these exact strings, so a header with any
     * other wording maps no column. Only the adjust-date text is mandatory, which
     * dealWorkbookDatas checks.
     */
    private Set<String> initColumnNames() {
        Set<String> leastAttr = new HashSet();
        leastAttr.add(ResManager.loadKDString("调整原因", "AdjustSuggestImportPlugin_4",
                "mmc-mrp-formplugin", new Object[0]));
        leastAttr.add(ResManager.loadKDString("调整可用日期", "AdjustSuggestImportPlugin_5",
                "mmc-mrp-formplugin", new Object[0]));
        leastAttr.add(ResManager.loadKDString("行号", "AdjustSuggestImportPlugin_6",
                "mmc-mrp-formplugin", new Object[0]));
        leastAttr.add(ResManager.loadKDString("计划运算号", "AdjustSuggestImportPlugin_7",
                "mmc-mrp-formplugin", new Object[0]));
        leastAttr.add(ResManager.loadKDString("供应单据实体", "AdjustSuggestImportPlugin_8",
                "mmc-mrp-formplugin", new Object[0]));
        leastAttr.add(
                ResManager.loadKDString("单据编号", "AdjustSuggestImportPlugin_9", "mmc-mrp-formplugin", new Object[0]));
        leastAttr.add(
                ResManager.loadKDString("单据行号", "AdjustSuggestImportPlugin_10", "mmc-mrp-formplugin", new Object[0]));
        leastAttr.add(ResManager.loadKDString("计划员", "AdjustSuggestImportPlugin_11", "mmc-mrp-formplugin", new Object[0]));
        return leastAttr;
    }

    /**
     * Parses the first sheet into one map per data row and caches the list for startImportDatas. A
     * missing header row, or a missing row at index 1, raises the template error.
     */
    private void dealWorkbookDatas(InputStream inputStream) throws IOException {
        XSSFWorkbook wb = (XSSFWorkbook) WorkbookFactory.create(inputStream);
        XSSFSheet sheet = wb.getSheetAt(0);
        wb.close();
        if (sheet == null) {
            throw new KDBizException(getModelError());
        }
        XSSFRow firstRow = sheet.getRow(0);
        if (firstRow == null) {
            throw new KDBizException(getModelError());
        }
        XSSFRow secondRow = sheet.getRow(1);
        if (secondRow == null) {
            throw new KDBizException(getModelError());
        }
        // Maps each recognized header text to its cell index. The capacity matches the eight names
        // from initColumnNames.
        Map<String, Integer> columnIndexMap = new HashMap(8);
        Set<String> leastAttr = initColumnNames();
        // A duplicated header is rejected even if it is not a recognized column. This is because
        // the check runs before the recognized-name filter and only sees names already stored. As
        // a result, only recognized names can trigger the error, and only on their second
        // occurrence. A gap in the header row reads as an empty name, a number as its text.
        for (int i = 0; i < firstRow.getLastCellNum(); i++) {
            String columnName = getCellString(firstRow.getCell(i));
            if (columnIndexMap.get(columnName) != null) {
                StringBuilder fields = new StringBuilder();
                fields.append(ResManager.loadKDString("表结构错误，数据列", "AdjustSuggestImportPlugin_16",
                        "mmc-mrp-formplugin", new Object[0])).append(columnName)
                        .append(ResManager.loadKDString("不允许重复。", "AdjustSuggestImportPlugin_17",
                                "mmc-mrp-formplugin", new Object[0]));
                throw new KDBizException(fields.toString());
            }
            if (leastAttr.contains(columnName)) {
                columnIndexMap.put(columnName, Integer.valueOf(i));
            }
        }
        // Used only as the initial capacity. getLastRowNum is a zero-based index, so the real
        // number of rows may differ.
        int sheetSize = sheet.getLastRowNum();
        List<Map<String, String>> dataList = new ArrayList(sheetSize);
        // Each flag records whether an optional column was found, so each row can read that cell
        // or store "" instead.
        boolean hasLineNo = columnIndexMap
                .get(ResManager.loadKDString("行号", "AdjustSuggestImportPlugin_6", "mmc-mrp-formplugin",
                        new Object[0])) != null;
        boolean hasAdjustReason = columnIndexMap
                .get(ResManager.loadKDString("调整原因", "AdjustSuggestImportPlugin_4",
                        "mmc-mrp-formplugin", new Object[0])) != null;
        boolean hasCalculateNum = columnIndexMap.get(
                ResManager.loadKDString("计划运算号", "AdjustSuggestImportPlugin_7",
                        "mmc-mrp-formplugin", new Object[0])) != null;
        boolean hasBillType = columnIndexMap
                .get(ResManager.loadKDString("供应单据实体", "AdjustSuggestImportPlugin_8",
                        "mmc-mrp-formplugin", new Object[0])) != null;
        boolean hasBillNum = columnIndexMap.get(
                ResManager.loadKDString("单据编号", "AdjustSuggestImportPlugin_9", "mmc-mrp-formplugin",
                        new Object[0])) != null;
        boolean hasBillEntrySeq = columnIndexMap
                .get(ResManager.loadKDString("单据行号", "AdjustSuggestImportPlugin_10",
                        "mmc-mrp-formplugin", new Object[0])) != null;
        boolean hasAdjustdate = columnIndexMap
                .get(ResManager.loadKDString("调整可用日期", "AdjustSuggestImportPlugin_5",
                        "mmc-mrp-formplugin", new Object[0])) != null;
        boolean hasOperator = columnIndexMap
                .get(ResManager.loadKDString("计划员", "AdjustSuggestImportPlugin_11",
                        "mmc-mrp-formplugin", new Object[0])) != null;
        // The adjust-date column is the only one whose absence stops the import. Any other
        // recognized column that is missing yields "" for its key in every row.
        if (!hasAdjustdate) {
            StringBuilder error = new StringBuilder();
            error.append(ResManager.loadKDString("表结构错误，数据列", "AdjustSuggestImportPlugin_16",
                    "mmc-mrp-formplugin", new Object[0]))
                    .append(ResManager.loadKDString("调整可用日期", "AdjustSuggestImportPlugin_5",
                            "mmc-mrp-formplugin", new Object[0]))
                    .append(ResManager.loadKDString("不存在。", "AdjustSuggestImportPlugin_18",
                            "mmc-mrp-formplugin", new Object[0]));
            throw new KDBizException(error.toString());
        }
        // Reading runs from index 1 through getLastRowNum inclusive. Rows POI never created come
        // back null and are skipped, so gaps in the sheet add no entries.
        for (int i = 1; i <= sheet.getLastRowNum(); i++) {
            XSSFRow dataRow = sheet.getRow(i);
            if (dataRow != null) {
                // rowNo is the zero-based POI index. The first data row, shown as row 2 in Excel,
                // is therefore stored as "1".
                Integer rowNum = Integer.valueOf(dataRow.getRowNum());
                Cell adjustdateCell = dataRow
                        .getCell(((Integer) columnIndexMap.get(ResManager.loadKDString("调整可用日期",
                                "AdjustSuggestImportPlugin_5", "mmc-mrp-formplugin", new Object[0])))
                                .intValue());
                Cell entrySeqCell = null;
                if (hasLineNo) {
                    entrySeqCell = dataRow
                            .getCell(((Integer) columnIndexMap
                                    .get(ResManager.loadKDString("行号", "AdjustSuggestImportPlugin_6",
                                            "mmc-mrp-formplugin", new Object[0])))
                                    .intValue());
                }
                // Yields "yyyy-MM-dd" text, "" for an empty or missing cell, or the marker
                // "error". The value is passed on unchanged, and judging it is left to
                // AdjustImportHelper.
                String adjustDate = getCellDate(adjustdateCell);
                // Without a line-number column entrySeqCell is null, and getCellString(null) gives
                // "".
                String entrySeq = getCellString(entrySeqCell);
                // Every row map carries the same nine keys: rowNo, adjustdate, adjustcause,
                // plannum, billtype, billno, lineno, schduler and entryseq. These keys are what
                // AdjustImportHelper.importData receives for each row.
                Map<String, String> map = new HashMap();
                map.put("rowNo", rowNum.toString());
                map.put("adjustdate", adjustDate);
                if (hasAdjustReason) {
                    Cell adjustreasonCell = dataRow.getCell(((Integer) columnIndexMap
                            .get(ResManager.loadKDString("调整原因", "AdjustSuggestImportPlugin_4",
                                    "mmc-mrp-formplugin", new Object[0])))
                            .intValue());
                    String adjustreason = getCellString(adjustreasonCell);
                    map.put("adjustcause", adjustreason);
                } else {
                    map.put("adjustcause", "");
                }
                if (hasCalculateNum) {
                    Cell caculateNumCell = dataRow.getCell(((Integer) columnIndexMap
                            .get(ResManager.loadKDString("计划运算号", "AdjustSuggestImportPlugin_7",
                                    "mmc-mrp-formplugin", new Object[0])))
                            .intValue());
                    String caculateNum = getCellString(caculateNumCell);
                    map.put("plannum", caculateNum);
                } else {
                    map.put("plannum", "");
                }
                if (hasBillType) {
                    Cell billTypeCell = dataRow
                            .getCell(((Integer) columnIndexMap
                                    .get(ResManager.loadKDString("供应单据实体", "AdjustSuggestImportPlugin_8",
                                            "mmc-mrp-formplugin", new Object[0])))
                                    .intValue());
                    String billType = getCellString(billTypeCell);
                    map.put("billtype", billType);
                } else {
                    map.put("billtype", "");
                }
                if (hasBillNum) {
                    Cell billNumCell = dataRow
                            .getCell(((Integer) columnIndexMap
                                    .get(ResManager.loadKDString("单据编号", "AdjustSuggestImportPlugin_9",
                                            "mmc-mrp-formplugin", new Object[0])))
                                    .intValue());
                    String billNum = getCellString(billNumCell);
                    map.put("billno", billNum);
                } else {
                    map.put("billno", "");
                }
                if (hasBillEntrySeq) {
                    Cell billEntrySeqCell = dataRow
                            .getCell(((Integer) columnIndexMap
                                    .get(ResManager.loadKDString("单据行号",
                                            "AdjustSuggestImportPlugin_10", "mmc-mrp-formplugin", new Object[0])))
                                    .intValue());
                    String billEntrySeq = getCellString(billEntrySeqCell);
                    map.put("lineno", billEntrySeq);
                } else {
                    map.put("lineno", "");
                }
                if (hasOperator) {
                    Cell operatorCell = dataRow
                            .getCell(((Integer) columnIndexMap
                                    .get(ResManager.loadKDString("计划员", "AdjustSuggestImportPlugin_11",
                                            "mmc-mrp-formplugin", new Object[0])))
                                    .intValue());
                    String operatorNo = getCellString(operatorCell);
                    map.put("schduler", operatorNo);
                } else {
                    map.put("schduler", "");
                }
                // entryseq comes from the line-number column checked by hasLineNo, while lineno
                // comes from the bill-entry column. getAdjustSuggestCollection and
                // getUnReleaseDatas index the stored records by the same two field names.
                map.put("entryseq", entrySeq);
                dataList.add(map);
            }
        }
        // count is the number of non-null data rows. executecount and failcount are reset to "0",
        // so a later import on the same page starts from zero.
        getView().getPageCache().put("count", Integer.toString(dataList.size()));
        getView().getPageCache().put("executecount", "0");
        getView().getPageCache().put("failcount", "0");
        // A random suffix keeps concurrent imports from sharing an entry in the common region. The
        // 60-minute lifetime bounds how long the rows wait for startImportDatas.
        String cacheKey = "mrp_adjustsuggest_cache" + UUID.randomUUID();
        // Progress "0" is the signal that tells the next onProgress call to launch the import
        // thread.
        getPageCache().put("progress", "0");
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("customRegion");
        cache.put(cacheKey, SerializationUtils.toJsonString(dataList), 60, TimeUnit.MINUTES);
        getView().getPageCache().put("cacheKey", cacheKey);
    }

    /**
     * Normalizes a date cell to "yyyy-MM-dd". Returns "" for a missing or blank cell. Returns
     * "error" for text that matches neither accepted pattern, or whenever a parser throws
     * KDBizException.
     */
    private String getCellDate(Cell dateCell) {
        if (dateCell == null) {
            return "";
        }
        // The text form is computed for every cell but only consulted in the plain-text branch.
        String dateNodeStr = getCellString(dateCell);
        SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd");
        Date dateNode = null;
        String dateFormat = "";
        // Numeric cells are read as Excel date serials, so any number in this column is taken as a
        // date.
        if (CellType.NUMERIC.equals(dateCell.getCellType())) {
            dateNode = dateCell.getDateCellValue();
        } else if (!CellType.FORMULA.equals(dateCell.getCellType())) {
            try {
                // Text needs a four-digit year, then one or more digits for month and day,
                // separated by "-" or "/". Text in the form "yyyy-M-d" is parsed with
                // "yyyy-MM-dd", and "yyyy/M/d" with "yyyy/MM/dd". Non-blank text in any other
                // shape, such as "yyyy.MM.dd", returns "error".
                if (dateNodeStr.matches("[0-9]{4}[-][0-9]+[-][0-9]+")) {
                    dateNode = AdjustSuggestHelper.getFormDate(dateNodeStr, "yyyy-MM-dd");
                } else if (dateNodeStr.matches("[0-9]{4}[/][0-9]+[/][0-9]+")) {
                    dateNode = AdjustSuggestHelper.getFormDate(dateNodeStr, "yyyy/MM/dd");
                } else {
                    if (StringUtils.isNotBlank(dateNodeStr)) {
                        return "error";
                    }
                    dateNode = null;
                }
            } catch (KDBizException e) {
                dateNode = null;
                return "error";
            }
        } else {
            String value = "";
            // A formula with a numeric result is read as a date. A text result makes
            // getDateCellValue throw IllegalStateException, and the cached text is then parsed by
            // KDDateUtils.parseDate.
            try {
                dateNode = dateCell.getDateCellValue();
            } catch (IllegalStateException e) {
                value = String.valueOf(dateCell.getRichStringCellValue());
                try {
                    dateNode = KDDateUtils.parseDate(value);
                } catch (KDBizException ex) {
                    dateNode = null;
                    return "error";
                }
            }
        }
        // dateNode stays null only for blank text, which produces "".
        if (dateNode != null) {
            dateFormat = sim.format(dateNode);
        }
        return dateFormat;
    }

    /**
     * Renders any cell as text for header matching and for row values. Numbers use the
     * default-locale NumberFormat with commas stripped, so in a comma-grouping locale 12345.0
     * becomes "12,345" and then "12345". Because that format keeps at most three fraction digits,
     * 1.23456 becomes "1.235". Booleans become "true" or "false", formulas give their numeric
     * result or else their text, and other cell types use getStringCellValue.
     */
    private String getCellString(Cell xssfCell) {
        if (xssfCell == null) {
            return "";
        }
        if (xssfCell.getCellType() == CellType.NUMERIC) {
            NumberFormat n = NumberFormat.getInstance();
            double d = xssfCell.getNumericCellValue();
            return n.format(d).replace(",", "");
        }
        if (xssfCell.getCellType() == CellType.BOOLEAN) {
            return String.valueOf(xssfCell.getBooleanCellValue());
        }
        if (xssfCell.getCellType() == CellType.FORMULA) {
            String value = "";
            try {
                NumberFormat n = NumberFormat.getInstance();
                double d = xssfCell.getNumericCellValue();
                value = n.format(d).replace(",", "");
            } catch (IllegalStateException e) {
                value = String.valueOf(xssfCell.getRichStringCellValue());
            }
            return value;
        }
        return xssfCell.getStringCellValue();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // A missing "progress" entry reads as 0, and missing counters read as "0".
        int percent = 0;
        if (getPageCache().get(PROGRESS) != null) {
            percent = Integer.parseInt(getPageCache().get(PROGRESS));
        }
        String countStr = getView().getPageCache().get(COUNT) == null ? "0"
                : getView().getPageCache().get(COUNT);
        String failCountStr = getView().getPageCache().get(FAILCOUNT) == null ? "0"
                : getView().getPageCache().get(FAILCOUNT);
        String excuteCountStr = getView().getPageCache().get(EXECUTECOUNT) == null ? "0"
                : getView().getPageCache().get(EXECUTECOUNT);
        int count = Integer.parseInt(countStr);
        int failcount = Integer.parseInt(failCountStr);
        int excutecount = Integer.parseInt(excuteCountStr);
        int successcount = excutecount - failcount;
        // Percent 0 means the import has not been launched. The thread gets a thread-pool request
        // context and the lifecycle wrapper so startImportDatas can run outside the request. While
        // executecount is below count, the branch below stores at least 1, so later events do not
        // launch a second thread.
        if (percent == 0) {
            RequestContext rc = RequestContextCreator.createForThreadPool();
            Runnable runnable = new RequestContextRunnable(new Runnable() {
                @Override
                public void run() {
                    startImportDatas();
                }

            }, rc);
            runnable = ThreadLifeCycleManager.wrapRunnable(runnable);
            Thread thread = new Thread(runnable);
            thread.start();
        }
        if (excutecount < count) {
            // The value is truncated toward zero. With 2500 rows and the first batch done, 1000 /
            // 2500 * 100 gives 40. Before any batch finishes the result is 0, which is raised to
            // 1.
            percent = (int) ((double) excutecount / count * 100.0D);
            if (percent == 0) {
                percent = 1;
            }
            progressEvent.setProgress(percent);
            getPageCache().put(PROGRESS, Integer.toString(percent));
        } else if (count != 0 && excutecount == count) {
            progressEvent.setProgress(100);
            progressEvent.setText(getResult(successcount, failcount));
            getView().getPageCache().put(PROGRESS, "100");
            getView().setVisible(Boolean.TRUE, new String[]{"imbtndetail"});
        }
        // This check comes last, so a failure overrides any percent set above. Its stored "100"
        // also lets initialize keep the detail button visible after a refresh.
        String isfail = getPageCache().get("isfail");
        if ("true".equals(isfail)) {
            progressEvent.setProgress(100);
            progressEvent.setText(
                    ResManager.loadKDString("导入失败", "AdjustSuggestImportPlugin_15",
                            "mmc-mrp-formplugin", new Object[0]));
            getView().getPageCache().put(PROGRESS, "100");
            getView().setVisible(Boolean.TRUE, new String[]{"imbtndetail"});
        }
        getView().setVisible(Boolean.TRUE, new String[]{"improcesspanel"});
    }

    /**
     * Joins the localized fragments around the two counts to build the completion text shown on
     * the bar.
     */
    private String getResult(int successcount, int failcount) {
        StringBuilder result = new StringBuilder();
        result.append(
                ResManager.loadKDString("成功", "AdjustSuggestImportPlugin_19",
                        "mmc-mrp-formplugin", new Object[0]))
                .append(successcount)
                .append(
                        ResManager.loadKDString("条，失败", "AdjustSuggestImportPlugin_20",
                                "mmc-mrp-formplugin", new Object[0]))
                .append(failcount).append('条');
        return result.toString();
    }

    /**
     * Loads every adjust-suggestion record of the plan run and indexes it by entryseq. When
     * several records share an entryseq, the last one loaded wins.
     */
    private Map<String, DynamicObject> getAdjustSuggestCollection(DynamicObject calculateLog) {
        DynamicObject[] adjusts = BusinessDataServiceHelper.load("mrp_adjustsuggest", getImportSelectFields(),
                new QFilter[]{new QFilter("plannum", "=", Long.valueOf(calculateLog.getLong("id")))});
        Map<String, DynamicObject> map = new HashMap(adjusts.length);
        for (DynamicObject adjust : adjusts) {
            map.put(adjust.getString("entryseq"), adjust);
        }
        return map;
    }

    /**
     * getUnReleaseDatas reads releasestatus, billtype, billno and lineno from the loaded records,
     * and getAdjustSuggestCollection reads entryseq. Those fields therefore have to stay in this
     * comma-separated list.
     */
    private static String getImportSelectFields() {
        StringBuilder fields = new StringBuilder();
        fields.append("id").append(',');
        fields.append("plannum.id").append(',');
        fields.append("entryseq").append(',');
        fields.append("origindate").append(',');
        fields.append("adjustdate").append(',');
        fields.append("adjustcause").append(',');
        fields.append("adjustsuggest").append(',');
        fields.append("billtype").append(',');
        fields.append("billno").append(',');
        fields.append("lineno").append(',');
        fields.append("schduler").append(',');
        fields.append("releasestatus").append(',');
        fields.append("dealer").append(',');
        fields.append("dealdate");
        return fields.toString();
    }

    /**
     * Runs on the thread launched by onProgress. It reports only through the page cache, which
     * onProgress polls.
     */
    private void startImportDatas() {
        // The lock name is fixed, so any two imports wait for each other, whatever their plan
        // runs. The finally block releases the lock on every exit path, including the early
        // return.
        DLock lock = DLock.createReentrant("adjust_import",
                ResManager.loadKDString("获取功能锁", "AdjustSuggestImportPlugin_21",
                        "mmc-mrp-formplugin", new Object[0]));
        lock.lock();
        try {
            String cacheKey = getView().getPageCache().get("cacheKey");
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                    .getDistributeSessionlessCache("customRegion");
            String dataStr = cache.get(cacheKey);
            // If the cache entry has expired after 60 minutes, dataStr is missing and this step
            // does not yield a list, so the import fails.
            List<Map<String, String>> dataList = SerializationUtils.fromJsonString(dataStr, List.class);
            // An empty row list returns at once, leaving the counters and the cache entry as they
            // are.
            if (dataList.isEmpty()) {
                return;
            }
            // The plan-run id comes from the form's show parameter. A value of 0 is rejected
            // before any lookup.
            long caculateLogId = (Long) getView().getFormShowParameter().getCustomParam("caculatelogid");
            if (caculateLogId == 0L) {
                throw new KDBizException(ResManager.loadKDString(
                        "导入失败，当前界面的计划运算号不可为空。",
                        "AdjustSuggestImportPlugin_22", "mmc-mrp-formplugin", new Object[0]));
            }
            // The id returned by getlastCaculateLogNum is compared with the one on the screen. If
            // they differ, the screen shows an older run and the import is refused.
            DynamicObject calculateLog = AdjustSuggestHelper.getlastCaculateLogNum(caculateLogId);
            if (calculateLog == null) {
                throw new KDBizException(ResManager.loadKDString(
                        "导入失败，当前界面的计划运算号不可为空。",
                        "AdjustSuggestImportPlugin_22", "mmc-mrp-formplugin", new Object[0]));
            }
            if (calculateLog != null && caculateLogId != 0L && caculateLogId != calculateLog.getLong("id")) {
                throw new KDBizException(ResManager.loadKDString(
                        "导入失败，当前界面的计划运算号已经为历史运算号。",
                        "AdjustSuggestImportPlugin_23", "mmc-mrp-formplugin", new Object[0]));
            }
            Map<String, String> errMsgMap = new HashMap(dataList.size());
            Map<String, String> successMsgMap = new HashMap(dataList.size());
            ORM orm = ORM.create();
            QFilter filter = null;
            if (calculateLog != null) {
                filter = new QFilter("plannum", "=", Long.valueOf(calculateLog.getLong("id")));
            }
            // One more than the number of stored records for this plan run. It is handed to
            // importData through paramsMap under "count", and the same map object goes to every
            // batch.
            int count = orm.count("AdjustImport", "mrp_adjustsuggest", new QFilter[]{filter}) + 1;
            Map<String, Integer> paramsMap = new HashMap();
            paramsMap.put("count", Integer.valueOf(count));
            // Rows are flushed each time 1000 have gathered, with a cumulative executecount. For
            // 2500 rows, batches go out at i = 999 ("1000") and i = 1999 ("2000"), and the
            // remaining 500 go out after the loop with "2500". With exactly 2000 rows, the list is
            // empty after the loop and no third call happens.
            int patchSize = 1000;
            int index = 0;
            List<Map<String, String>> patchLs = new ArrayList(patchSize);
            // Both lookups are built once, before batching, and shared by every batch.
            Map<String, DynamicObject> adjustMap = getAdjustSuggestCollection(calculateLog);
            Map<String, DynamicObject> unReleaseMap = getUnReleaseDatas(adjustMap);
            for (int i = 0; i < dataList.size(); i++) {
                patchLs.add(dataList.get(i));
                if (i != 0 && (i + 1) % patchSize == 0) {
                    index++;
                    importDatas(errMsgMap, successMsgMap, patchLs, String.valueOf(index * patchSize), calculateLog,
                            paramsMap, adjustMap, unReleaseMap);
                }
            }
            if (patchLs.size() > 0) {
                importDatas(errMsgMap, successMsgMap, patchLs, String.valueOf(dataList.size()), calculateLog,
                        paramsMap, adjustMap, unReleaseMap);
            }
            Map<String, String> msgMap = new HashMap(dataList.size());
            List<String> detailmessage = new ArrayList(dataList.size());
            // Successes are merged after errors, so a row key present in both keeps its success
            // message. Keys are parsed as integers so "2" sorts before "10", and a non-numeric key
            // would throw NumberFormatException here.
            msgMap.putAll(errMsgMap);
            msgMap.putAll(successMsgMap);
            msgMap.entrySet().stream().sorted(Map.Entry.comparingByKey(
                    (a1, a2) -> Integer.compare(Integer.parseInt(a1), Integer.parseInt(a2))))
                    .forEachOrdered(a -> detailmessage.add(String.format(
                            ResManager.loadKDString("第[%1$s]行：%2$s",
                                    "AdjustSuggestImportPlugin_24", "mmc-mrp-formplugin",
                                    new Object[0]),
                            new Object[]{a.getKey(), a.getValue()})));
            getPageCache().put("detailmessage", SerializationUtils.toJsonString(detailmessage));
            // The cached rows are removed only after the messages are stored. A failure before
            // this point leaves the entry to expire on its own.
            cache.remove(cacheKey);
        } catch (RuntimeException e) {
            // A failure outside importDatas (rows expired, log missing or historical) ends the
            // import the same way: the bar shows the failure and the detail log says why.
            if (!"true".equals(getPageCache().get("isfail"))) {
                getPageCache().put("detailmessage", SerializationUtils.toJsonString(
                        Arrays.asList("INFO:" + ExceptionUtils.getExceptionStackTraceMessage(e))));
                getPageCache().put("isfail", "true");
            }
            throw e;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sends one batch to AdjustImportHelper and merges its error and success messages into the
     * caller's maps. It then clears patchLs, which startImportDatas keeps refilling. Finally it
     * publishes the cumulative executecount passed in and sets failcount to the total size of
     * errMsgMap so far.
     */
    public void importDatas(Map<String, String> errMsgMap, Map<String, String> successMsgMap,
                            List<Map<String, String>> patchLs, String excutecount, DynamicObject calculateLog, Map<String, Integer> paramsMap,
                            Map<String, DynamicObject> adjustMap, Map<String, DynamicObject> unReleaseMap) {
        try {
            Map<String, Map<String, String>> importMsgMap = AdjustImportHelper.importData(patchLs, calculateLog,
                    paramsMap, adjustMap, unReleaseMap);
            errMsgMap.putAll(importMsgMap.get("errMsgMap"));
            successMsgMap.putAll(importMsgMap.get("successMsgMap"));
            patchLs.clear();
            getPageCache().put("executecount", excutecount);
            getPageCache().put("failcount", String.valueOf(errMsgMap.size()));
        } catch (Exception e) {
            // isfail and the stack-trace detail message are set before rethrowing. The catch in
            // startImportDatas then sees isfail already true and leaves both untouched. patchLs is
            // not cleared on this path.
            getPageCache().put("isfail", "true");
            List<String> ls = new ArrayList();
            String stackTraceString = ExceptionUtils.getExceptionStackTraceMessage(e);
            ls.add("INFO:" + stackTraceString);
            getPageCache().put("detailmessage", SerializationUtils.toJsonString(ls));
            throw new KDBizException(
                    new ErrorCode("",
                            ResManager.loadKDString("导入失败", "AdjustSuggestImportPlugin_15",
                                    "mmc-mrp-formplugin", new Object[0])),
                    new Object[]{e});
        }
    }

    /**
     * Picks stored records that are not released and whose billtype reference has id
     * "pm_purorderbill", keyed as billno, a dash, then lineno. For example, billno "P1" with
     * lineno "2" gives "P1-2". Records without a billtype are skipped, and a later record with the
     * same key replaces an earlier one.
     */
    private Map<String, DynamicObject> getUnReleaseDatas(Map<String, DynamicObject> adjustMap) {
        Map<String, DynamicObject> unReleaseMap = new HashMap();
        for (Map.Entry<String, DynamicObject> entry : adjustMap.entrySet()) {
            DynamicObject adjust = entry.getValue();
            if (!adjust.getBoolean("releasestatus") && adjust.getDynamicObject("billtype") != null &&
                    "pm_purorderbill".equals(adjust.getDynamicObject("billtype").getString("id"))) {
                StringBuilder key = new StringBuilder(adjust.getString("billno"));
                key.append('-').append(adjust.getString("lineno"));
                unReleaseMap.put(key.toString(), adjust);
            }
        }
        return unReleaseMap;
    }
}
