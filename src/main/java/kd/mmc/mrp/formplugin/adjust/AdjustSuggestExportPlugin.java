/*
 * Exports the adjust-suggestion rows selected by the parent view's filter to an Excel workbook,
 * and a polling progress bar drives the export and reports on it. The page cache key "percent" is
 * the shared state. It starts at "0". The first poll runs the whole export synchronously and moves
 * it through 15 and 30 to 100, and later polls read it back to show progress or completion. The
 * export builds a cached dataset from the filter, writes a 30-column header in the same order as
 * the fields array, then writes one sheet row per dataset row, turning stored codes into labels.
 * With no rows it writes import tips instead, so the file also serves as an import template.
 */
package kd.mmc.mrp.formplugin.adjust;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.FlexProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.field.format.FlexValueFormatter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.business.helper.AdjustFilterHelper;
import kd.mmc.mrp.business.helper.AdjustSuggestHelper;
import kd.mmc.mrp.common.util.FilePermissionUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * 调整建议导出
 *
 */
public class AdjustSuggestExportPlugin extends AbstractFormPlugin implements ProgresssListener {
    /** 导出各列对应的字段 */
    private static final String[] fields= {
            "entryseq"// 行号
            ,"plannum.number"// 计划运算号
            ,"supplyorg.name"// 业务组织
            ,"materiel.number"// 物料编码
            ,"materialattr"// 物料属性
            ,"materiel.name"// 物料名称
            ,"auxprop"//辅助属性
            ,"billtype.name"// 供应单据实体
            ,"billno"//供应单据编号
            ,"lineno"//供应单据行号
            ,"qty"// 数量
            ,"baseunit.name"// 基本单位
            ,"adjustsuggest"// 调整类型
            ,"origindate"// 原可用日期
            ,"suggestdate"// 建议可用日期
            ,"adjustdate"// 调整可用日期
            ,"schduler.number"// 计划员 编码
            ,"schduler.name"// 计划员 名称
            ,"supplier.name"// 供应商名称
            ,"purchaser.operatorname"// 采购员姓名
            ,"adjustcause"// 调整原因
            ,"adjustdatetype"// 调整日期类型
            ,"adjuststrategy"// 调整策略
            ,"tracknumber.number"// 跟踪号
            ,"configuredcode.number"// 配置号
            ,"dealer.name"//处理人
            ,"dealdate"//处理时间
            ,"creator.name"//创建者
            ,"createtime"//创建时间
            ,"releasestatus"//释放状态
    };

    /**
     * Runs once when the form's data is created. Setting "percent" to "0" before the bar starts is
     * what makes the first onProgress poll run the export.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The control key "exprogressbar" must match the key used in registerListener, so that
        // polls from this bar reach onProgress.
        ProgressBar exportBar = (ProgressBar)getControl("exprogressbar");
        getPageCache().put("percent", "0");
        exportBar.setPercent(0, ResManager.loadKDString("导出中，请勿关闭界面。", "AdjustSuggestExportPlugin_0", "mmc-mrp-formplugin"));
        exportBar.start();
    }
    /**
     * Subscribes this plugin to the bar's progress events, so onProgress is called on every poll
     * once afterCreateNewData has started the bar.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar exportBar = (ProgressBar)getControl("exprogressbar");
        exportBar.addProgressListener(this);
    }
    /**
     * Dispatches on the cached percent. Zero starts the export, a value strictly between 0 and 100
     * is only shown on the bar, and any other value, including a negative one, is shown as
     * finished.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        int percent = Integer.parseInt(getPageCache().get("percent"));
        if(percent == 0) {
            // The bar shows 10 before the export begins, and the export itself then raises it to
            // 15 and 30.
            progressEvent.setProgress(10);
            // exportData blocks until the file is written and opened, so this poll returns only
            // after the whole export, and the next poll normally finds "100".
            exportData(progressEvent);
        }else if(percent > 0 && percent < 100) {
            progressEvent.setProgress(percent);
        }else{
            // Pins the stored value at "100", so every later poll lands in this branch again and
            // keeps showing the completed text.
            getPageCache().put("percent", "100");
            progressEvent.setText(ResManager.loadKDString("导出完成", "AdjustSuggestExportPlugin_1", "mmc-mrp-formplugin"));
            progressEvent.setProgress(100);
        }
    }

    /**
     * Wraps a header note. The note box spans columns col1 to col2 and rows row1 to row2.
     */
    private Comment getCellComment(SXSSFDrawing drawing,
                                   XSSFRichTextString xssfRichTextString,
                                   short col1,int row1,
                                   short col2,int row2) {
        // All four anchor offsets are zero, so the note box sits on whole cell boundaries given
        // only by the column and row indexes.
        Comment comment = drawing.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, col1, row1, col2, row2));
        comment.setString(xssfRichTextString);
        return comment;
    }

    /**
     * 导出数据
     */
    private void exportData(ProgressEvent progressEvent) {
        // Writes 15 both to the page cache and to the event. The cached value is the one that
        // later polls read back.
        getPageCache().put("percent","15");
        progressEvent.setProgress(15);
        String cacheId;
        QFilter filter =  null;
        // When the form is opened with a "model" custom parameter, the filter 1 != 1 matches no
        // rows. The dataset is then empty and the workbook gets only headers and import tips,
        // which gives a blank import template.
        if (getView().getFormShowParameter().getCustomParam("model")!=null) {
            filter = new QFilter("1", "!=", 1);
        } else {
            // Otherwise the filters are taken from the parent view, so the file holds the rows
            // that view currently selects.
            filter = AdjustFilterHelper.getFilters(getView().getParentView());
        }
        // An id left by an earlier export on this page is closed before a new dataset is built,
        // which releases the older cached dataset instead of leaving one open per repeated export.
        cacheId = getView().getPageCache().get("dataset_cache");
        if (StringUtils.isNotEmpty(cacheId)) {
            AdjustSuggestHelper.colseDataSetCache(cacheId);
        }
        //按过滤条件构建导出数据集缓存，获取CacheId
        cacheId = AdjustSuggestHelper.bulidExportDataSetCache(filter);
        // Stores the new id so that the next export on this page can close it.
        getView().getPageCache().put("dataset_cache", cacheId);
        CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
        // The row count is read first because it is the upper bound passed to getList.
        int entryCount = cacheDataSet.getRowCount();
        // Loads every row into memory in one list, from index 0 to the full count. An empty
        // dataset leads to the tip branch further down.
        List<Row> pageRows = cacheDataSet.getList(0, entryCount);
        getPageCache().put("percent","30");
        progressEvent.setProgress(30);
        // SXSSF is POI's streaming writer: it keeps only a window of recent rows in memory and
        // flushes older rows to temporary storage. This is why the workbook is closed in the
        // finally block whether the write succeeds or not.
        SXSSFWorkbook  workbook= new SXSSFWorkbook();
        try {
            //工作表
            SXSSFSheet sheet = workbook.createSheet();
            // Row 0 is reserved for the header, so the data rows start at index 1.
            SXSSFRow firstrow = sheet.createRow(0);
            // A single drawing patriarch per sheet holds all the header notes created below.
            SXSSFDrawing drawing = sheet.createDrawingPatriarch();
            // The yellow solid fill marks the header cells that carry an import note: line number,
            // plan number, supply bill entity, bill number, bill line number, adjust date, planner
            // and adjust reason.
            CellStyle style = workbook.createCellStyle();
            style.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            // A second style with no properties set. It is applied only to the adjust-date data
            // cells.
            CellStyle columnStyle = workbook.createCellStyle();
            // columnSeq advances once per header cell. The header texts must therefore stay in the
            // same order as the fields array, which drives the data columns.
            int columnSeq = 0;
            Cell cell0 = firstrow.createCell(columnSeq++);
            cell0.setCellValue(ResManager.loadKDString("行号", "AdjustSuggestExportPlugin_2", "mmc-mrp-formplugin"));
            cell0.setCellStyle(style);
            // The "\r\n" argument fills the %s placeholder, so the two import rules on this note
            // (empty line number for insert, non-empty for update) appear on separate lines.
            Comment lineNoComment = getCellComment(drawing, new XSSFRichTextString(String.format(ResManager.loadKDString("行号为空，导入新增；%s行号不为空，导入修改。", "AdjustSuggestExportPlugin_3", "mmc-mrp-formplugin"),"\r\n")), (short) 0, 0, (short) 3, 4);
            cell0.setCellComment(lineNoComment);
            // Each note is built from a col1 and row 0, with a fixed col2 of 3 and row2 of 4, and
            // is then attached to its header cell with setCellComment.
            Comment planNumComment = getCellComment(drawing, new XSSFRichTextString(ResManager.loadKDString("导入新增必填项", "AdjustSuggestExportPlugin_4", "mmc-mrp-formplugin")), (short) 1, 0, (short) 3, 4);
            Cell cell1 = firstrow.createCell(columnSeq++);
            cell1.setCellValue(ResManager.loadKDString("计划运算号", "AdjustSuggestExportPlugin_5", "mmc-mrp-formplugin"));
            cell1.setCellStyle(style);
            cell1.setCellComment(planNumComment);
            // Header cells without a note get no style, so only the import-relevant columns are
            // highlighted.
            firstrow.createCell(columnSeq++).setCellValue(ResManager.loadKDString("业务组织", "AdjustSuggestExportPlugin_6", "mmc-mrp-formplugin"));
            firstrow.createCell(columnSeq++).setCellValue(ResManager.loadKDString("物料编码", "AdjustSuggestExportPlugin_7", "mmc-mrp-formplugin"));
            firstrow.createCell(columnSeq++).setCellValue(ResManager.loadKDString("物料属性", "AdjustSuggestExportPlugin_8", "mmc-mrp-formplugin"));
            firstrow.createCell(columnSeq++).setCellValue(ResManager.loadKDString("物料名称", "AdjustSuggestExportPlugin_9", "mmc-mrp-formplugin"));

            firstrow.createCell(columnSeq++).setCellValue(ResManager.loadKDString("辅助属性", "AdjustSuggestExportPlugin_53",
                    "mmc-mrp-formplugin"));
            Comment billTypeComment = getCellComment(drawing, new XSSFRichTextString(ResManager.loadKDString("导入新增必填项", "AdjustSuggestExportPlugin_4", "mmc-mrp-formplugin")), (short) 6, 0, (short) 3, 4);
            Cell cell2 =  firstrow.createCell(columnSeq++);
            cell2.setCellValue(ResManager.loadKDString("供应单据实体", "AdjustSuggestExportPlugin_10", "mmc-mrp-formplugin"));
            cell2.setCellStyle(style);
            cell2.setCellComment(billTypeComment);
            Comment billNoComment = getCellComment(drawing, new XSSFRichTextString(ResManager.loadKDString("导入新增必填项", "AdjustSuggestExportPlugin_4", "mmc-mrp-formplugin")), (short) 7, 0, (short) 3, 4);
            Cell cell3 = firstrow.createCell(columnSeq++);
            cell3.setCellValue(ResManager.loadKDString("单据编号", "AdjustSuggestExportPlugin_11", "mmc-mrp-formplugin"));
            cell3.setCellStyle(style);
            cell3.setCellComment(billNoComment);
            Comment billLineNoComment = getCellComment(drawing, new XSSFRichTextString(ResManager.loadKDString("导入新增必填项", "AdjustSuggestExportPlugin_4", "mmc-mrp-formplugin")), (short) 8, 0, (short) 3, 4);
            Cell cell4 = firstrow.createCell(columnSeq++);
            cell4.setCellValue(ResManager.loadKDString("单据行号", "AdjustSuggestExportPlugin_12", "mmc-mrp-formplugin"));
            cell4.setCellStyle(style);
            cell4.setCellComment(billLineNoComment);
            firstrow.createCell(columnSeq++).setCellValue(ResManager.loadKDString("数量", "AdjustSuggestExportPlugin_13", "mmc-mrp-formplugin"));
            firstrow.createCell(columnSeq++).setCellValue(ResManager.loadKDString("基本单位", "AdjustSuggestExportPlugin_14", "mmc-mrp-formplugin"));
            firstrow.createCell(columnSeq++).setCellValue(ResManager.loadKDString("调整类型", "AdjustSuggestExportPlugin_15", "mmc-mrp-formplugin"));
            firstrow.createCell(columnSeq++).setCellValue(ResManager.loadKDString("原可用日期", "AdjustSuggestExportPlugin_16", "mmc-mrp-formplugin"));
            firstrow.createCell(columnSeq++).setCellValue(ResManager.loadKDString("建议可用日期", "AdjustSuggestExportPlugin_17", "mmc-mrp-formplugin"));
            // Both notes are created before their cells, and each is attached right after its
            // cell's text and style are set.
            Comment adjustDateComment = getCellComment(drawing, new XSSFRichTextString(ResManager.loadKDString("导入新增或修改字段，可为空", "AdjustSuggestExportPlugin_18", "mmc-mrp-formplugin")), (short) 14, 0, (short) 3, 4);
            Comment operatorComment = getCellComment(drawing, new XSSFRichTextString(ResManager.loadKDString("导入新增或修改字段，可为空；按工号导入", "AdjustSuggestExportPlugin_19", "mmc-mrp-formplugin")), (short) 15, 0, (short) 3, 4);
            Cell cell13 = firstrow.createCell(columnSeq++);
            cell13.setCellStyle(style);
            cell13.setCellValue(ResManager.loadKDString("调整可用日期", "AdjustSuggestExportPlugin_20", "mmc-mrp-formplugin"));
            // 设置批注
            cell13.setCellComment(adjustDateComment);
            Cell cell14 = firstrow.createCell(columnSeq++);
            cell14.setCellStyle(style);
            cell14.setCellValue(ResManager.loadKDString("计划员", "AdjustSuggestExportPlugin_21", "mmc-mrp-formplugin"));
            cell14.setCellComment(operatorComment);
            firstrow.createCell(columnSeq++).setCellValue(ResManager.loadKDString("计划员姓名", "AdjustSuggestExportPlugin_22", "mmc-mrp-formplugin"));
            firstrow.createCell(columnSeq++).setCellValue(ResManager.loadKDString("供应商", "AdjustSuggestExportPlugin_23", "mmc-mrp-formplugin"));
            firstrow.createCell(columnSeq++).setCellValue(ResManager.loadKDString("采购员", "AdjustSuggestExportPlugin_24", "mmc-mrp-formplugin"));
            Comment adjustReasonComment = getCellComment(drawing, new XSSFRichTextString(ResManager.loadKDString("导入新增或修改字段，可为空", "AdjustSuggestExportPlugin_18", "mmc-mrp-formplugin")) , (short) 19, 0, (short) 3, 4);
            Cell cell17 = firstrow.createCell(columnSeq++);
            cell17.setCellValue(ResManager.loadKDString("调整原因", "AdjustSuggestExportPlugin_25", "mmc-mrp-formplugin"));
            cell17.setCellStyle(style);
            cell17.setCellComment(adjustReasonComment);
            firstrow.createCell(columnSeq++).setCellValue(ResManager.loadKDString("调整日期类型", "AdjustSuggestExportPlugin_26", "mmc-mrp-formplugin"));
            firstrow.createCell(columnSeq++).setCellValue(ResManager.loadKDString("调整策略", "AdjustSuggestExportPlugin_27", "mmc-mrp-formplugin"));
            firstrow.createCell(columnSeq++).setCellValue(ResManager.loadKDString("跟踪号", "AdjustSuggestExportPlugin_28", "mmc-mrp-formplugin"));
            firstrow.createCell(columnSeq++).setCellValue(ResManager.loadKDString("配置号", "AdjustSuggestExportPlugin_29", "mmc-mrp-formplugin"));
            firstrow.createCell(columnSeq++).setCellValue(ResManager.loadKDString("处理人", "AdjustSuggestExportPlugin_30", "mmc-mrp-formplugin"));
            firstrow.createCell(columnSeq++).setCellValue(ResManager.loadKDString("处理时间", "AdjustSuggestExportPlugin_31", "mmc-mrp-formplugin"));
            firstrow.createCell(columnSeq++).setCellValue(ResManager.loadKDString("创建人", "AdjustSuggestExportPlugin_32", "mmc-mrp-formplugin"));
            firstrow.createCell(columnSeq++).setCellValue(ResManager.loadKDString("创建时间", "AdjustSuggestExportPlugin_33", "mmc-mrp-formplugin"));
            // The last header cell is the 30th, matching the "releasestatus" entry at the end of
            // fields.
            firstrow.createCell(columnSeq++).setCellValue(ResManager.loadKDString("释放状态", "AdjustSuggestExportPlugin_34", "mmc-mrp-formplugin"));

            // A null or empty list leads to the tip branch, so the sheet always holds either data
            // rows or tips below the header.
            if(pageRows != null && !pageRows.isEmpty()) {
                int i =1 ;
                for (Row model  : pageRows) {
                    SXSSFRow row = sheet.createRow(i++);
                    // currentIndex restarts at 0 for each row, and every case below creates
                    // exactly one cell in each of its branches. Column n of a data row therefore
                    // lines up with header column n.
                    int currentIndex = 0;
                    // A field missing from the switch would create no cell and shift every later
                    // column one place left. Any new entry in fields needs both a case here and a
                    // header cell above.
                    for(String field : fields) {
                        switch(field) {
                            case "entryseq":
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getFieldString(model, field));
                                break;
                            case "plannum.number":
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getFieldString(model, field));
                                break;
                            case "supplyorg.name":
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getFieldString(model, field));
                                break;
                            case "materiel.number":
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getFieldString(model, field));
                                break;
                            case "materialattr":
                                // The stored material attribute code is replaced by its label
                                // through getMaterialAttrName, and unknown codes pass through
                                // unchanged.
                                String materialAttr = getMaterialAttrName(AdjustSuggestHelper.getFieldString(model, field));
                                row.createCell(currentIndex++).setCellValue(materialAttr);
                                break;
                            case "materiel.name":
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getFieldString(model, field));
                                break;
                            case "auxprop":
                                //用于格式化辅助属性显示值的调整建议对象
                                DynamicObject mrp_adjustsuggest = BusinessDataServiceHelper.newDynamicObject("mrp_adjustsuggest");
                                //获取辅助属性字段值
                                long auxproperty = 0L;
                                //1先判断是否为null,不为null再获取整数id,不然会报null错
                                if (model.get("auxprop")!=null){
                                    auxproperty = model.getLong("auxprop");
                                }
                                //2 然后判断auxproperty的值不等于0
                                if (auxproperty != 0L) {//判断是否赋值了辅助属性，赋值了才需要做转换显示动作
                                    // The row's material id and auxiliary property id are both set
                                    // on a new adjust-suggestion object, because
                                    // getDisplayValueForReport loads references from those two ids
                                    // before formatting. A new object per row keeps reference data
                                    // from one row out of the next.
                                    String value = getDisplayValueForReport(mrp_adjustsuggest, "materiel", "auxprop", model.getLong("materiel"), auxproperty);
                                    row.createCell(currentIndex++).setCellValue(value);

                                } else {
                                    //否则写入空值
                                    row.createCell(currentIndex++).setCellValue("");
                                }
                                break;
                            case "billtype.name":
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getFieldString(model, field));
                                break;
                            case "billno":
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getFieldString(model, field));
                                break;
                            case "lineno":
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getFieldString(model, field));
                                break;
                            case "qty":
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getFieldString(model, field));
                                break;
                            case "baseunit.name":
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getFieldString(model, field));
                                break;
                            case "adjustsuggest":
                                // Codes 0, 1 and 2 map to cancel, delay and advance. Any other code
                                // is written as stored, and a null as an empty cell.
                                if (model.getString("adjustsuggest") != null) {
                                    String adjustSuggest = model.getString("adjustsuggest");
                                    if ("0".equals(adjustSuggest)) {
                                        row.createCell(currentIndex++).setCellValue(ResManager.loadKDString("建议取消", "AdjustSuggestExportPlugin_35", "mmc-mrp-formplugin"));
                                    } else if ("1".equals(adjustSuggest)) {
                                        row.createCell(currentIndex++).setCellValue(ResManager.loadKDString("建议延后", "AdjustSuggestExportPlugin_36", "mmc-mrp-formplugin"));
                                    } else if ("2".equals(adjustSuggest)) {
                                        row.createCell(currentIndex++).setCellValue(ResManager.loadKDString("建议提前", "AdjustSuggestExportPlugin_37", "mmc-mrp-formplugin"));
                                    } else {
                                        row.createCell(currentIndex++).setCellValue(adjustSuggest);
                                    }
                                } else {
                                    row.createCell(currentIndex++).setCellValue("");
                                }
                                break;
                            case "origindate":
                                // Dates are written as text. Origin, suggested and adjust dates
                                // use the short format, deal and create times the long format, so
                                // these cells hold strings rather than Excel date values.
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getShortDateStr(model.getDate("origindate")));
                                break;
                            case "suggestdate":
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getShortDateStr(model.getDate("suggestdate")));
                                break;
                            case "adjustdate":
                                Cell cell = row.createCell(currentIndex++);
                                // The plain column style is set on the cell before the value is
                                // written.
                                cell.setCellStyle(columnStyle);
                                cell.setCellValue(AdjustSuggestHelper.getShortDateStr(model.getDate("adjustdate")));
                                break;
                            case "schduler.number":
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getFieldString(model, field));
                                break;
                            case "schduler.name":
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getFieldString(model, field));
                                break;
                            case "supplier.name":
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getFieldString(model, field));
                                break;
                            case "purchaser.operatorname":
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getFieldString(model, field));
                                break;
                            case "adjustcause":
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getFieldString(model, field));
                                break;
                            case "adjustdatetype":
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getFieldString(model, field));
                                break;
                            case "adjuststrategy":
                                // 调整策略
                                String strategy = AdjustSuggestHelper.getFieldString(model, field);
                                // Strategy codes C, A and B map to no adjustment, whole-bill
                                // adjustment and partial adjustment. Any other value is written as
                                // stored (empty when missing).
                                if("C".equals(strategy)) {
                                    row.createCell(currentIndex++).setCellValue(ResManager.loadKDString("不调整", "AdjustSuggestExportPlugin_38", "mmc-mrp-formplugin"));
                                } else if("A".equals(strategy)) {
                                    row.createCell(currentIndex++).setCellValue(ResManager.loadKDString("整单调整", "AdjustSuggestExportPlugin_39", "mmc-mrp-formplugin"));
                                } else if("B".equals(strategy)) {
                                    row.createCell(currentIndex++).setCellValue(ResManager.loadKDString("部分调整", "AdjustSuggestExportPlugin_40", "mmc-mrp-formplugin"));
                                } else {
                                    row.createCell(currentIndex++).setCellValue(strategy);
                                }
                                break;
                            case "tracknumber.number":
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getFieldString(model, field));
                                break;
                            case "configuredcode.number":
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getFieldString(model, field));
                                break;
                            case "dealer.name":
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getFieldString(model, field));
                                break;
                            case "dealdate":
                                // The deal time and the create time use the long date string,
                                // unlike the three availability dates.
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getLongDateStr(model.getDate("dealdate")));
                                break;
                            case "creator.name":
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getFieldString(model, field));
                                break;
                            case "createtime":
                                row.createCell(currentIndex++).setCellValue(AdjustSuggestHelper.getLongDateStr(model.getDate("createtime")));
                                break;
                            case "releasestatus":
                                // 释放状态
                                Boolean release = model.getBoolean("releasestatus");
                                // A true status writes the released label and a false status
                                // writes the unreleased label.
                                if(release) {
                                    row.createCell(currentIndex++).setCellValue(ResManager.loadKDString("已释放", "AdjustSuggestExportPlugin_41", "mmc-mrp-formplugin"));
                                } else {
                                    row.createCell(currentIndex++).setCellValue(ResManager.loadKDString("未释放", "AdjustSuggestExportPlugin_42", "mmc-mrp-formplugin"));
                                }
                                break;
                        }
                    }
                }

            } else {// 没有数据时，在表中写入导入提示
                // The tips go in column 0 of rows 8, 9 and 10, below row 4 where the header notes'
                // anchors end.
                SXSSFRow row1 = sheet.createRow(8);

                //2、创建字体
                Font font = workbook.createFont();
                font.setColor(IndexedColors.RED.getIndex());
                //3、创建样式
                CellStyle newStyle = workbook.createCellStyle();
                newStyle.setFont(font);
                //4、创建单元格并应用样式
                Cell tipCell = row1.createCell(0);
                tipCell.setCellStyle(newStyle);
                tipCell.setCellValue(ResManager.loadKDString("提示：", "AdjustSuggestExportPlugin_43", "mmc-mrp-formplugin"));

                SXSSFRow row2 = sheet.createRow(9);
                Cell detailCell = row2.createCell(0);
                detailCell.setCellStyle(newStyle);
                // The first tip covers inserts and the second covers updates, repeating the rules
                // from the header notes in one place.
                detailCell.setCellValue(ResManager.loadKDString("行号为空，导入新增：计划运算号、供应单据实体、单据编号、单据行号为 必填项，调整可用日期、调整原因、计划员必须导入字段，可以为空。", "AdjustSuggestExportPlugin_44", "mmc-mrp-formplugin"));

                SXSSFRow row3 = sheet.createRow(10);
                Cell detailCell2 = row3.createCell(0);
                detailCell2.setCellStyle(newStyle);
                detailCell2.setCellValue(ResManager.loadKDString("行号不为空，导入修改：调整可用日期、调整原因、计划员必须导入字段，可以为空。", "AdjustSuggestExportPlugin_45", "mmc-mrp-formplugin"));
            }

            //输出文件流
            ByteArrayOutputStream outStream = null;
            ByteArrayInputStream inStream = null;
            try {
                // The whole workbook is written into memory, then copied into an input stream that
                // the temp-file cache can read.
                outStream = new ByteArrayOutputStream();
                workbook.write(outStream);
                //创建输入流,导出Excel
                inStream = new ByteArrayInputStream(outStream.toByteArray());
                //在临时文件缓存中，保存导出的文件,获取下载Url
                TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                //临时文件超时时间
                int timeout = 7200;
                //取到Url地址
                String tempUrl = cache.saveAsUrl(ResManager.loadKDString("调整建议导出.xlsx", "AdjustSuggestExportPlugin_46", "mmc-mrp-formplugin"), inStream, timeout);
                // 添加文件权限及范围
                FilePermissionUtil.addFilePermission(tempUrl, getView().getFormShowParameter().getServiceAppId(),
                        "mrp_adjust_view", "4730fc9f000004ae");

                // Opening the URL hands the saved file to the browser for download.
                getView().openUrl(tempUrl);
                outStream.close();
                inStream.close();
                // "100" is stored only after the URL has opened, so the next poll shows
                // completion.
                getPageCache().put("percent", "100");

            } catch (IOException e) {
                // The stored value moves to 100 before the exception is thrown, so later polls
                // stop showing a mid value. The IOException is passed in as the exception's cause.
                getPageCache().put("percent", "100");
                throw new KDBizException(new ErrorCode("", ResManager.loadKDString("导出失败", "AdjustSuggestExportPlugin_47", "mmc-mrp-formplugin")),e);
            }
        } finally {
            // Closing runs on both the success path and the failure path. A close error is shown
            // as a message instead of being thrown, and the stored value still moves to 100.
            try {
                workbook.close();
            } catch (IOException e) {
                getPageCache().put("percent", "100");
                getView().showMessage(ResManager.loadKDString("导出失败", "AdjustSuggestExportPlugin_47", "mmc-mrp-formplugin"),e.getMessage(),MessageTypes.Default);
            }
        }
    }

    /**
     * Maps a material attribute code to its display label with a string switch. For example,
     * "10040" gives the purchased-part label, while a code that is not listed, such as "10010", is
     * returned unchanged.
     */
    public String getMaterialAttrName (String materialAttr) {
        String attr = "";
        switch (materialAttr) {
            case "10030":
                attr = ResManager.loadKDString("自制件", "AdjustSuggestExportPlugin_48", "mmc-mrp-formplugin");
                break;
            case "10040":
                attr = ResManager.loadKDString("外购件", "AdjustSuggestExportPlugin_49", "mmc-mrp-formplugin");
                break;
            case "10050":
                attr = ResManager.loadKDString("外协件", "AdjustSuggestExportPlugin_50", "mmc-mrp-formplugin");
                break;
            case "10020":
                attr = ResManager.loadKDString("虚拟件", "AdjustSuggestExportPlugin_51", "mmc-mrp-formplugin");
                break;
            case "10060":
                attr = ResManager.loadKDString("内协件", "AdjustSuggestExportPlugin_52", "mmc-mrp-formplugin");
                break;
            default:
                attr = materialAttr;
                break;
        }
        return attr;
    }

    /**
     * Builds a display string for a flex (auxiliary) property. It sets materialSign + "_id" and
     * auxpropertySign + "_id" (here "materiel_id" and "auxprop_id"), loads the referenced objects
     * in place with loadRefence, then asks FlexValueFormatter for the report value through the
     * flex property's base property key. The property named by auxpropertySign must exist on the
     * object's type and be a FlexProp, and the passed object is modified in place.
     */
    public String getDisplayValueForReport(DynamicObject data, String materialSign, String auxpropertySign, Long materialId, Long auxpropertyId) {
        String value = "";
        DataEntityPropertyCollection properties = data.getDataEntityType().getProperties();
        FlexProp flexProp = (FlexProp)properties.get(auxpropertySign);
        data.set(materialSign+"_id", materialId);
        data.set(auxpropertySign+"_id", auxpropertyId);
        BusinessDataReader.loadRefence(new DynamicObject[]{data}, data.getDataEntityType());
        FlexValueFormatter flexValueFormat = new FlexValueFormatter();
        Object  srcValue = flexValueFormat.getDisplayValueForReport(data, flexProp, flexProp.getBasePropertyKey());
        // A list result is joined with semicolons, so ["A", "B"] becomes "A;B". Any other result
        // is turned into text with toString.
        if(srcValue instanceof ArrayList){
            value = String.join(";", (ArrayList<String>)srcValue);
        }
        else
            value = srcValue.toString();
        return value;

    }
}
