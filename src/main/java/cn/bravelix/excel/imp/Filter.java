package cn.bravelix.excel.imp;

/**
 * Matches rows whose data column at the 1-based column index equals the value.
 */
public class Filter {

    private int columnIndex;

    private Object value;

    public Filter(int columnIndex, Object value) {
        this.columnIndex = columnIndex;
        this.value = value;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public Object getValue() {
        return value;
    }
}
