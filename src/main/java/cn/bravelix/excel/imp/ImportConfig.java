/*
 * Holds the naming and sizing settings for one import as mutable fields. These cover the table and
 * column name prefixes, the names of the row-index and user-input columns, two default lengths,
 * the scan batch size, the store path and whether the store file is deleted on release. Each field
 * starts from a private static default when an instance is built, so every new ImportConfig starts
 * with the same values and a setter changes only that instance.
 */
package cn.bravelix.excel.imp;

public class ImportConfig {

    /**
     * These statics are never reassigned here, so they serve only as the defaults copied into each
     * new instance.
     */
    private static String TABLE_PREFIX = "IMP_SHEET_";
    private static String COLUMN_PREFIX = "ISC_";
    private static String ROW_INDEX = "ROW_INDEX";
    private static String ROW_USER_INPUT = "ROW_U_IN";

    private static int DEFAULT_USER_INPUT_LEN = 500;

    private static int DEFAULT_LEN = 200;

    private static int SCAN_BATCH_SIZE = 1000;

    /**
     * user.home is read once, when the class loads; changing that property later does not change
     * the default for new instances.
     */
    private static String DEFAULT_STORE_PATH = System.getProperty("user.home");

    private String tablePrefix = TABLE_PREFIX;
    private String columnPrefix = COLUMN_PREFIX;
    private String rowIndex = ROW_INDEX;
    private String rowUserInput = ROW_USER_INPUT;
    private int defaultUserInputLen = DEFAULT_USER_INPUT_LEN;
    private int defaultLen = DEFAULT_LEN;
    private int scanBatchSize = SCAN_BATCH_SIZE;
    private String defaultStorePath = DEFAULT_STORE_PATH;
    /**
     * True unless changed, which asks for the store file to be deleted on release.
     */
    private boolean deleteStoreFileOnRelease = true;

    public String getTablePrefix() {
        return tablePrefix;
    }

    public void setTablePrefix(String tablePrefix) {
        this.tablePrefix = tablePrefix;
    }

    public String getColumnPrefix() {
        return columnPrefix;
    }

    public void setColumnPrefix(String columnPrefix) {
        this.columnPrefix = columnPrefix;
    }

    public String getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(String rowIndex) {
        this.rowIndex = rowIndex;
    }

    public String getRowUserInput() {
        return rowUserInput;
    }

    public void setRowUserInput(String rowUserInput) {
        this.rowUserInput = rowUserInput;
    }

    public int getDefaultUserInputLen() {
        return defaultUserInputLen;
    }

    public void setDefaultUserInputLen(int defaultUserInputLen) {
        this.defaultUserInputLen = defaultUserInputLen;
    }

    public int getDefaultLen() {
        return defaultLen;
    }

    public void setDefaultLen(int defaultLen) {
        this.defaultLen = defaultLen;
    }

    public int getScanBatchSize() {
        return scanBatchSize;
    }

    public void setScanBatchSize(int scanBatchSize) {
        this.scanBatchSize = scanBatchSize;
    }

    public String getDefaultStorePath() {
        return defaultStorePath;
    }

    public void setDefaultStorePath(String defaultStorePath) {
        this.defaultStorePath = defaultStorePath;
    }

    public boolean isDeleteStoreFileOnRelease() {
        return deleteStoreFileOnRelease;
    }

    public void setDeleteStoreFileOnRelease(boolean deleteStoreFileOnRelease) {
        this.deleteStoreFileOnRelease = deleteStoreFileOnRelease;
    }
}
