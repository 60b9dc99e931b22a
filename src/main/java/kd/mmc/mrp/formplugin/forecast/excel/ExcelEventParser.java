/*
 * Reads the first sheet of an .xlsx workbook in streaming SAX mode and passes each row's cells to
 * a SheetContentsHandler. The workbook comes from either a file path or an input stream, set by
 * the matching constructor. setHandler can be chained after construction and must be called before
 * parse; otherwise a SimpleSheetContentsHandler receives the rows. parse opens the package, loads
 * the styles and shared strings, takes the first sheet's XML stream and gives all three to
 * processSheet. processSheet wraps the handler in FctSheetHandler and runs the SAX parse.
 */
package kd.mmc.mrp.formplugin.forecast.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ExcelEventParser {

    /**
     * excel文件路径, 与in互斥
     */
    private String                     filePath;

    /**
     * excel字节流, 与path互斥
     */
    private InputStream                in;

    /**
     * 内容处理器
     */
    private FctSheetHandler.SheetContentsHandler handler;

    /**
     * 基于路由构造解析器
     */
    public ExcelEventParser(String filePath) {
        this.filePath = filePath;
    }

    /**
     * 基于字节流构造解析器
     */
    public ExcelEventParser(InputStream in) {
        this.in = in;
    }

    public ExcelEventParser setHandler(FctSheetHandler.SheetContentsHandler handler) {
        this.handler = handler;
        return this;
    }

    public void parse()
            throws Exception {
        OPCPackage pkg = null;
        InputStream sheetInputStream = null;
        try {
            // A path made only of spaces counts as absent, so the stream given to the other
            // constructor is used instead.
            if (filePath!= null && !filePath.trim().isEmpty()) {// 默认以路由为准
                pkg = OPCPackage.open(filePath, PackageAccess.READ);
            } else {
                pkg = OPCPackage.open(in);
            }
            XSSFReader xssfReader = new XSSFReader(pkg);
            StylesTable styles = xssfReader.getStylesTable();
            ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(pkg);
            // Only the first sheet from the sheet iterator is read, and any further sheets are
            // ignored.
            sheetInputStream = xssfReader.getSheetsData().next();
            processSheet(styles, strings, sheetInputStream);
        } finally {
            // Cleanup also runs when parsing throws, and it closes resources in reverse order of
            // opening. The stream passed to the constructor is closed here too, so it is not left
            // open after parse returns or fails.
            if (sheetInputStream != null) {
                sheetInputStream.close();
            }
            if (in != null) {
                in.close();
            }
            if (pkg != null) {
                pkg.close();
            }
        }
    }

    private void processSheet(StylesTable styles, ReadOnlySharedStringsTable strings,
        InputStream sheetInputStream)
            throws SAXException, IOException {
        // 固定成SAX解析器的类名
        String className="com.sun.org.apache.xerces.internal.parsers.SAXParser";
        XMLReader sheetParser = XMLReaderFactory.createXMLReader(className);
        // 禁止DOCTYPE声明，防止XML外部实体注入
        sheetParser.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // With this feature on, a sheet stream that contains any DOCTYPE ends the parse with a
        // SAXException.
        sheetParser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        ContentHandler handler = null;
        // If setHandler was never called, a SimpleSheetContentsHandler receives the rows.
        if (this.handler != null) {
            handler = new FctSheetHandler(styles, strings, this.handler, false);
        } else {
            handler = new FctSheetHandler(styles, strings, new SimpleSheetContentsHandler(),
                false);
        }
        sheetParser.setContentHandler(handler);
        sheetParser.parse(new InputSource(sheetInputStream));
    }

    /**
     * FctSheetHandler的简单实现，使用一个list容纳每行数据。
     */
    public static class SimpleSheetContentsHandler implements FctSheetHandler.SheetContentsHandler {

        /**
         * Holds the formatted values of the current row in the order the cell events arrive.
         * Unlike FctSheetContentHandler, it does not fill gaps left by skipped empty cells.
         */
        protected List<String> row = new ArrayList<>();

        @Override
        public void startRow(int rowNum, int maxColNumber) {
            // The list is cleared only when the next row starts, so after finishRow it still holds
            // the row that just ended.
            this.row.clear();
        }

        @Override
        public void finishRow(int rowNum) {
            //do nothing
        }

        @Override
        public void cell(String cellReference, String formattedValue, XSSFComment comment) {
            this.row.add(formattedValue);
        }

        @Override
        public void headerFooter(String text, boolean isHeader, String tagName) {
            //do nothing
        }

    }

}
