/*
 * Base content handler that rebuilds each sheet row as a dense list of strings, one entry per
 * column, and then hands the row to subclass hooks. startRow resets the column tracker and the row
 * buffer. cell fills skipped columns with empty strings. finishRow pads the row on the right up to
 * maxColNumber and then calls endRow and afterEndRow in that order. The other protected fields and
 * convertNumberValue are there for subclasses to use.
 */
package kd.mmc.mrp.formplugin.forecast.excel;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;

import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFComment;

/**
 * 内容处理
 */
public class FctSheetContentHandler implements FctSheetHandler.SheetContentsHandler{

    protected boolean      isError            = false;

    protected List<String> colNames;

    /**
     * 当前行前一列位置索引
     */
    private int            preColNum          = -1;

    /**
     * The column count that startRow gives for the current row; finishRow pads the row up to this
     * width.
     */
    protected int          maxColNumber;
    protected List<String> cells;
    protected int          qtyStartIndex      = -1;
    protected int          remarksIndex       = -1;
    protected int          progress           = 0;

    protected String       lastCalcLog;

    public FctSheetContentHandler(int expectedSize, String lastCalcLog) {
        // expectedSize only sets the list's starting capacity, and the list still grows past it.
        this.cells = Lists.newArrayListWithExpectedSize(expectedSize);
        this.lastCalcLog = lastCalcLog;
    }

    @Override
    public void startRow(int rowNum, int maxColNumber) {
        this.preColNum = -1;
        this.maxColNumber = maxColNumber;
        // cells holds the current row only, not the whole sheet.
        this.cells.clear();
    }

    @Override
    public void finishRow(int rowNumber) {
        int size = this.cells.size();
        // A row with no cell events is skipped entirely, so endRow and afterEndRow never see an
        // empty row.
        if (size <= 0) {
            return;
        }
        // 数据右补齐
        if (size < this.maxColNumber) {
            // Example: with maxColNumber 5 and 3 cells, two empty strings are added, giving 5
            // entries. A row already at or above maxColNumber is left as it is.
            for (int i = 0; i < this.maxColNumber - size; i++) {
                this.cells.add("");
            }
        }
        endRow(rowNumber); // 行数据初步校验
        afterEndRow(rowNumber); // 行数据校验后
    }

    /**
     * 行处理完后操作(校验前)
     * 
     * @param rowNumber
     */
    protected void endRow(int rowNumber) {
    }

    /**
     * 行处理完后操作(校验后)
     * 
     * @param rowNumber
     */
    protected void afterEndRow(int rowNumber) {
    }

    @Override
    public void cell(String cellReference, String formattedValue, XSSFComment xssfComment) {
        int currColNum = new CellReference(cellReference).getCol();
        // Example: after column B (index 1), a cell in E (index 4) gives 4 - 1 - 1 = 2, so C and D
        // become empty strings. Because preColNum starts at -1, a row whose first cell is in C
        // gets two leading blanks.
        int missColNum = currColNum - this.preColNum - 1; // 前后列相差个数即为当前丢失的列
        for (int i = 0; i < missColNum; i++) {
            this.cells.add("");
        }
        this.preColNum = currColNum;
        this.cells.add(formattedValue);
    }

    @Override
    public void headerFooter(String text, boolean isHeader, String tagName) {
        // do nothing
    }

    /**
     * Blank text maps to zero and negative values are clamped to zero, so "-3" gives 0 and "2.5"
     * stays 2.5. Non-numeric text makes the BigDecimal constructor throw NumberFormatException.
     */
    protected BigDecimal convertNumberValue(String value) {
        if(StringUtils.isBlank(value)){
            return BigDecimal.ZERO;
        }
        BigDecimal qty = new BigDecimal(value);
        return qty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : qty;
    }

}
