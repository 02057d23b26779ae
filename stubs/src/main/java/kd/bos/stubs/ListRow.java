/*
 * Stand-in support, not part of the host platform's API: the kd.bos.algo.Row of the stand-in data
 * sets, one array of values read by position or by field name (matched case-insensitively).
 */
package kd.bos.stubs;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ListRow implements Row, Serializable {
    private final RowMeta meta;
    private final Object[] values;

    public ListRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(int index) {
        return Values.toStr(get(index));
    }

    public String getString(String field) {
        return Values.toStr(get(field));
    }

    public Long getLong(int index) {
        return Values.toLong(get(index));
    }

    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    public Integer getInteger(int index) {
        return Values.toInteger(get(index));
    }

    public Integer getInteger(String field) {
        return Values.toInteger(get(field));
    }

    public BigDecimal getBigDecimal(int index) {
        return Values.toBigDecimal(get(index));
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toBigDecimal(get(field));
    }

    public Boolean getBoolean(int index) {
        return Values.toBoolean(get(index));
    }

    public Boolean getBoolean(String field) {
        return Values.toBoolean(get(field));
    }

    public Date getDate(int index) {
        return Values.toDate(get(index));
    }

    public Date getDate(String field) {
        return Values.toDate(get(field));
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
