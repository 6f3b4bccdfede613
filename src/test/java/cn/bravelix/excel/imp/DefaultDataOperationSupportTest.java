/*
 * Checks DefaultDataOperationSupport against a small two-sheet workbook that is written with POI,
 * read through DefaultRowHandler and stored in a temporary directory. Each test gets a fresh store
 * from setUp, with lengths and batch size set small so that long cells, widening and scan batching
 * show up with few rows. The tests pin the read-back rules: columns are 1-based, and rows are
 * padded with empty strings to their sheet's widest row. The with-index forms put the row index
 * and the user input column before the data.
 */
package cn.bravelix.excel.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.poi.excel.ExcelUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultDataOperationSupportTest {

    /**
     * It has sixteen characters, longer than the default length of 10 set in setUp, so reading it
     * back whole shows that long cells are kept in full.
     */
    private static final String LONG_CELL = "0123456789ABCDEF";

    @TempDir
    Path dir;

    private ImportConfig config;

    private DefaultDataOperationSupport support;

    @BeforeEach
    void setUp() {
        config = new ImportConfig();
        config.setDefaultStorePath(dir.toString());
        config.setDefaultLen(10);
        config.setDefaultUserInputLen(5);
        config.setScanBatchSize(2);
        support = new DefaultDataOperationSupport("store", config);
    }

    @AfterEach
    void tearDown() {
        // This is skipped when the flag is off, because the test that turns it off has already
        // released this store itself.
        if (config.isDeleteStoreFileOnRelease()) {
            support.release();
        }
    }

    /**
     * Sheet 0: five rows of widths 2, 3 (a blank middle cell and a long cell), 1, 2, 2.
     * Sheet 1: three rows of width 2.
     */
    private void importWorkbook() throws Exception {
        File file = dir.resolve("book.xlsx").toFile();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            Sheet first = workbook.createSheet("first");
            cells(first.createRow(0), "a0", "b0");
            // Row 1 leaves column index 1 unset, so the reader sees a blank middle cell.
            Row row = first.createRow(1);
            row.createCell(0).setCellValue("a1");
            row.createCell(2).setCellValue(LONG_CELL);
            cells(first.createRow(2), "a2");
            cells(first.createRow(3), "a3", "b3");
            cells(first.createRow(4), "a2", "b4");
            Sheet second = workbook.createSheet("second");
            for (int i = 0; i < 3; i++) {
                cells(second.createRow(i), "x" + i, "y" + i);
            }
            workbook.write(out);
        }
        DefaultRowHandler handler = new DefaultRowHandler();
        // A commit row count of 2 hands the rows over in more than one commit, and flushAll then
        // sends whatever the handler still holds.
        handler.setCommitRowCount(2);
        handler.setDataPersistenceSupport(support);
        ExcelUtil.readBySax(file, -1, handler);
        handler.flushAll();
    }

    private static void cells(Row row, String... values) {
        for (int i = 0; i < values.length; i++) {
            row.createCell(i).setCellValue(values[i]);
        }
    }

    @Test
    void importKeepsEveryRowOfBothSheets() throws Exception {
        importWorkbook();
        assertEquals(Arrays.asList("a0", "a1", "a2", "a3", "a2"), support.getColumn(0, 1));
        // Cells missing from narrower rows read back as "", the same as row 1's blank cell.
        assertEquals(Arrays.asList("b0", "", "", "b3", "b4"), support.getColumn(0, 2));
        assertEquals(LONG_CELL, support.getCell(0, 1, 3));
        assertEquals(Arrays.asList("x0", "x1", "x2"), support.getColumn(1, 1));
    }

    @Test
    void readsBackByPosition() throws Exception {
        importWorkbook();
        assertEquals(1, support.getMaxSheetIndex());
        // These are maxima, not counts. Five rows give a row maximum of 4, yet the column maximum
        // of 3 equals the width because columns are 1-based.
        assertEquals(4, support.getMaxRowIndex(0));
        assertEquals(2, support.getMaxRowIndex(1));
        assertEquals(3, support.getMaxColumnIndex(0));
        assertEquals(2, support.getMaxColumnIndex(1));
        assertEquals("b3", support.getCell(0, 3, 2));
        assertEquals(Arrays.asList("a2", "", ""), support.getRow(0, 2));
        // With the index flag, the row starts with its row index as a Long and the user input
        // column, which stays empty until set.
        assertEquals(Arrays.asList(3L, "", "a3", "b3", ""), support.getRow(0, 3, true));
        assertEquals(Arrays.asList("y0", "y1", "y2"), support.getColumn(1, 2));
    }

    @Test
    void filtersRowsOnEveryCondition() throws Exception {
        importWorkbook();
        List<Filter> filters = Arrays.asList(new Filter(1, "a2"), new Filter(2, "b4"));
        // Every filter must match. Row 2 also has a2 but fails on b4, so only row 4 comes back.
        assertEquals(Collections.singletonList(Arrays.asList("a2", "b4", "")), support.getRowsByFilter(0, filters));
        assertEquals(Collections.singletonList(Arrays.asList(4L, "", "a2", "b4", "")),
                support.getRowsByFilter(0, filters, true));
        // An empty filter list matches no row rather than every row.
        assertTrue(support.getRowsByFilter(0, Collections.emptyList()).isEmpty());
    }

    @Test
    void scansEverySheetInBatches() throws Exception {
        List<String> seen = new ArrayList<>();
        support.scan((sheetIndex, rows) -> seen.add(sheetIndex + ":" + rows), false);
        // Scanning before any import calls back nothing.
        assertTrue(seen.isEmpty());
        importWorkbook();
        // sheet 2 has no rows, so no table
        support.persist(Collections.singletonList(RowData.create(3, 0, Arrays.asList("z"))));
        support.scan((sheetIndex, rows) -> seen.add(sheetIndex + ":" + rows), false);
        // With a scan batch size of 2, sheet 0's five rows come back as batches of 2, 2 and 1 and
        // sheet 1's three rows as 2 and 1. They arrive in sheet order, then row order, each row
        // padded to its sheet's width.
        assertEquals(Arrays.asList("0:[[a0, b0, ], [a1, , " + LONG_CELL + "]]", "0:[[a2, , ], [a3, b3, ]]",
                "0:[[a2, b4, ]]", "1:[[x0, y0], [x1, y1]]", "1:[[x2, y2]]", "3:[[z]]"), seen);
        seen.clear();
        support.scan((sheetIndex, rows) -> seen.add(sheetIndex + ":" + rows), true);
        assertEquals(6, seen.size());
        // The fifth call is sheet 1's last batch, which now carries row index 2 and the empty user
        // input ahead of the data.
        assertEquals("1:[[2, , x2, y2]]", seen.get(4));
    }

    @Test
    void storesUserInputAndWidensItsColumn() throws Exception {
        importWorkbook();
        support.setUserInput(0, 1, "ok");
        // Sixteen characters exceed the user input length of 5 from setUp, so reading the value
        // back whole shows the column was widened and the value was not cut.
        support.setUserInput(1, 0, "longer than five");
        assertEquals("ok", support.getRow(0, 1, true).get(1));
        assertEquals("longer than five", support.getRow(1, 0, true).get(1));
        // Clearing with null reads back as an empty string.
        support.setUserInput(0, 1, null);
        assertEquals("", support.getRow(0, 1, true).get(1));
    }

    @Test
    void releaseDeletesTheStoreUnlessToldNot() throws Exception {
        importWorkbook();
        // The store file takes the store's name plus .mv.db, inside the configured store path.
        File store = dir.resolve("store.mv.db").toFile();
        assertTrue(store.exists());
        support.release();
        assertFalse(store.exists());
        // the pool stops its housekeeper without waiting for it to end
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Waits up to five seconds for each pool thread, then requires it to have ended.
            if (t.getName().startsWith("import-excel-datasource")) {
                t.join(5000);
                assertFalse(t.isAlive());
            }
        }

        config.setDeleteStoreFileOnRelease(false);
        // A second store with the flag off keeps its file after release.
        DefaultDataOperationSupport kept = new DefaultDataOperationSupport("kept", config);
        kept.persist(Collections.singletonList(RowData.create(0, 0, Arrays.asList("a"))));
        kept.release();
        assertTrue(dir.resolve("kept.mv.db").toFile().exists());
    }

    @Test
    void storeFailuresReachTheCallerAndDropTheBatch() {
        DefaultRowHandler handler = new DefaultRowHandler();
        // flushAll needs a store set first, and without one it fails with NullPointerException,
        // not DataPersistenceException.
        assertThrows(NullPointerException.class, handler::flushAll);
        handler.setDataPersistenceSupport(support);
        handler.handle(0, 0, Arrays.asList("a"));
        handler.handle(0, 0, Arrays.asList("b"));
        // the repeated row index breaks the primary key
        assertThrows(DataPersistenceException.class, handler::flushAll);
        // The failed batch was dropped, so this second flush has nothing to write and does not
        // throw again.
        handler.flushAll();
        // A filter on column 9, which sheet 0 never had, is also reported as
        // DataPersistenceException.
        assertThrows(DataPersistenceException.class,
                () -> support.getRowsByFilter(0, Collections.singletonList(new Filter(9, "a"))));
    }
}
