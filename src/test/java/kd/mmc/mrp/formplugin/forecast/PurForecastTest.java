package kd.mmc.mrp.formplugin.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.ConsoleOutput;
import kd.bos.host.Store;

/** Purchase forecast (area 7) run from the console on src/test/resources/forecast/purforecast-data.json. */
class PurForecastTest {
    private static final String[] HEAD = {"物料编码", "数据类型", "调整原因", "计划运算号",
        "2024/06/03", "2024/06/10", "2024/06/17-2024/06/23"};

    @TempDir
    File dir;

    @BeforeEach
    void load() {
        Store.clear();
    }

    /** Opens the report on the data and queries the latest run, then runs the lines. */
    private static String run(String... lines) {
        List<String> all = new ArrayList<>(Arrays.asList("load src/test/resources/forecast/purforecast-data.json",
                "user 2002 100001", "open mrp_pur_forecast", "search"));
        all.addAll(Arrays.asList(lines));
        return ConsoleOutput.run(all.toArray(new String[0]));
    }

    private String xlsx(String name, String[]... rows) throws IOException {
        File file = new File(dir, name);
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet();
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < rows[i].length; j++) {
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
            wb.write(out);
        }
        return file.getPath();
    }

    private static String imports(String file) {
        return run("view mrp_pur_forecast", "op import", "upload attachmentpanelap " + file, "click btn_ok",
                "progress progressbarap");
    }

    @Test
    void fct15ImportUpdatesTheReleaseRowsOfTheFile() throws IOException {
        String out = imports(xlsx("ok.xlsx", HEAD, new String[] {"M001", "发布数量", "加急", "MRP-002", "12", "", "7.5"}));
        assertTrue(out.contains("[close] mrp_prod_fctimport returned=true"), out);
        assertTrue(out.contains("[success] 导入成功。"), out);
        out = ConsoleOutput.run("show");
        assertTrue(out.contains("datatype=B, remarks=加急, totalqty=19.5"), out);
    }
}
