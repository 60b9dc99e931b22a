/*
 * Worksheet SAX events drive a small state machine. startElement records the sheet dimension,
 * opens rows and starts cells; characters buffers text only while a v or is element is open;
 * endElement emits the finished cell and closes the row. The per-cell state (type, number format,
 * reference, buffered text) is reset when each c element starts and read when it ends, so it
 * relies on elements arriving in document order. widestRow only grows after a row ends, so it
 * widens the rows that follow it.
 */
package kd.mmc.mrp.formplugin.forecast.excel;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler of one worksheet XML: hands each row and the formatted text of each non-empty cell to a
 * {@link SheetContentsHandler}. A row starts with the number of columns the sheet is known to span (its
 * dimension, the row's spans, the widest row read so far), so that the content handler can pad rows whose
 * trailing cells are empty.
 */
public class FctSheetHandler extends DefaultHandler {

    /**
     * Receives the rows (numbered from 0) and cells of a sheet.
     */
    public interface SheetContentsHandler {

        void startRow(int rowNum, int maxColNumber);

        void finishRow(int rowNum);

        /**
         * This handler passes null as the comment of every cell.
         */
        void cell(String cellReference, String formattedValue, XSSFComment comment);

        void headerFooter(String text, boolean isHeader, String tagName);
    }

    private enum ValueType { BOOLEAN, ERROR, TEXT, SST_STRING, NUMBER }

    private final StylesTable styles;
    private final ReadOnlySharedStringsTable strings;
    private final SheetContentsHandler output;
    private final DataFormatter formatter = new DataFormatter();

    private final StringBuilder value = new StringBuilder();
    /**
     * valueOpen is true only between the start and end of a v or is element. It gates characters
     * so that text outside the value is not buffered.
     */
    private boolean valueOpen;
    /**
     * hasValue is reset at each cell start, so a c element with no v or is child produces no cell
     * callback.
     */
    private boolean hasValue;

    private ValueType valueType;
    /**
     * formatIndex can keep an earlier cell's value, but it is only read when formatString is
     * non-null, and formatString is reset for every cell.
     */
    private short formatIndex;
    private String formatString;
    private String cellRef;

    /**
     * Starting at -1 makes a first row without an r attribute number 0.
     */
    private int rowNum = -1;
    private int nextCol;
    private int dimensionCols;
    private int widestRow;

    /** formulasNotResults is ignored: a formula cell gives its cached result. Headers and footers are skipped. */
    public FctSheetHandler(StylesTable styles, ReadOnlySharedStringsTable strings, SheetContentsHandler output,
            boolean formulasNotResults) {
        // formulasNotResults is not stored, so it has no effect on the output.
        this.styles = styles;
        this.strings = strings;
        this.output = output;
    }

    /**
     * A parser that is not namespace-aware gives an empty localName, so the prefix is stripped
     * from qName instead: "x:row" gives "row".
     */
    private static String name(String localName, String qName) {
        if (localName != null && !localName.isEmpty()) {
            return localName;
        }
        int colon = qName.indexOf(':');
        return colon < 0 ? qName : qName.substring(colon + 1);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = name(localName, qName);
        switch (name) {
            case "dimension":
                String ref = attributes.getValue("ref");
                if (ref != null) {
                    // For a ref of "A1:D20", last is "D20", column index 3, so dimensionCols is 4.
                    // A ref without a colon, such as "A1", is used whole and gives 1.
                    String last = ref.substring(ref.indexOf(':') + 1);
                    dimensionCols = new CellReference(last).getCol() + 1;
                }
                break;
            case "row":
                String r = attributes.getValue("r");
                // The r attribute is 1-based and rowNum is 0-based: "5" gives 4. A row without r
                // follows the previous row.
                rowNum = r == null ? rowNum + 1 : Integer.parseInt(r) - 1;
                nextCol = 0;
                int cols = Math.max(dimensionCols, widestRow);
                String spans = attributes.getValue("spans");
                if (spans != null) {
                    // For spans of "1:7" the end 7 is taken. With dimensionCols 4 and widestRow 5,
                    // cols becomes 7.
                    cols = Math.max(cols, Integer.parseInt(spans.substring(spans.indexOf(':') + 1)));
                }
                output.startRow(rowNum, cols);
                break;
            case "c":
                startCell(attributes);
                break;
            case "v":
            case "is":
                valueOpen = true;
                hasValue = true;
                break;
        }
    }

    private void startCell(Attributes attributes) {
        // The buffer is cleared here, not at the v start, so text from an earlier cell never leaks
        // into this one.
        value.setLength(0);
        hasValue = false;
        cellRef = attributes.getValue("r");
        if (cellRef == null) {
            // A cell without r takes the column after the previous cell of the row.
            // formatAsString(false) gives a plain reference such as "C3".
            cellRef = new CellReference(rowNum, nextCol).formatAsString(false);
        }
        // From "C3", column index 2 makes nextCol 3. That value feeds both the next implicit
        // reference and widestRow.
        nextCol = new CellReference(cellRef).getCol() + 1;
        formatString = null;
        String type = attributes.getValue("t");
        if ("b".equals(type)) {
            valueType = ValueType.BOOLEAN;
        } else if ("e".equals(type)) {
            valueType = ValueType.ERROR;
        } else if ("s".equals(type)) {
            valueType = ValueType.SST_STRING;
        } else if ("inlineStr".equals(type) || "str".equals(type)) {
            valueType = ValueType.TEXT;
        } else {
            // Any other type, or none at all, is read as a number.
            valueType = ValueType.NUMBER;
            String style = attributes.getValue("s");
            // The cell's s attribute indexes the styles table. Without it, style 0 is used when
            // the table has any styles.
            XSSFCellStyle cellStyle = style != null ? styles.getStyleAt(Integer.parseInt(style))
                    : styles.getNumCellStyles() > 0 ? styles.getStyleAt(0) : null;
            if (cellStyle != null) {
                formatIndex = cellStyle.getDataFormat();
                formatString = cellStyle.getDataFormatString();
                if (formatString == null) {
                    // With no format string on the style, the built-in format of the same index is
                    // used.
                    formatString = BuiltinFormats.getBuiltinFormat(formatIndex);
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (valueOpen) {
            // A value can arrive in several characters calls, so the chunks are appended.
            value.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = name(localName, qName);
        switch (name) {
            case "v":
            case "is":
                valueOpen = false;
                break;
            case "c":
                if (hasValue) {
                    output.cell(cellRef, formattedValue(), null);
                }
                break;
            case "row":
                // nextCol is one past the row's last cell, so a last cell of "F2" makes widestRow
                // at least 6.
                widestRow = Math.max(widestRow, nextCol);
                output.finishRow(rowNum);
                break;
        }
    }

    private String formattedValue() {
        String text = value.toString();
        switch (valueType) {
            case BOOLEAN:
                // "0" or empty gives FALSE; any other first character gives TRUE.
                return text.isEmpty() || text.charAt(0) == '0' ? "FALSE" : "TRUE";
            case ERROR:
                return "ERROR:" + text;
            case SST_STRING:
                // The value is an index into the shared strings table; "3" gives the fourth item.
                return strings.getItemAt(Integer.parseInt(text.trim())).getString();
            case NUMBER:
                if (formatString != null && !text.isEmpty()) {
                    // With format "0%" and raw text "0.5", DataFormatter gives "50%".
                    return formatter.formatRawCellContents(Double.parseDouble(text), formatIndex, formatString);
                }
                return text;
            default:
                // Inline strings keep every character inside is, including the text of its t
                // child, because valueOpen stays set until is ends.
                return text;
        }
    }
}
