package kd.mmc.mrp.formplugin.forecast;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.mrp.common.enums.DataType;
import kd.mmc.mrp.common.util.DateUtils;
import kd.mmc.mrp.common.util.ForecastUtils;
import kd.mmc.mrp.formplugin.forecast.excel.ExcelEventParser;
import kd.mmc.mrp.formplugin.forecast.excel.FctSheetContentHandler;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.mpscmm.msplan.business.inventory.InvLevelEntry;

/**
 * <p>Description: 采购预测表-数据类型=发布数量导入</p>
 */
public class PurForecastImportPlugin extends AbstractForecastImportPlugin {

    private static final int BATCH_SIZE = 5000;
    /** 查询数据集时使用的算法标识 */
    private final String algoKey = getClass().getSimpleName();
    private static final Log log = LogFactory.getLog(PurForecastImportPlugin.class);
    private static final BigDecimal MAX_QTY = new BigDecimal("1E+13");

    @Override
    protected void dealData(InputStream excelInputStream, final long userId, final List<String> validateErrors) {
        try {
            ORM orm = ORM.create();
            final StringBuilder sb = new StringBuilder();
            final Date now = new Date();
            final List<Object[]> values = new ArrayList<>();
            //新增数据, 按物料编码保存
            final Map<String, Map<String, Object>> newDataMap = new HashMap<>(16);
            //采购预测单信息: 计划运算号, id, sumdim
            final Object[] purFctData = new Object[3];
            final String lastCalcLog;
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                lastCalcLog = (String) parentView.getModel().getValue("caculatelog");
            } else {
                lastCalcLog = "";
            }
            if (!ForecastUtils.isLastRunLog(lastCalcLog)) {
                validateErrors.add(String.format(ResManager.loadKDString("计划运算号“%s”不是最新的计划运算号，导入失败。", "PurForecastImportPlugin_0", "mmc-mrp-formplugin", new Object[0]), lastCalcLog));
                return;
            }
            final int[] allRow = {0}, successRow = {0};
            final boolean[] isAllError = {false};
            new ExcelEventParser(excelInputStream).setHandler(new FctSheetContentHandler(123, lastCalcLog) {
                private int materialIndex = -1;
                private int caculatelogIndex = -1;
                private int dataTypeIndex = -1;
                private Set<String> dateCols;
                /** 存储[物料编码+数据类型]数据, 防止重复 */
                private final Set<String> validateNumberSet = new HashSet<>();
                /** 存储[物料编码+数据类型]数据, 成功的记录数统计 */
                private final Set<String> successNumberSet = new HashSet<>();

                private Map<String, List<Map<String, Object>>> materialListMap;
                private boolean isInit = false;

                @Override
                public void endRow(int rowNum) {
                    if (rowNum == 0) {
                        initFirstRowInfo();
                        return;
                    }
                    if (cells.isEmpty()) {
                        return;//跳过空行
                    }
                    if (isError) {
                        return;
                    }
                    final String materialNumber = cells.get(materialIndex);
                    final String caculatelog = cells.get(caculatelogIndex);
                    if (!StringUtils.equalsIgnoreCase(lastCalcLog, caculatelog)) {
                        validateErrors.add(String.format(ResManager.loadKDString("第%d行数据计划运算号“%s”不是最新的计划运算号，导入失败。", "PurForecastImportPlugin_1", "mmc-mrp-formplugin", new Object[0]), rowNum + 1, caculatelog));
                        validateNumberSet.add(materialNumber + "\u0001@\u0001" + rowNum);
                        return;
                    }
                    if (!isInit) {
                        initData();
                        isInit = true;
                    }
                    if (materialListMap == null) {
                        return;
                    }
                    if (StringUtils.isBlank(cells.get(dataTypeIndex))) {
                        validateErrors.add(String.format(ResManager.loadKDString("第%d行数据类型为空，导入失败。", "PurForecastImportPlugin_2", "mmc-mrp-formplugin", new Object[0]), rowNum + 1));
                        validateNumberSet.add(materialNumber + "\u0001@\u0001");
                        return;
                    }
                    DataType type = DataType.fromName(cells.get(dataTypeIndex));
                    if (type == null) {
                        validateErrors.add(String.format(ResManager.loadKDString("第%d行数据类型不为系统输出或发布数量，导入失败。", "PurForecastImportPlugin_3", "mmc-mrp-formplugin", new Object[0]), rowNum + 1));
                        validateNumberSet.add(materialNumber + "\u0001@\u0001");
                        return;
                    }
                    String dataType = type.getValue();
                    sb.append(materialNumber).append("\u0001@\u0001").append(dataType);
                    final String numberType = sb.toString();
                    sb.setLength(0);
                    List<Map<String, Object>> list = materialListMap.get(materialNumber);
                    if (list != null) {
                        if ("B".equals(dataType)) {
                            if (!validateNumberSet.add(numberType)) {
                                validateErrors.add(String.format(ResManager.loadKDString("第%d行“发布数量”物料编码“%s”数据重复。", "PurForecastImportPlugin_4", "mmc-mrp-formplugin", new Object[0]), rowNum + 1, materialNumber));
                                return;
                            }
                            boolean isValid = true;
                            final List<Object[]> vs = Lists.newArrayListWithCapacity(list.size());
                            for (Map<String, Object> row : list) {
                                String isSpilted = (String) row.get("issplited");
                                if (!"N".equals(isSpilted)) {
                                    validateErrors.add(String.format(ResManager.loadKDString("导入失败：物料编码“%s”拆分状态不为“未拆分”。", "PurForecastImportPlugin_5", "mmc-mrp-formplugin", new Object[0]), materialNumber));
                                    isValid = false;
                                    break;
                                }
                                String isPublished = (String) row.get("ispublished");
                                if (StringUtils.equals(isPublished, "1")) {
                                    validateErrors.add(String.format(ResManager.loadKDString("物料编码“%s”已发布, 导入失败。", "PurForecastImportPlugin_6", "mmc-mrp-formplugin", new Object[0]), materialNumber));
                                    isValid = false;
                                    break;
                                }
                                dataType = (String) row.get("datatype");
                                String oldRemarks = (String) row.get("remarks");
                                String oldDateQtyInfo = (String) row.get("date_qty_tag");
                                BigDecimal oldTotalQty = (BigDecimal) row.get("totalqty");
                                if ("B".equals(dataType)) {
                                    //更新数据
                                    String remarks = cells.get(remarksIndex);
                                    if (!StringUtils.equals(oldRemarks, remarks)) {
                                        oldRemarks = remarks;
                                    }
                                    Map<String, BigDecimal> dateQtyMap = Maps.newHashMapWithExpectedSize(colNames.size() - qtyStartIndex);
                                    BigDecimal totalQty = BigDecimal.ZERO;
                                    for (int j = qtyStartIndex; j < colNames.size(); j++) {
                                        String colName = colNames.get(j);
                                        final BigDecimal qty;
                                        try {
                                            qty = convertNumberValue(cells.get(j));
                                        } catch (Exception e) {
                                            validateErrors.add(String.format(ResManager.loadKDString("第%1$s行，物料编码“%2$s”，时间列“%3$s”值类型不为数值。", "PurForecastImportPlugin_7", "mmc-mrp-formplugin", new Object[0]), rowNum + 1, materialNumber, colName));
                                            isValid = false;
                                            continue;
                                        }
                                        BigDecimal summary = dateQtyMap.computeIfAbsent(colName, k -> BigDecimal.ZERO);
                                        summary = summary.add(qty);
                                        if (summary.compareTo(MAX_QTY) >= 0) {
                                            validateErrors.add(String.format(ResManager.loadKDString("第%1$s行，物料编码“%2$s”，时间列“%3$s”数量整数位不能超过13。", "PurForecastImportPlugin_8", "mmc-mrp-formplugin", new Object[0]), rowNum + 1, materialNumber, colName));
                                            isValid = false;
                                        } else {
                                            dateQtyMap.put(colName, summary);
                                            totalQty = totalQty.add(qty);
                                        }
                                    }
                                    oldTotalQty = totalQty;
                                    oldDateQtyInfo = SerializationUtils.toJsonString(dateQtyMap);
                                }
                                if (oldTotalQty.compareTo(MAX_QTY) >= 0) {
                                    validateErrors.add(String.format(ResManager.loadKDString("第%1$s行，物料编码“%2$s”，合计数量整数位不能超过13。", "PurForecastImportPlugin_9", "mmc-mrp-formplugin", new Object[0]), rowNum + 1, materialNumber));
                                    isValid = false;
                                    break;
                                }
                                if (!isValid) {
                                    break;
                                }
                                Object[] value = new Object[9];

                                value[0] = oldRemarks;
                                value[1] = oldDateQtyInfo;
                                value[2] = oldTotalQty;
                                value[3] = false;       //fpublished
                                value[4] = 0L;          //fpublisher
                                value[5] = null;        //fpublishtime
                                value[6] = userId;      //fmodifier
                                value[7] = now;         //fmodifytime
                                value[8] = row.get("id");          //FEntryId
                                vs.add(value);
                            }
                            if (isValid) {
                                values.addAll(vs);
                                successNumberSet.add(numberType);
                            }
                        }
                    } else if ("B".equals(dataType)) {
                        if (!validateNumberSet.add(numberType)) {
                            validateErrors.add(String.format(ResManager.loadKDString("第%d行“发布数量”物料编码“%s”数据重复。", "PurForecastImportPlugin_4", "mmc-mrp-formplugin", new Object[0]), rowNum + 1, materialNumber));
                            return;
                        }
                        boolean remove = false;
                        //保存新增数据
                        Map<String, Object> data = newDataMap.computeIfAbsent(materialNumber, k -> Maps.newHashMapWithExpectedSize(3));
                        String remarks = cells.get(remarksIndex);
                        data.put("remarks", remarks);
                        //记录行号
                        data.put("rowNum", rowNum);

                        Map<String, BigDecimal> dateQtyMap = Maps.newHashMapWithExpectedSize(colNames.size() - qtyStartIndex);
                        //记录合计数量，若超出13，则失败
                        BigDecimal totalQty = BigDecimal.ZERO;
                        for (int j = qtyStartIndex; j < colNames.size(); j++) {
                            final String colName = colNames.get(j);
                            final BigDecimal qty;
                            try {
                                qty = convertNumberValue(cells.get(j));
                            } catch (Exception e) {
                                validateErrors.add(String.format(ResManager.loadKDString("第%1$s行，物料编码“%2$s”，时间列“%3$s”值类型不为数值。", "PurForecastImportPlugin_7", "mmc-mrp-formplugin", new Object[0]), rowNum + 1, materialNumber, colName));
                                remove = true;
                                continue;
                            }
                            BigDecimal summary = dateQtyMap.computeIfAbsent(colName, k -> BigDecimal.ZERO);
                            summary = summary.add(qty);
                            if (summary.compareTo(MAX_QTY) >= 0) {
                                validateErrors.add(String.format(ResManager.loadKDString("第%1$s行，物料编码“%2$s”，时间列“%3$s”数量整数位不能超过13。", "PurForecastImportPlugin_8", "mmc-mrp-formplugin", new Object[0]), rowNum + 1, materialNumber, colName));
                                remove = true;
                            } else {
                                dateQtyMap.put(colName, summary);
                                totalQty = totalQty.add(qty);
                            }
                        }
                        if (totalQty.compareTo(MAX_QTY) >= 0) {
                            validateErrors.add(String.format(ResManager.loadKDString("第%1$s行，物料编码“%2$s”，合计数量整数位不能超过13。", "PurForecastImportPlugin_9", "mmc-mrp-formplugin", new Object[0]), rowNum + 1, materialNumber));
                            remove = true;
                        }
                        data.put("totalqty", totalQty);
                        data.put("date_qty_tag", SerializationUtils.toJsonString(dateQtyMap));
                        if (remove) {
                            newDataMap.remove(materialNumber);
                        } else {
                            successNumberSet.add(numberType);
                        }
                    }

                    if ((rowNum & 0b1111111111) == 0) {
                        progress += 2;
                        if (progress >= 100) {
                            progress = 99;
                        }
                        PurForecastImportPlugin.this.setProgress(progress);
                        PurForecastImportPlugin.this.setTip(String.format(ResManager.loadKDString("正在解析%d条", "PurForecastImportPlugin_10", "mmc-mrp-formplugin", new Object[0]), rowNum));
                    }
                }

                @Override
                protected void afterEndRow(int i) {
                    allRow[0] = validateNumberSet.size();
                    successRow[0] = successNumberSet.size();
                    isAllError[0] = isError;
                }

                private void initData() {
                    String calculatelog = cells.get(caculatelogIndex);
                    Map<String, Object> purFctInfo = PurForecastImportPlugin.this.getPurFctInfo(orm, calculatelog);
                    if (purFctInfo == null) {
                        validateErrors.add(String.format(ResManager.loadKDString("计划运算号“%s” 尚未生成采购预测单。", "PurForecastImportPlugin_11", "mmc-mrp-formplugin", new Object[0]), calculatelog));
                        isError = true;
                        return;
                    }
                    dateCols = SerializationUtils.fromJsonString((String) purFctInfo.get("dateinfo_tag"), LinkedHashSet.class);
                    int rowErrors = validateErrors.size();
                    validateDateCol();
                    if (validateErrors.size() > rowErrors) {
                        isError = true;
                        return;
                    }
                    purFctData[0] = calculatelog;
                    purFctData[1] = purFctInfo.get("id");
                    purFctData[2] = purFctInfo.get("sumdim");
                    try (DataSet dataSet = PurForecastImportPlugin.this.getFilterData(orm, calculatelog)) {
                        RowMeta rowMeta = dataSet.getRowMeta();
                        materialListMap = new HashMap<>(16);
                        for (Row row : dataSet) {
                            Map<String, Object> map = Maps.newHashMapWithExpectedSize(7);
                            String materialNumber = row.getString("materialNumber");
                            List<Map<String, Object>> list = materialListMap.computeIfAbsent(materialNumber, k -> Lists.newArrayListWithExpectedSize(2));
                            rowMeta.toMap(row, map);
                            list.add(map);
                        }
                    }
                }

                /**
                 * 验证时间列
                 */
                private void validateDateCol() {
                    for (int i = 0; i < colNames.size(); i++) {
                        String colName = colNames.get(i);
                        if (StringUtils.contains(colName, "/")) {
                            if (qtyStartIndex == -1) {
                                qtyStartIndex = i;
                            }
                            if (!dateCols.remove(colName)) {
                                String dateCol = null;
                                String[] cols = colName.split("-");
                                try {
                                    for (String col : cols) {
                                        Date date = DateUtils.parseDate(col);
                                        if (dateCol == null) {
                                            dateCol = DateUtils.formatDate(date);
                                        } else {
                                            dateCol = String.format("%s-%s", dateCol, DateUtils.formatDate(date));
                                        }
                                    }
                                    if (!dateCols.remove(dateCol)) {
                                        validateErrors.add(String.format(ResManager.loadKDString("存在多余“%s”列。", "PurForecastImportPlugin_12", "mmc-mrp-formplugin", new Object[0]), colName));
                                    } else {
                                        colNames.set(i, dateCol);
                                    }
                                } catch (Exception e) {
                                    validateErrors.add(String.format(ResManager.loadKDString("存在多余“%s”列。", "PurForecastImportPlugin_12", "mmc-mrp-formplugin", new Object[0]), colName));
                                }
                            }
                        }
                    }
                    if (!dateCols.isEmpty()) {
                        for (String dateCol : dateCols) {
                            validateErrors.add(String.format(ResManager.loadKDString("[%s]列不存在。", "PurForecastImportPlugin_13", "mmc-mrp-formplugin", new Object[0]), dateCol));
                        }
                    }
                }

                /**
                 * 初始化第一行信息
                 */
                private void initFirstRowInfo() {
                    if (cells.isEmpty()) {
                        validateErrors.add(ResManager.loadKDString("导入文件中暂无数据，或第一行为空行。", "PurForecastImportPlugin_14", "mmc-mrp-formplugin", new Object[0]));
                        isError = true;
                        return;
                    }
                    colNames = new ArrayList<>(cells);
                    for (int i = 0; i < colNames.size(); i++) {
                        String colName = colNames.get(i);
                        if (ResManager.loadKDString("物料编码", "PurForecastImportPlugin_15", "mmc-mrp-formplugin", new Object[0]).equals(colName)) {
                            materialIndex = i;
                        } else if (ResManager.loadKDString("数据类型", "PurForecastImportPlugin_16", "mmc-mrp-formplugin", new Object[0]).equals(colName)) {
                            dataTypeIndex = i;
                        } else if (ResManager.loadKDString("调整原因", "PurForecastImportPlugin_17", "mmc-mrp-formplugin", new Object[0]).equals(colName)) {
                            remarksIndex = i;
                        } else if (ResManager.loadKDString("计划运算号", "PurForecastImportPlugin_18", "mmc-mrp-formplugin", new Object[0]).equals(colName)) {
                            caculatelogIndex = i;
                        }
                    }
                    if (materialIndex == -1) {
                        validateErrors.add(ResManager.loadKDString("“物料编码”列不存在。", "PurForecastImportPlugin_19", "mmc-mrp-formplugin", new Object[0]));
                    }
                    if (dataTypeIndex == -1) {
                        validateErrors.add(ResManager.loadKDString("“数据类型”列不存在。", "PurForecastImportPlugin_20", "mmc-mrp-formplugin", new Object[0]));
                    }
                    if (caculatelogIndex == -1) {
                        validateErrors.add(ResManager.loadKDString("“计划运算号”列不存在。", "PurForecastImportPlugin_21", "mmc-mrp-formplugin", new Object[0]));
                    }
                    if (remarksIndex == -1) {
                        validateErrors.add(ResManager.loadKDString("“调整原因”列不存在。", "PurForecastImportPlugin_22", "mmc-mrp-formplugin", new Object[0]));
                    }
                    if (!validateErrors.isEmpty()) {
                        isError = true;
                    }
                }
            }).parse();
            if (isAllError[0]) {
                setAllError(isAllError[0]);
                return;
            }
            if (!values.isEmpty()) {
                sb.append("UPDATE t_mrp_pur_fctentry SET ");
                sb.append("fremarks = ?, ");
                sb.append("fdateqty_tag = ?, ");
                sb.append("ftotalqty = ?, ");
                sb.append("fpublished = ?, ");
                sb.append("fpublisher = ?, ");
                sb.append("fpublishtime = ?, ");
                sb.append("fmodifier = ?, ");
                sb.append("fmodifytime = ? ");
                sb.append("WHERE FEntryId = ?");
                final String updateSql = sb.toString();
                sb.setLength(0);

                final int totalCount = values.size();

                setProgress(1);
                setTip(ResManager.loadKDString("正在处理...", "PurForecastImportPlugin_23", "mmc-mrp-formplugin", new Object[0]));
                MainEntityType dt = EntityMetadataCache.getDataEntityType("mrp_pur_fctdata");
                EntryProp entryProp = (EntryProp) dt.getProperty("entryentity");
                DynamicObjectType entryDt = entryProp.getDynamicCollectionItemPropertyType();
                entryDt.getAlias();
                DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
                //分批提交数据库修改
                if (totalCount > BATCH_SIZE) {
                    int times = (totalCount / BATCH_SIZE) + 1;
                    int finishCount = 0;
                    for (int seq = 0; seq < times; seq++) {
                        int startIndex = seq * BATCH_SIZE;
                        int endIndex = Math.min(startIndex + BATCH_SIZE, totalCount);
                        finishCount += endIndex - startIndex;
                        executeBatch(dbRoute, updateSql, values, startIndex, endIndex);
                        setProgress((finishCount * 100) / totalCount);
                        setTip(String.format(ResManager.loadKDString("正在处理%1$d/%2$d条", "PurForecastImportPlugin_24", "mmc-mrp-formplugin", new Object[0]), finishCount, totalCount));
                    }
                } else {
                    DB.executeBatch(dbRoute, updateSql, values);
                }
            }
            if (!newDataMap.isEmpty()) {
                setTip(String.format(ResManager.loadKDString("检测出%d条新增记录, 正在处理...", "PurForecastImportPlugin_25", "mmc-mrp-formplugin", new Object[0]), newDataMap.size()));
                saveNewLine(purFctData, newDataMap, validateErrors, successRow, now, userId);
            }
            setCompleted();
            setRowCache(allRow[0], successRow[0]);
        } catch (Exception e) {
            setExceptionStack(e);
        }
    }

    private void executeBatch(DBRoute dbRoute, String updateSql, List<Object[]> values, int startIndex, int endIndex) {
        DB.executeBatch(dbRoute, updateSql, values.subList(startIndex, endIndex));
    }

    private void saveNewLine(Object[] purFctData, Map<String, Map<String, Object>> newDataMap, List<String> validateErrors, int[] successRow, Date now, long userId) {
        String caculatelog = (String) purFctData[0];
        Object id = purFctData[1];
        ORM orm = ORM.create();

        Map<String, Map<String, Object>> materialMap = Maps.newHashMapWithExpectedSize(newDataMap.size());
        Set<String> mNums = new HashSet<>(newDataMap.keySet());
        QFilter[] filters = new QFilter("number", "in", mNums).toArray();
        Map<Long, String> midToNumber = Maps.newHashMapWithExpectedSize(newDataMap.size());
        try (DataSet dataSet = orm.queryDataSet(algoKey, "bd_material", "id material, number, baseunit unit", filters)) {
            for (Row row : dataSet) {
                String number = row.getString("number");
                Map<String, Object> dataMap = materialMap.computeIfAbsent(number, k -> Maps.newHashMapWithExpectedSize(5));
                dataMap.put("material", row.getLong("material"));
                dataMap.put("unit", row.getLong("unit"));
                midToNumber.put(row.getLong("material"), number);
                mNums.remove(number);
            }
        }
        Long org = ForecastUtils.getPlanOrgByRunLog(caculatelog);
        QFilter useOrg = BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", org);
        filters = new QFilter[2];
        filters[0] = new QFilter("masterid", "in", midToNumber.keySet());
        filters[1] = useOrg;
        try (DataSet dataSet = orm.queryDataSet(algoKey, "mpdm_materialplan", "masterid material, operator, plantags", filters)) {
            for (Row row : dataSet) {
                String number = midToNumber.remove(row.getLong("material"));
                Map<String, Object> dataMap = materialMap.computeIfAbsent(number, k -> Maps.newHashMapWithExpectedSize(5));
                dataMap.put("operator", row.getLong("operator"));
                dataMap.put("plantags", row.getLong("plantags"));
            }
        }
        QFilter[] qFilters = new QFilter[]{new QFilter("type", "=", "A")};
        DynamicObjectCollection invLevelCollection = QueryServiceHelper.query("msplan_invlevel", "id,type", qFilters);
        for (Map.Entry<Long, String> entry : midToNumber.entrySet()) {
            Long mid = entry.getKey();
            String number = entry.getValue();
            for (DynamicObject dynamicObject : invLevelCollection) {
                InvLevel invLevel = new InvLevel(dynamicObject.get("id"), new Date());
                InvLevelEntry invLevelEntry = invLevel.getEntry(org, mid);
                if (invLevelEntry != null && invLevelEntry.getEntry() != null) {
                    Map<String, Object> dataMap = materialMap.computeIfAbsent(number, k -> Maps.newHashMapWithExpectedSize(5));
                    dataMap.put("operator", invLevelEntry.getEntry().getLong("operator_id"));
                    dataMap.put("plantags", invLevelEntry.getEntry().getLong("plantag_id"));
                    break;
                }
            }
        }
        for (String mNum : mNums) {
            Map<String, Object> newData = newDataMap.getOrDefault(mNum, new HashMap<>());
            Integer rowNum = (Integer) newData.getOrDefault("rowNum", 0);
            validateErrors.add(String.format(ResManager.loadKDString("第%1$s行，物料编码“%2$s”不存在，忽略该行。", "PurForecastImportPlugin_26", "mmc-mrp-formplugin", new Object[0]), rowNum + 1, mNum));
            successRow[0]--;
        }
        if (materialMap.isEmpty()) {
            return;
        }
        String selectFields = "mrpplan.orgentryentity.entryinvstrategy.stocksetupentry.stocknumber warehouseId, mrpplan.orgentryentity.entryinvstrategy.stocksetupentry.stockorg org";
        QFilter filter = new QFilter("caculatelog", "=", caculatelog);
        QFilter isWasteStockFilter = new QFilter("mrpplan.orgentryentity.entryinvstrategy.stocksetupentry.wastewarehouse", "=", true);
        Set<Long> warehouseIds = new HashSet<>();
        Set<Long> orgIds = new HashSet<>();
        try (DataSet calcDetailDataSet = orm.queryDataSet(algoKey, "mrp_calcdetail", selectFields, new QFilter[]{filter, isWasteStockFilter})) {
            for (Row row : calcDetailDataSet) {
                warehouseIds.add(row.getLong("warehouseId"));
                orgIds.add(row.getLong("org"));
            }
        }
        QFilter materialFilter = new QFilter("material.number", "in", materialMap.keySet());
        QFilter warehouseFilter = new QFilter("warehouse", "in", warehouseIds);
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        try (DataSet balanceDataSet = orm.queryDataSet(algoKey, "im_inv_realbalance", "material.number number, baseqty", new QFilter[]{materialFilter, warehouseFilter, orgFilter})) {
            for (Row row : balanceDataSet) {
                Map<String, Object> dataMap = materialMap.computeIfAbsent(row.getString("number"), k -> Maps.newHashMapWithExpectedSize(4));
                BigDecimal summary = (BigDecimal) dataMap.computeIfAbsent("wasteqty", k -> BigDecimal.ZERO);
                dataMap.put("wasteqty", summary.add(row.getBigDecimal("baseqty")));
            }
        }
        String insertSql = "insert into t_mrp_pur_fctentry (fmaterialid, funitid, foperator, fremarks, "
            + "fpublished, fpublisher, fpublishtime, fsplited, fmodifier, "
            + "fmodifytime, fwasteqty, ftotalqty, fdateqty_tag, fdatatype, "
            + "fid, fentryid, fseq, fplantag) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        MainEntityType dt = EntityMetadataCache.getDataEntityType("mrp_pur_fctdata");
        EntryProp entryProp = (EntryProp) dt.getProperty("entryentity");
        DynamicObjectType entryDt = entryProp.getDynamicCollectionItemPropertyType();
        entryDt.getAlias();
        DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
        String emptyJson = SerializationUtils.toJsonString(Collections.emptyMap());
        int totalSize = materialMap.size() << 1;
        List<Object[]> values = Lists.newArrayListWithExpectedSize(totalSize);
        long[] entryIds = orm.genLongIds(dt, totalSize);
        int count = 0;
        String querySql = "select count(1) from t_mrp_pur_fctentry where fid = ?";
        int seq = DB.query(dbRoute, querySql, new Object[]{id}, rs -> rs.next() ? rs.getInt(1) : 0);
        BigDecimal zero = BigDecimal.ZERO;
        for (Map.Entry<String, Map<String, Object>> entry : materialMap.entrySet()) {
            String k = entry.getKey();
            Map<String, Object> v = entry.getValue();
            BigDecimal wasteqty = (BigDecimal) v.getOrDefault("wasteqty", BigDecimal.ZERO);
            Map<String, Object> newData = newDataMap.get(k);
            BigDecimal totalQty = (BigDecimal) newData.getOrDefault("totalqty", zero);
            String dateQtyJson = (String) newData.getOrDefault("date_qty_tag", emptyJson);
            for (DataType dataType : DataType.values()) {
                Object[] value = new Object[18];
                value[0] = v.getOrDefault("material", 0L);
                value[1] = v.getOrDefault("unit", 0L);
                value[2] = v.getOrDefault("operator", 0L);
                value[3] = newData.getOrDefault("remarks", "");
                value[4] = false;       //fpublished
                value[5] = 0L;          //fpublisher
                value[6] = null;        //fpublishtime
                value[7] = "N";         //fsplited
                value[8] = userId;      //fmodifier
                value[9] = now;         //fmodifytime
                value[10] = wasteqty;
                value[11] = dataType == DataType.SYSOUTPUT ? zero : totalQty;
                value[12] = dataType == DataType.SYSOUTPUT ? emptyJson : dateQtyJson;
                value[13] = dataType.getValue();
                value[14] = id;
                value[15] = entryIds[count++];
                value[16] = ++seq;
                value[17] = v.getOrDefault("plantags", 0L);
                values.add(value);
            }
        }
        DB.executeBatch(dbRoute, insertSql, values);
    }

    private Map<String, Object> getPurFctInfo(ORM orm, String caclulatelog) {
        QFilter[] filters = new QFilter("caculatelog", "=", caclulatelog).toArray();
        try (DataSet dataSet = orm.queryDataSet(algoKey, "mrp_pur_fctdata", "id, sumdim, dateinfo_tag, is_latest_data", filters, null, 1)) {
            if (dataSet.hasNext()) {
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(5);
                RowMeta rowMeta = dataSet.getRowMeta();
                rowMeta.toMap(dataSet.next(), map);
                return map;
            }
        }
        return null;
    }

    private DataSet getFilterData(ORM orm, String caclulatelog) {
        QFilter[] filters = new QFilter("caculatelog", "=", caclulatelog).toArray();
        String selectFields = "" +
            "entryentity.id id, " +
            "entryentity.material.number materialNumber, " +
            "entryentity.remarks remarks, " +
            "entryentity.date_qty_tag date_qty_tag, " +
            "entryentity.totalqty totalqty, " +
            "entryentity.datatype datatype, " +
            "entryentity.issplited issplited, " +
            "entryentity.ispublished ispublished";
        return orm.queryDataSet(algoKey, "mrp_pur_fctdata", selectFields, filters);
    }

}
