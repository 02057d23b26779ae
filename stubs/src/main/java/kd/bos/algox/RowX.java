/* Stand-in of the host platform's API: only the members the project calls. */
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.stubs.Values;

/** A row of an AlgoX job: values by field position (RowMeta.getFieldIndex gives the position). */
public class RowX implements Serializable {
    private final Object[] values;

    public RowX(int size) {
        this(new Object[size]);
    }

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public int size() {
        return values.length;
    }

    public Object[] values() {
        return values;
    }

    public RowX copy() {
        return new RowX(values.clone());
    }

    public String getString(int index) {
        return Values.toStr(values[index]);
    }

    public Long getLong(int index) {
        return Values.toLong(values[index]);
    }

    public Integer getInteger(int index) {
        return Values.toInteger(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return Values.toBigDecimal(values[index]);
    }

    public Boolean getBoolean(int index) {
        return Values.toBoolean(values[index]);
    }

    public Date getDate(int index) {
        return Values.toDate(values[index]);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
