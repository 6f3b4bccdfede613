/*
 * Reads imported sheet data back out of per-sheet SQL tables. A table is named by the configured
 * table prefix plus the sheet index, a data column by the column prefix plus a 1-based column
 * index, and rows are keyed by the configured row-index column. setSqlClient and setImportConfig
 * must both be called before any query, because every method reads both fields. getRow and
 * getSheetColunmSelects rely on the subclass's getMaxColumnIndex for a sheet's data column count,
 * and the select list built from it is cached per sheet.
 */
package cn.bravelix.excel.imp;

import cn.bravelix.horm.core.SqlClient;
import cn.bravelix.horm.core.common.Record;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractDataQuerySupport implements DataQuerySupport {

    private SqlClient sqlClient;

    private ImportConfig importConfig;

    /**
     * Sheet index to its comma-joined data column list, filled on first use by
     * getSheetColunmSelects and not refreshed afterwards.
     */
    private Map<Integer, String> sheetColunmSelectMap = new HashMap<>();

    public void setSqlClient(SqlClient sqlClient) {
        this.sqlClient = sqlClient;
    }

    public void setImportConfig(ImportConfig importConfig) {
        this.importConfig = importConfig;
    }

    @Override
    public int getMaxRowIndex(int sheetIndex) {
        // The single-value result holds the maximum row index at position 1.
        String sheetTableName = importConfig.getTablePrefix() + sheetIndex;
        String sql = "SELECT MAX(" + importConfig.getRowIndex() + ") FROM " + sheetTableName;
        Record r = sqlClient.queryRecord(sql, new Object[] {});
        return r.getInteger(1);
    }

    @Override
    public Object getCell(int sheetIndex, int rowIndex, int columnIndex) {
        String sheetTableName = importConfig.getTablePrefix() + sheetIndex;
        String columnName = importConfig.getColumnPrefix() + columnIndex;
        // The row is picked by its row-index value, not by its position in the table.
        String sql = "SELECT " + columnName + " FROM " + sheetTableName + " WHERE " + importConfig.getRowIndex() + " = " + rowIndex;
        Record r = sqlClient.queryRecord(sql, new Object[] {});
        return r.get(1);
    }

    @Override
    public List<Object> getRow(int sheetIndex, int rowIndex, boolean isAll) {
        String sheetTableName = importConfig.getTablePrefix() + sheetIndex;
        String sql = "SELECT * FROM " + sheetTableName + " WHERE " + importConfig.getRowIndex() + " = " + rowIndex;
        Record r = sqlClient.queryRecord(sql, new Object[] {});
        List<Object> rowData = new ArrayList<>();
        int maxColumnIndex = this.getMaxColumnIndex(sheetIndex);
        // Record positions count from 1 and the two fixed columns come first. With 3 data columns,
        // isAll reads positions 1 to 5 (row index, user input, data); otherwise it reads only
        // positions 3 to 5.
        if (isAll) {
            for (int i = 1; i <= maxColumnIndex + Constants.FIXED_COLUMN_SIZE; i++) {
                rowData.add(r.get(i));
            }
        } else {
            for (int i = 1; i <= maxColumnIndex; i++) {
                rowData.add(r.get(i + Constants.FIXED_COLUMN_SIZE));
            }
        }
        return rowData;
    }


    @Override
    public List<Object> getColumn(int sheetIndex, int columnIndex) {
        String sheetTableName = importConfig.getTablePrefix() + sheetIndex;
        String columnName = importConfig.getColumnPrefix() + columnIndex;
        // Returns one value per stored row, sorted by row index so list position follows sheet row
        // order.
        String sql = "SELECT " + columnName + " FROM " + sheetTableName + " ORDER BY " + importConfig.getRowIndex() + " ASC";
        List<Record> records = sqlClient.queryRecords(sql, new Object[] {});
        List<Object> columnDataList = new ArrayList<>();
        records.forEach((Record r) -> {
            columnDataList.add(r.get(1));
        });
        return columnDataList;
    }

    protected String getSheetColunmSelects(int sheetIndex) {
        String sheetColumnSelects = sheetColunmSelectMap.get(sheetIndex);
        if (sheetColumnSelects != null) {
            return sheetColumnSelects;
        }
        int maxColumnIndex = this.getMaxColumnIndex(sheetIndex);
        StringBuilder sb = new StringBuilder();
        // With 3 data columns this builds "<prefix>1,<prefix>2,<prefix>3"; the trailing comma is
        // removed after the loop.
        for (int i = 1; i <= maxColumnIndex; i++) {
            sb.append(importConfig.getColumnPrefix() + i).append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        sheetColumnSelects = sb.toString();
        sheetColunmSelectMap.put(sheetIndex, sheetColumnSelects);
        return sheetColumnSelects;
    }

    @Override
    public List<List<Object>> getRowsByFilter(int sheetIndex, List<Filter> filters, boolean isAll) {
        // No filters yields an empty list, not the whole sheet.
        if (filters == null || filters.isEmpty()) {
            return Collections.emptyList();
        }
        String sheetTableName = importConfig.getTablePrefix() + sheetIndex;
        // isAll also returns the row index and user input columns; otherwise only the cached data
        // column list is selected.
        String sql = "SELECT " + (isAll ? "*" : this.getSheetColunmSelects(sheetIndex)) + " FROM " + sheetTableName + " WHERE ";
        StringBuilder condition = new StringBuilder();
        Object[] params = new Object[filters.size()];
        for (int i = 0; i < filters.size(); i++) {
            Filter filter = filters.get(i);
            // Each filter adds "<prefix><column> = ? AND " and puts its value at the matching
            // parameter position. The dangling AND is closed by "1=1", so filters on columns 2 and
            // 5 give "... = ? AND ... = ? AND  1=1".
            condition.append(importConfig.getColumnPrefix() + filter.getColumnIndex()).append(" = ?").append(" AND ");
            params[i] = filter.getValue();
        }
        sql += condition.toString() + " 1=1 ORDER BY " + importConfig.getRowIndex() + " ASC";

        final List<Object[]> dataList;

        try {
            dataList = sqlClient.query(sql, params);
        } catch (SQLException e) {
            throw new DataPersistenceException(e);
        }

        List<List<Object>> result = new ArrayList<>();
        dataList.forEach((Object[] r) -> {
            result.add(Arrays.asList(r));
        });
        return result;
    }
}
