/*
 * Adds flushAll() to Hutool's SAX RowHandler, so implementations that keep rows between handle
 * calls can push them out when reading ends.
 */
package cn.bravelix.excel.imp;

import cn.hutool.poi.excel.sax.handler.RowHandler;

public interface PersistenceRowHandler extends RowHandler {

  void flushAll();

}
