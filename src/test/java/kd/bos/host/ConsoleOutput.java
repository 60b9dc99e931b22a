package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Runs console lines on fresh forms and returns what the host printed; and the store and file reads the tests share. */
public final class ConsoleOutput {
    private ConsoleOutput() {
    }

    /**
     * Runs the lines on fresh forms and returns everything the host printed while they ran.
     */
    public static String run(String... lines) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reset first, so forms left open by an earlier run do not receive these lines.
        FormHost.reset();
        Host.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            Console.run(Arrays.asList(lines), null);
        } finally {
            // Restored in finally, so a failing line does not leave later output captured.
            Host.setOut(System.out);
        }
        // Decoded with the same UTF-8 as the stream, so Chinese text compares intact.
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Runs the lines of the parts one after the other (e.g. the data-loading lines, then the test's own). */
    public static String run(String[]... parts) {
        return run(Arrays.stream(parts).flatMap(Arrays::stream).toArray(String[]::new));
    }

    /** Every row of the select on the entity, keyed by the selected names or aliases. */
    public static List<Map<String, Object>> rows(String entity, String select) {
        return Query.rows(entity, select, null, null, -1);
    }

    /** Every row of the select on the entity as the text of its values, e.g. "[SO-201, M-MADE, 10]". */
    public static List<String> values(String entity, String select) {
        return rows(entity, select).stream().map(Map::values).map(Object::toString).toList();
    }

    /** The .xlsx file the output names after "[tag] ". */
    public static File file(String out, String tag) {
        // The tag goes into the pattern unescaped, so it must hold no regex metacharacters. The
        // path runs from the tag to the last ".xlsx" on that line, and the first match in the
        // output wins.
        Matcher m = Pattern.compile("\\[" + tag + "\\] (.*\\.xlsx)").matcher(out);
        // On failure the whole output is shown.
        assertTrue(m.find(), out);
        return new File(m.group(1));
    }

    /** Writes the rows of texts to the first sheet of a new workbook in the file. */
    public static File xlsx(File file, String[]... rows) throws IOException {
        // The file is overwritten. Workbook and stream are both closed even when writing fails.
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Every cell is written as text, so numbers passed in arrive as string cells.
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        return file;
    }
}
