/*
 * Fills the entryentitys grid of the adjust-suggestion form one page at a time. fillDatas records
 * the show-history flag in the page cache and builds the filter through AdjustFilterHelper. It
 * then queries every matching mrp_adjustsuggest row ordered by entryseq, stores the total in
 * count_cache, clamps the page index and copies only that page's slice into the grid. The
 * navigation methods change only the pageindex value, and the grid changes only on a later
 * fillDatas call.
 */
package kd.mmc.mrp.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 调整建议表格 entryentitys 的分页填充。总行数放在页面缓存 count_cache。
 */
public class AdjustEntryGridHelper {

    private static final String ENTRY = "entryentitys";

    private static final String PAGEINDEX = "pageindex";

    private static final String PAGESIZE = "pagesize";

    /**
     * Used when the pagesize field is null or empty.
     */
    private static final int DEFAULT_PAGESIZE = 50;

    /** 表格列，与 mrp_adjustsuggest 同名 */
    private static final String[] GRID_FIELDS = {"id", "entryseq", "plannum", "materiel", "billtype", "billno", "lineno",
            "qty", "adjustsuggest", "origindate", "suggestdate", "adjustdate", "schduler", "adjustcause", "releasestatus",
            "releases", "dealer", "dealdate"};

    private AdjustEntryGridHelper() {
    }

    /**
     * 按过滤条件和当前页码、每页行数重新填充表格
     */
    public static void fillDatas(IFormView view, AbstractFormDataModel model) {
        if (Boolean.TRUE.equals(model.getValue("isshowhistory"))) {
            view.getPageCache().put("isShowHistory", "true");
        } else {
            view.getPageCache().remove("isShowHistory");
        }
        QFilter filter = AdjustFilterHelper.getFilters(view);
        DynamicObjectCollection rows = QueryServiceHelper.query(AdjustSuggestHelper.ENTITY, String.join(",", GRID_FIELDS),
                new QFilter[]{filter}, "entryseq");
        int count = rows.size();
        view.getPageCache().put("count_cache", String.valueOf(count));
        int pageSize = getPageSize(model);
        // Keeps the index between 1 and the page count: with 120 rows and 50 per page there are 3
        // pages, so a stored 5 becomes 3 and a stored 0 becomes 1.
        int pageIndex = Math.min(Math.max(getPageIndex(model), 1), getPageCount(count, pageSize));
        model.beginInit();
        model.setValue(PAGEINDEX, pageIndex);
        // Rows of the previous page are removed first, otherwise each reload would append to them.
        model.deleteEntryData(ENTRY);
        // Page 3 of 120 rows at 50 per page gives from 100 and to 120, so 20 grid rows; with no
        // rows, from and to are both 0 and nothing is created.
        int from = (pageIndex - 1) * pageSize;
        int to = Math.min(rows.size(), from + pageSize);
        if (to > from) {
            // newRows[k] is the grid index of the k-th row of the slice, hence the i - from offset
            // below.
            int[] newRows = model.batchCreateNewEntryRow(ENTRY, to - from);
            for (int i = from; i < to; i++) {
                DynamicObject row = rows.get(i);
                for (String field : GRID_FIELDS) {
                    // Grid columns and entity fields share names, so one name reads the query row
                    // and writes the grid cell.
                    model.setValue(field, row.get(field), newRows[i - from]);
                }
            }
        }
        model.endInit();
        view.updateView(ENTRY);
        view.updateView(PAGEINDEX);
    }

    public static void toPageIndex(IFormView view, AbstractFormDataModel model, Integer pageIndex) {
        fillDatas(view, model);
    }

    /** 改每页行数后回到第一页 */
    public static void toPageSize(IFormView view, AbstractFormDataModel model, int pageSize) {
        // The index is reset before the reload so fillDatas shows the first page.
        model.beginInit();
        model.setValue(PAGEINDEX, 1);
        model.endInit();
        fillDatas(view, model);
    }

    public static void atFirst(IDataModel model) {
        model.setValue(PAGEINDEX, 1);
    }

    public static void toFront(IDataModel model) {
        int pageIndex = getPageIndex(model);
        if (pageIndex > 1) {
            model.setValue(PAGEINDEX, pageIndex - 1);
        }
    }

    public static void toBack(IDataModel model, int totalCount) {
        int pageIndex = getPageIndex(model);
        // No move past the last page, computed from the caller's total and the current page size.
        if (pageIndex < getPageCount(totalCount, getPageSize(model))) {
            model.setValue(PAGEINDEX, pageIndex + 1);
        }
    }

    public static void toLast(IDataModel model, int totalCount) {
        model.setValue(PAGEINDEX, getPageCount(totalCount, getPageSize(model)));
    }

    private static int getPageIndex(IDataModel model) {
        Object value = model.getValue(PAGEINDEX);
        return value == null ? 1 : ((Number) value).intValue();
    }

    private static int getPageSize(IDataModel model) {
        Object value = model.getValue(PAGESIZE);
        // Text that is not an integer makes parseInt throw NumberFormatException.
        return value == null || value.toString().isEmpty() ? DEFAULT_PAGESIZE : Integer.parseInt(value.toString());
    }

    private static int getPageCount(int count, int pageSize) {
        // Ceiling division: 101 rows at 50 per page give (101 + 49) / 50 = 3; 0 rows give 0,
        // raised to 1 so there is always one page.
        return Math.max(1, (count + pageSize - 1) / pageSize);
    }
}
