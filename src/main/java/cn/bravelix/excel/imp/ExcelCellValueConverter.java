/*
 * Turns one cell value, located by sheet, row and column index, into a string.
 */
package cn.bravelix.excel.imp;

public interface ExcelCellValueConverter {

  String convert(int sheetIndex, long rowIndex, int colIndex, Object cellValue);

}
