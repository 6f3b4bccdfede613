package cn.bravelix.excel.imp;

import java.util.List;

/**
 * Read access to imported sheets by sheet, row and column index.
 */
public interface DataQuerySupport extends Releasable {

    /**
     * 最大的sheetindex
     * @return
     */
    int getMaxSheetIndex();

    /**
     * 指定sheetIndex的最大行索引
     * @param sheetIndex
     * @return
     */
    int getMaxRowIndex(int sheetIndex);

    /**
     * 指定sheetIndex的最大列索引
     * @param sheetIndex
     * @return
     */
    int getMaxColumnIndex(int sheetIndex);

    /**
     * 获取任意一个单元格对象
     * @return
     */
    Object getCell(int sheetIndex, int rowIndex, int columnIndex);

    /**
     * 获取指定行数据
     * @param sheetIndex
     * @param rowIndex
     * @return
     */
    default List<Object> getRow(int sheetIndex, int rowIndex) {
        // Returns the data columns only, without the row index and user input.
        return this.getRow(sheetIndex, rowIndex, false);
    }

    /**
     * When isAll is true, the FIXED_COLUMN_SIZE leading columns are included ahead of the data
     * columns.
     */
    List<Object> getRow(int sheetIndex, int rowIndex, boolean isAll);

    /**
     * 按列读取
     *
     * @param sheetIndex
     * @param columnIndex
     * @return
     */
    List<Object> getColumn(int sheetIndex, int columnIndex);

    /**
     * 按条件过滤读取
     * @param sheetIndex
     * @param filters
     * @return
     */
    default List<List<Object>> getRowsByFilter(int sheetIndex, List<Filter> filters) {
        // Returns the data columns only; null or empty filters give an empty list in
        // AbstractDataQuerySupport.
        return this.getRowsByFilter(sheetIndex, filters, false);
    }

    /**
     * 按条件过滤读取
     * @param sheetIndex
     * @param filters
     * @param isAll
     * @return
     */
    List<List<Object>> getRowsByFilter(int sheetIndex, List<Filter> filters, boolean isAll);

    /**
     * 以指定批次大小扫描数据，提供给调用者，进行业务处理
     * @param scanDataHandler
     */
    void scan(ScanDataHandler scanDataHandler, boolean isAll);

}
