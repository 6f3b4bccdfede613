/*
 * Contract for writing sheet rows and storing a user input string per row.
 */
package cn.bravelix.excel.imp;

import java.util.List;

public interface DataPersistenceSupport extends Releasable {

    void persist(List<RowData> rowDataList);

    void setUserInput(int sheetIndex, int rowIndex, String input);

}
