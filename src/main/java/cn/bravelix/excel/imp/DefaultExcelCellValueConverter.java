/*
 * Turns a cell value into text: null becomes an empty string, anything else its toString().
 */
package cn.bravelix.excel.imp;

public class DefaultExcelCellValueConverter implements ExcelCellValueConverter {

    @Override
    public String convert(int sheetIndex, long rowIndex, int columnIndex, Object object) {
        if (object == null) {
            return "";
        }
        return object.toString();
    }
}
