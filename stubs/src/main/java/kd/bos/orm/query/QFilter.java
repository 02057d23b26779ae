/* Stand-in of the host platform's API: a query condition on entity property paths, chained by and/or. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.stubs.Orm;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Stand-in support: the SQL of this condition for a query, values as parameters. */
    public String toSql(Orm.Query q) {
        String s = base(q);
        for (Object[] n : nests) {
            // Nested filters wrap in the order they were added, with no precedence, so
            // a.and(b).or(c) gives ((a AND b) OR c).
            s = "(" + s + " " + n[0] + " " + ((QFilter) n[1]).toSql(q) + ")";
        }
        return s;
    }

    private String base(Orm.Query q) {
        String col = q.col(property);
        switch (cp) {
            case "is null":
                return col + " IS NULL";
            case "is not null":
                return col + " IS NOT NULL";
            case "in":
            case "not in":
                List<Object> vals = Orm.values(value);
                if (vals.isEmpty()) {
                    // With an empty value list, "in" becomes 1=0 and matches no row, while "not
                    // in" becomes 1=1 and matches every row.
                    return "in".equals(cp) ? "1=0" : "1=1";
                }
                StringBuilder sb = new StringBuilder();
                for (Object v : vals) {
                    sb.append(sb.length() > 0 ? "," : "").append(q.param(v));
                }
                return col + ("in".equals(cp) ? " IN (" : " NOT IN (") + sb + ")";
            case "!=":
            case "<>":
                return col + " <> " + q.param(value);
            case "like":
            case "not like":
                return col + " " + cp.toUpperCase() + " " + q.param(value);
            default:
                return col + " " + cp + " " + q.param(value);
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
