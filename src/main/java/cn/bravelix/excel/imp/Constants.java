/*
 * Count of leading fixed columns: row index, then user input.
 */
package cn.bravelix.excel.imp;

public interface Constants {

    int FIXED_COLUMN_SIZE = 2;

}
