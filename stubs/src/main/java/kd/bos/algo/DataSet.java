/* Stand-in of the host platform's API (kd.bos.algo): only the members the project calls. */
package kd.bos.algo;

import java.util.Iterator;

/**
 * Rows with a RowMeta. Reading it with hasNext/next or its iterator moves one shared cursor, so a
 * data set read this way is used up; copy() gives an independent one. The operations build new data
 * sets from all rows.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row> {
    RowMeta getRowMeta();

    /** Rows for which the SQL-like condition holds. */
    DataSet filter(String expr);

    /** Comma-separated fields or expressions, each optionally followed by [as] alias. */
    DataSet select(String exprs);

    DataSet select(String[] exprs);

    /** Appends a field computed by an expression. */
    DataSet addField(String expr, String alias);

    /** Appends a field holding null. */
    DataSet addNullField(String name);

    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet leftJoin(DataSet other);

    GroupbyDataSet groupBy(String[] fields);

    /** All rows of this data set, then those of the others, matched by field position. */
    DataSet union(DataSet... others);

    /** Fields each optionally followed by asc or desc. */
    DataSet orderBy(String[] fields);

    DataSet distinct();

    DataSet copy();

    boolean isEmpty();

    /** Number of rows, or of distinct rows; name is the counter's name and not used. */
    int count(String name, boolean distinct);

    void close();

    @Override
    Iterator<Row> iterator();
}
