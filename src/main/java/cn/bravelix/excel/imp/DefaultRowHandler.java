/*
 * Buffers rows coming from Hutool's SAX reader as RowData and hands them to the
 * DataPersistenceSupport in batches. handle() flushes before adding a row when a higher sheet
 * index arrives or the buffer already holds commitRowCount rows. Callers must set a persistence
 * support first and call flushAll() after reading so the last partial batch is persisted.
 */
package cn.bravelix.excel.imp;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DefaultRowHandler implements PersistenceRowHandler {

  /**
   * The size check runs before the add, so with 2000 the 2001st row triggers persisting the first
   * 2000.
   */
  private int commitRowCount = 2000;
  private DataPersistenceSupport dataPersistenceSupport;

  /**
   * -1 means nothing is buffered since the last reset.
   */
  private int sheetIndex = -1;

  private List<RowData> rowDataList = new ArrayList<>();

  @Override
  public void handle(int sheetIndex, long rowIndex, List<Object> rowCells) {
    // persist buffered rows when a new sheet starts or the batch is full
    if (isSheetSkip(sheetIndex)) {
      flushAll();
    }
    if (isRowReachThreshold()) {
      flushAll();
    }
    this.sheetIndex = sheetIndex;
    this.rowDataList.add(RowData.create(sheetIndex, rowIndex, rowCells));
  }


  public int getCommitRowCount() {
    return commitRowCount;
  }

  public void setCommitRowCount(int commitRowCount) {
    this.commitRowCount = commitRowCount;
  }

  public DataPersistenceSupport getDataPersistenceSupport() {
    return dataPersistenceSupport;
  }

  public void setDataPersistenceSupport(DataPersistenceSupport dataPersistenceSupport) {
    this.dataPersistenceSupport = dataPersistenceSupport;
  }

  @Override
  public void flushAll() {
    Objects.requireNonNull(this.dataPersistenceSupport, "dataPersistenceSupport should not be null");
    try {
      this.dataPersistenceSupport.persist(rowDataList);
    } finally {
      // Runs even when persist throws, so a failed batch is cleared, not retried.
      this.reset();
    }
  }

  private boolean isRowReachThreshold() {
    return this.rowDataList.size() >= commitRowCount;
  }

  private boolean isSheetSkip(int currentSheetIndex) {
    // Only a greater index splits a batch; a lower one joins the current buffer.
    return this.sheetIndex > -1 && currentSheetIndex > this.sheetIndex;
  }

  private void reset() {
    this.rowDataList.clear();
    this.sheetIndex = -1;
  }

}
