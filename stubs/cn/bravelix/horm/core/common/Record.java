// Stand-in for the maker's data-access library: one result row, read by 1-based position.
package cn.bravelix.horm.core.common;

public class Record {

    private final Object[] values;

    public Record(Object[] values) {
        this.values = values;
    }

    public Object get(int position) {
        return values[position - 1];
    }

    public Integer getInteger(int position) {
        Object value = get(position);
        return value == null ? null : ((Number) value).intValue();
    }
}
