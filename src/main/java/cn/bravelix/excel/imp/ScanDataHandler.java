/*
 * Receives rows in groups; each call carries a sheet index and rows whose cells are object lists.
 */
package cn.bravelix.excel.imp;

import java.util.List;

public interface ScanDataHandler {

  void handle(int sheetIndex, List<List<Object>> rows);

}
