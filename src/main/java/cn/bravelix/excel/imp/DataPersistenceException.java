package cn.bravelix.excel.imp;

/**
 * Unchecked wrapper for a failure of the store.
 */
public class DataPersistenceException extends RuntimeException {

    public DataPersistenceException(Throwable cause) {
        super(cause);
    }
}
