/* Stand-in of the host platform's API (kd.bos.algo): only the members the project calls. */
package kd.bos.algo;

import java.io.Serializable;

public final class DataType implements Serializable {
    public static final DataType LongType = new DataType("Long", "BIGINT");
    public static final DataType IntegerType = new DataType("Integer", "INT");
    public static final DataType BigDecimalType = new DataType("BigDecimal", "DECFLOAT");
    public static final DataType DoubleType = new DataType("Double", "DOUBLE PRECISION");
    public static final DataType BooleanType = new DataType("Boolean", "BOOLEAN");
    public static final DataType StringType = new DataType("String", "VARCHAR");
    public static final DataType DateType = new DataType("Date", "TIMESTAMP");
    public static final DataType TimestampType = new DataType("Timestamp", "TIMESTAMP");
    public static final DataType NullType = new DataType("Null", null);
    public static final DataType AnyType = new DataType("Any", null);
    private final String name;
    private final String sqlType;

    private DataType(String name, String sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    /** Stand-in support: the H2 column type, null when it depends on the values. */
    public String getSqlType() {
        return sqlType;
    }

    @Override
    public String toString() {
        return name;
    }
}
