/*
 * Declares a single release() method with no arguments and no result, for cleanup that the caller
 * starts.
 */
package cn.bravelix.excel.imp;

public interface Releasable {

    void release();

}
