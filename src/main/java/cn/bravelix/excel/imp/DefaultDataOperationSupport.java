/*
 * Stores imported sheet rows in an embedded H2 database file, one table per sheet, and serves the
 * superclass queries over the same tables. persist first creates or widens each sheet's table and
 * VARCHAR columns to fit the incoming rows, then inserts the rows in one batch. The
 * sheet-to-column-count map filled by persist is what getMaxSheetIndex, getMaxColumnIndex and scan
 * read, so only sheets persisted through this instance are visible. release closes the client,
 * drops the maps and can delete the database files.
 */
package cn.bravelix.excel.imp;

import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.core.datasource.NamedDataSource;
import cn.bravelix.horm.pool.DataSourceWrapperFactory;
import cn.bravelix.horm.starter.DefaultSqlClientInitializor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDataOperationSupport extends AbstractDataQuerySupport
        implements DataPersistenceSupport, DataQuerySupport {

    private static final Logger logger = LoggerFactory.getLogger(DefaultDataOperationSupport.class);

    /**
     * Sheet index, as a string, to the number of data columns in its table; the count only grows.
     */
    private Map<String, Integer> sheetTableInfo = new HashMap<>();
    /**
     * Sheet index to its INSERT statement, rebuilt whenever the column count grows.
     */
    private Map<String, String> sheetTableInsertSqlTemplate = new HashMap<>();
    /**
     * Keyed "sheet.column", for example "0.3". Holds the length a data column was widened to; no
     * entry means the column still has the configured default length.
     */
    private Map<String, Integer> columnLenExtend = new HashMap<>();

    /**
     * Sheet index to the length its user input column was widened to; no entry means the
     * configured default.
     */
    private Map<String, Integer> userInputLenExtend = new HashMap<>();

    /**
     * The same client and config are handed to the superclass in the constructor, so both classes
     * work on one database.
     */
    private SqlClient sqlClient;

    private ImportConfig importConfig;

    /**
     * Database path without file suffixes; release appends ".mv.db" and ".trace.db" to it to find
     * the files.
     */
    private String storeFilePath;

    public DefaultDataOperationSupport() {
        // Names the store file after the current time in milliseconds and uses a default
        // ImportConfig.
        this("" + System.currentTimeMillis(), new ImportConfig());
    }

    public DefaultDataOperationSupport(String storeFile, ImportConfig importConfig) {
        String storeFilePath;
        String defaultStorePath = importConfig.getDefaultStorePath();
        // Joins directory and file name with exactly one separator: "/data" and "/data/" both give
        // "/data/<storeFile>" where the separator is '/'.
        if (defaultStorePath.endsWith(File.separator)) {
            storeFilePath = defaultStorePath + storeFile;
        } else {
            storeFilePath = defaultStorePath + File.separator + storeFile;
        }
        this.storeFilePath = storeFilePath;
        logger.info("import store file -> {}", storeFilePath);

        // The client is built first. Both superclass setters must run before any query, because
        // the superclass reads its own copies of these fields.
        sqlClient = create(storeFilePath);
        this.importConfig = importConfig;
        super.setSqlClient(sqlClient);
        super.setImportConfig(this.importConfig);
    }

    @Override
    public void persist(List<RowData> rowDataList) {
        // A null or empty list does nothing and creates no table.
        if (rowDataList == null || rowDataList.isEmpty()) {
            return;
        }
        // The INSERT template names every column up to the current count, so tables and column
        // widths must be updated before inserting.
        this.createOrUpdateTableInfo(rowDataList);
        this.insertBatchData(rowDataList);
    }

    @Override
    public int getMaxSheetIndex() {
        // Sheet keys are parsed back to ints. With no persisted sheet this returns 0, the same
        // value as when only sheet 0 exists.
        int maxSheetIndex = 0;
        Set<String> sheetIndexSet = sheetTableInfo.keySet();
        for (String sheetIndexStr : sheetIndexSet) {
            int sheetIndex = Integer.parseInt(sheetIndexStr);
            if (sheetIndex > maxSheetIndex) {
                maxSheetIndex = sheetIndex;
            }
        }
        return maxSheetIndex;
    }

    @Override
    public int getMaxColumnIndex(int sheetIndex) {
        // Only persisted sheets have an entry; for any other index, unboxing the null lookup
        // throws NullPointerException.
        return sheetTableInfo.get(String.valueOf(sheetIndex));
    }

    // SELECT * FROM TABLE_NAME WHERE ROW_INDEX > :maxRowIndex ORDER BY ROW_INDEX ASC LIMIT :scanBatchSize;
    @Override
    public void scan(ScanDataHandler scanDataHandler, boolean isAll) {
        // Keyset paging: each query fetches up to scan-batch-size rows whose row index is above
        // the last one seen.
        final String sqlTemplate =
                "SELECT * FROM %s WHERE " + importConfig.getRowIndex() + " > ? "
                        + "ORDER BY " + importConfig.getRowIndex() + " ASC LIMIT ?";

        int maxSheetIndex = this.getMaxSheetIndex();

        for (int i = 0; i <= maxSheetIndex; i++) {
            // A sheet with no persisted rows has no table, so there is nothing to scan.
            if (!sheetTableInfo.containsKey(String.valueOf(i))) {
                continue;
            }
            String sheetTableName = importConfig.getTablePrefix() + i;
            // Starting below 0 lets the first page include row index 0.
            Long rowIndex = -1L;

            final String sql = String.format(sqlTemplate, sheetTableName);
            List<Object[]> scannedData = null;
            do {
                try {
                    scannedData = sqlClient.query(sql, new Object[] {rowIndex, importConfig.getScanBatchSize()});
                } catch (SQLException e) {
                    throw new DataPersistenceException(e);
                }

                // With batch size 2 and rows 0, 1 and 2, the first query returns 0 and 1, the next
                // (above 1) returns 2, and the third (above 2) is empty, which ends this sheet.
                if (scannedData.isEmpty()) {
                    rowIndex = null;
                } else {
                    // A null handler still pages through all rows but passes nothing on. A handler
                    // receives the sheet index with each non-empty page.
                    if (scanDataHandler != null) {
                        List<List<Object>> result = new ArrayList<>();
                        if (isAll) {
                            scannedData.forEach((Object[] r) -> {
                                result.add(Arrays.asList(r));
                            });
                        } else {
                            scannedData.forEach((Object[] r) -> {
                                // Drops the row index and user input, the leading fixed columns.
                                result.add(Arrays.asList(Arrays.copyOfRange(r, Constants.FIXED_COLUMN_SIZE, r.length)));
                            });
                        }
                        scanDataHandler.handle(i, result);
                    }
                    // Column 0 of a SELECT * row is the row index, since createTable declares it
                    // first; the last row's value becomes the next lower bound.
                    rowIndex = Long.valueOf(scannedData.get(scannedData.size() - 1)[0].toString());
                }
                scannedData.clear();
                scannedData = null;
            } while (rowIndex != null);
        }
    }

    @Override
    public void release() {
        // The client and maps are nulled, so any later call that uses them throws
        // NullPointerException.
        sqlClient.close();
        sqlClient = null;
        sheetTableInfo.clear();
        sheetTableInfo = null;
        sheetTableInsertSqlTemplate.clear();
        sheetTableInsertSqlTemplate = null;
        columnLenExtend.clear();
        columnLenExtend = null;
        if (importConfig.isDeleteStoreFileOnRelease()) {
            File dbFile = new File(storeFilePath + ".mv.db");
            if (dbFile.exists()) {
                this.delete(dbFile);
            }
            File traceFile = new File(storeFilePath + ".trace.db");
            if (traceFile.exists()) {
                this.delete(traceFile);
            }
        }
    }

    @Override
    public void setUserInput(int sheetIndex, int rowIndex, String input) {
        // Null input is stored as an empty string.
        if (input == null) {
            input = "";
        }
        int userInputLen = input.length();
        String sheetIndexStr = String.valueOf(sheetIndex);
        // The current width is the recorded widened length or the configured default. With a width
        // of 50 and an 80-character input, the column is altered to VARCHAR(80) and 80 is recorded
        // before the update.
        int compareLen = Optional.ofNullable(userInputLenExtend.get(sheetIndexStr))
                .orElse(importConfig.getDefaultUserInputLen());
        if (userInputLen > compareLen) {
            userInputLenExtend.put(sheetIndexStr, userInputLen);
            this.updateUserInputColumnLen(sheetIndexStr, userInputLen);
        }

        String sheetTableName = importConfig.getTablePrefix() + sheetIndex;
        // Matches by row-index value; an index with no stored row updates nothing.
        String sql = "UPDATE " + sheetTableName + " SET " + importConfig.getRowUserInput()
                + " = ? WHERE " + importConfig.getRowIndex() + " = ?";
        try {
            sqlClient.update(sql, new Object[] {input, rowIndex});
        } catch (SQLException e) {
            logger.error("setUserInput error", e);
            throw new DataPersistenceException(e);
        }
    }

    private void updateUserInputColumnLen(String sheetIndexStr, int userInputLen) {
        String sheetTableName = importConfig.getTablePrefix() + sheetIndexStr;
        final String alterDdlTemplate = "ALTER TABLE %s ALTER COLUMN %s VARCHAR(%s)";
        String alterDdl = String.format(alterDdlTemplate, sheetTableName, importConfig.getRowUserInput(), userInputLen);

        try {
            sqlClient.execute(alterDdl, new Object[] {});
        } catch (SQLException e) {
            logger.error("update user input column len error", e);
            throw new DataPersistenceException(e);
        }

    }

    private void delete(File file) {
        // Tries up to 3 times and sleeps 1 second after each failure, including the last. A file
        // that still cannot be deleted is only logged, and an interrupt during the sleep is
        // ignored.
        boolean deleted = false;
        int tryCount = 3;
        int currentCount = 0;
        while (currentCount < tryCount) {
            try {
                Files.delete(file.toPath());
                deleted = true;
            } catch (IOException e) {
                logger.error("delete file error", e);
            }
            if (deleted) {
                logger.info(" file delete ok -> {}", file.getAbsolutePath());
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // ignored
            }
            currentCount++;
        }
    }

    private void insertBatchData(List<RowData> rowDataList) {
        // The sheet comes from the first row only, so every row in the list is inserted into that
        // sheet's table.
        RowData rowData = rowDataList.get(0);
        String sheetIndexStr = String.valueOf(rowData.getSheetIndex());
        final String insertSqlTemplate = this.parseInsertSqlTemplate(sheetIndexStr);
        final List<Object[]> batchParams = this.parseBatchParams(sheetIndexStr, rowDataList);
        logger.info("insertSqlTemplate -> {}", insertSqlTemplate);
        try {
            sqlClient.insertBatch(insertSqlTemplate, batchParams);
        } catch (SQLException e) {
            logger.error("insertBatchData error", e);
            throw new DataPersistenceException(e);
        }
    }

    private List<Object[]> parseBatchParams(String sheetIndexStr, List<RowData> rowDataList) {
        // Each array holds the fixed columns plus every data column of the table. For a 4-column
        // table and a 2-cell row it is [rowIndex, "", c1, c2, "", ""]: cells are converted to text
        // and missing cells are padded with empty strings.
        int columnSize = sheetTableInfo.get(sheetIndexStr);
        final int columnSizeAct = columnSize + Constants.FIXED_COLUMN_SIZE;
        List<Object[]> batchData = new ArrayList<>();
        for (RowData row : rowDataList) {
            Object[] rowObject = new Object[columnSizeAct];
            // Slot 0 is the row index, and slot 1 fills the user input column that setUserInput
            // writes later.
            rowObject[0] = row.getRowIndex();
            // placeholder
            rowObject[1] = "";
            final List<Object> rowCells = row.getRowCells();
            final int actDataSize = rowCells.size();
            for (int i = Constants.FIXED_COLUMN_SIZE; i < columnSizeAct; i++) {
                if (i - Constants.FIXED_COLUMN_SIZE >= actDataSize) {
                    rowObject[i] = "";
                } else {
                    // The converter gets the 1-based column index, matching the column names and
                    // the columnLenExtend keys.
                    rowObject[i] = this.convert(row.getSheetIndex(), row.getRowIndex(),
                        i - Constants.FIXED_COLUMN_SIZE + 1, rowCells.get(i - Constants.FIXED_COLUMN_SIZE));
                }
            }
            batchData.add(rowObject);
        }
        return batchData;
    }

    private String convert(int sheetIndex, long rowIndex, int columnIndex, Object object) {
        // Column widths and inserted values both come from this one conversion.
        return ExcelCellValueConverterManager.getExcelCellValueConverter().convert(sheetIndex, rowIndex, columnIndex,
            object);
    }

    private String parseInsertSqlTemplate(String sheetIndexStr) {
        // Returns the cached template. A template built on a miss is not stored, because
        // createOrUpdateTableInfo fills the cache.
        if (sheetTableInsertSqlTemplate.containsKey(sheetIndexStr)) {
            return sheetTableInsertSqlTemplate.get(sheetIndexStr);
        }
        Integer columnSize = sheetTableInfo.get(sheetIndexStr);
        String sheetTableName = importConfig.getTablePrefix() + sheetIndexStr;
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ").append(sheetTableName).append(" ");
        sb.append("(").append(importConfig.getRowIndex()).append(",");
        sb.append(importConfig.getRowUserInput()).append(",");
        for (int i = 1; i <= columnSize; i++) {
            sb.append(importConfig.getColumnPrefix()).append(i).append(",");
        }
        // Removes the comma after the last column name. With 0 data columns the two removals still
        // give "(rowIndex,userInput) VALUES (?,?)".
        sb.deleteCharAt(sb.length() - 1);
        sb.append(") VALUES (?,?,");
        for (int i = 1; i <= columnSize; i++) {
            sb.append("?,");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Builds for an explicit column count. With 2 columns it yields INSERT INTO <table>
     * (<rowIndex>,<userInput>,<prefix>1,<prefix>2) VALUES (?,?,?,?).
     */
    private String parseInsertSqlTemplate(String sheetIndexStr, Integer columnSize) {
        String sheetTableName = importConfig.getTablePrefix() + sheetIndexStr;
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ").append(sheetTableName).append(" ");
        sb.append("(").append(importConfig.getRowIndex()).append(",");
        sb.append(importConfig.getRowUserInput()).append(",");
        for (int i = 1; i <= columnSize; i++) {
            sb.append(importConfig.getColumnPrefix()).append(i).append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(") VALUES (?,?,");
        for (int i = 1; i <= columnSize; i++) {
            sb.append("?,");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        return sb.toString();
    }

    private void createOrUpdateTableInfo(List<RowData> rowDataList) {
        for (RowData row : rowDataList) {
            String sheetIndexStr = String.valueOf(row.getSheetIndex());
            List<Object> rowCells = row.getRowCells();
            int columnSize = rowCells.size();
            // A new sheet gets its count, template and table. A known sheet changes only when this
            // row has more cells than the table has columns, so the table ends up as wide as the
            // widest row.
            if (!sheetTableInfo.containsKey(sheetIndexStr)) {
                sheetTableInfo.put(sheetIndexStr, columnSize);
                sheetTableInsertSqlTemplate.put(sheetIndexStr, parseInsertSqlTemplate(sheetIndexStr, columnSize));
                this.createTable(sheetIndexStr, columnSize);
            } else {
                int sheetColumnSize = sheetTableInfo.get(sheetIndexStr);
                if (columnSize > sheetColumnSize) {
                    sheetTableInfo.put(sheetIndexStr, columnSize);
                    sheetTableInsertSqlTemplate.put(sheetIndexStr, parseInsertSqlTemplate(sheetIndexStr, columnSize));
                    this.updateTable(sheetIndexStr, sheetColumnSize, columnSize);
                }
            }

            // Each cell's converted length is compared with the column's current width. Only a
            // longer value triggers an ALTER, so widths never shrink.
            for (int i = 1; i <= columnSize; i++) {
                String key = sheetIndexStr + "." + i;
                final Object cellObject = rowCells.get(i - 1);
                int len = this.convert(row.getSheetIndex(), row.getRowIndex(), i, cellObject).length();
                int compareLen = Optional.ofNullable(columnLenExtend.get(key)).orElse(importConfig.getDefaultLen());
                if (len > compareLen) {
                    columnLenExtend.put(key, len);
                    this.updateColumn(sheetIndexStr, i, len);
                }
            }
        }
    }

    private void updateColumn(String sheetIndexStr, int columnIndex, int len) {
        String sheetTableName = importConfig.getTablePrefix() + sheetIndexStr;
        final String alterDdlTemplate = "ALTER TABLE %s ALTER COLUMN %s VARCHAR(%s)";
        // For example, a 120-character value turns the column into VARCHAR(120).
        String alterDdl = String.format(alterDdlTemplate, sheetTableName, importConfig.getColumnPrefix() + columnIndex, len);

        try {
            sqlClient.execute(alterDdl, new Object[] {});
        } catch (SQLException e) {
            logger.error("update column error", e);
            throw new DataPersistenceException(e);
        }
    }

    private void createTable(String sheetIndexStr, int columnSize) {
        // The row index is a BIGINT primary key, so inserting the same row index twice into one
        // sheet fails with DataPersistenceException. IF NOT EXISTS keeps a table that already
        // exists in the file.
        final String createDdlTemplate = "CREATE TABLE IF NOT EXISTS %s (" + importConfig.getRowIndex() + " BIGINT, "
                + importConfig.getRowUserInput() + " VARCHAR(" + importConfig.getDefaultUserInputLen()
                + "), %s PRIMARY KEY (" + importConfig.getRowIndex() + "));";
        final String columnDdlTemplate = importConfig.getColumnPrefix() + "%s VARCHAR(%s),";

        String sheetTableName = importConfig.getTablePrefix() + sheetIndexStr;
        StringBuilder columns = new StringBuilder();
        // Each column piece ends with a comma, which the "%s PRIMARY KEY" slot expects; with 0
        // columns the DDL is still complete.
        for (int i = 1; i <= columnSize; i++) {
            columns.append(String.format(columnDdlTemplate, i, importConfig.getDefaultLen()));
        }
        String createDdl = String.format(createDdlTemplate, sheetTableName, columns.toString());

        try {
            sqlClient.execute(createDdl, new Object[] {});
        } catch (SQLException e) {
            logger.error("createTable error", e);
            throw new DataPersistenceException(e);
        }
    }

    private void updateTable(String sheetIndexStr, int existColumnSize, int extendColumnSize) {
        String sheetTableName = importConfig.getTablePrefix() + sheetIndexStr;
        final String alterDdlTemplate = "ALTER TABLE %s ADD COLUMN %s VARCHAR(%s)";
        // Adds only the new columns: growing from 3 to 5 adds columns 4 and 5 at the default
        // length.
        for (int i = 1; i <= extendColumnSize; i++) {
            if (i > existColumnSize) {
                String alterDdl = String.format(alterDdlTemplate, sheetTableName, importConfig.getColumnPrefix() + i,
                        importConfig.getDefaultLen());
                try {
                    sqlClient.execute(alterDdl, new Object[] {});
                } catch (SQLException e) {
                    logger.error("alter table error", e);
                    throw new DataPersistenceException(e);
                }
            }
        }
    }

    private SqlClient create(String dbPath) {
        // Connects to a file-based H2 database at dbPath through a pooled data source, with the
        // pool settings passed on as given.
        Map<String, Object> dsMap = new HashMap<>();
        dsMap.put("name", "import-excel-datasource");
        dsMap.put("dbtype", "h2");
        dsMap.put("url", "jdbc:h2:" + dbPath);
        dsMap.put("driver", "org.h2.Driver");
        dsMap.put("username", "");
        dsMap.put("password", "");
        Map<String, Object> extConfig = new HashMap<>();
        extConfig.put("connectionTimeout", 5000L);
        extConfig.put("idleTimeout", 300000L);
        extConfig.put("maxLifetime", 600000L);
        extConfig.put("minimumIdle", 1);
        extConfig.put("maximumPoolSize", 5);
        extConfig.put("validationTimeout", 3000L);
        extConfig.put("connectionTestQuery", "select 1");
        NamedDataSource namedDataSource = DataSourceWrapperFactory.buildDataSource(dsMap, extConfig);
        return new DefaultSqlClientInitializor().initSqlClient(namedDataSource);
    }
}
