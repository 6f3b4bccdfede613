/*
 * Picks one ExcelCellValueConverter for the whole process: the first provider that ServiceLoader
 * finds, or else DefaultExcelCellValueConverter. The choice is cached in a volatile field with
 * double-checked locking, so only the first calls take the lock and every later call returns the
 * same instance.
 */
package cn.bravelix.excel.imp;

import java.util.Iterator;
import java.util.ServiceLoader;

enum ExcelCellValueConverterManager {

  /**
   * No constants, so the enum has no instances and only its static method is used.
   */
  ;

  private static volatile ExcelCellValueConverter excelCellValueConverter;

  static ExcelCellValueConverter getExcelCellValueConverter() {
    if (excelCellValueConverter != null) {
      return excelCellValueConverter;
    }
    synchronized (ExcelCellValueConverterManager.class) {
      if (excelCellValueConverter != null) {
        return excelCellValueConverter;
      }
      ServiceLoader<ExcelCellValueConverter> sl = ServiceLoader.load(ExcelCellValueConverter.class);
      if (sl != null) {
        Iterator<ExcelCellValueConverter> it = sl.iterator();
        if (it != null && it.hasNext()) {
          excelCellValueConverter = it.next();
        }
      }
      // no registered service provider: use the built-in converter
      if (excelCellValueConverter == null) {
        excelCellValueConverter = new DefaultExcelCellValueConverter();
      }
    }
    return excelCellValueConverter;
  }

}
