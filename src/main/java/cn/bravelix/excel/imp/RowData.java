/*
 * Carries one sheet row from the reader to the store. create keeps the given cell list itself, not
 * a copy, along with the 0-based sheet and row index, and the getters return them unchanged.
 */
package cn.bravelix.excel.imp;

import java.util.List;

/**
 * One row read from a sheet, with its 0-based sheet and row index.
 */
public class RowData {

    private int sheetIndex;

    private long rowIndex;

    private List<Object> rowCells;

    public static RowData create(int sheetIndex, long rowIndex, List<Object> rowCells) {
        RowData rowData = new RowData();
        rowData.sheetIndex = sheetIndex;
        rowData.rowIndex = rowIndex;
        rowData.rowCells = rowCells;
        return rowData;
    }

    public int getSheetIndex() {
        return sheetIndex;
    }

    public long getRowIndex() {
        return rowIndex;
    }

    public List<Object> getRowCells() {
        return rowCells;
    }
}
