/*
 * Shows the whole import path: a store opens in the system temp directory under a time-stamped
 * name, and the handler takes rows while hutool's SAX reader walks the workbook. The store is then
 * queried for each sheet's size and scanned, and it is released at the end.
 */
import cn.bravelix.excel.imp.DefaultDataOperationSupport;
import cn.bravelix.excel.imp.DefaultRowHandler;
import cn.bravelix.excel.imp.ImportConfig;
import cn.hutool.poi.excel.ExcelUtil;

import java.io.File;

/**
 * Imports every sheet of the workbook named on the command line, prints each sheet's size and
 * rows, then releases the store.
 */
public class ImportExample {

    public static void main(String[] args) {
        ImportConfig config = new ImportConfig();
        config.setDefaultStorePath(System.getProperty("java.io.tmpdir"));
        DefaultDataOperationSupport support =
                new DefaultDataOperationSupport("import-" + System.currentTimeMillis(), config);
        try {
            DefaultRowHandler handler = new DefaultRowHandler();
            handler.setDataPersistenceSupport(support);
            // Sheet index -1 makes hutool read every sheet, and args[0] must name the workbook.
            ExcelUtil.readBySax(new File(args[0]), -1, handler);
            // Rows the handler still holds after the read are written only here.
            handler.flushAll();
            // The loop bound is inclusive, because getMaxSheetIndex returns the largest index, not
            // a count.
            for (int sheetIndex = 0; sheetIndex <= support.getMaxSheetIndex(); sheetIndex++) {
                System.out.println("sheet " + sheetIndex + ": max row index " + support.getMaxRowIndex(sheetIndex)
                        + ", max column index " + support.getMaxColumnIndex(sheetIndex));
            }
            // With false, each row carries only its data cells and not the row index or user input
            // column.
            support.scan((sheetIndex, rows) -> rows.forEach(row -> System.out.println("sheet " + sheetIndex + ": " + row)),
                    false);
        } finally {
            // This runs even when the read fails, so the pool is always released, and so is the
            // store file when the config is left at its default.
            support.release();
        }
    }
}
