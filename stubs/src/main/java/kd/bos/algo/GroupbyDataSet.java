/* Stand-in of the host platform's API (kd.bos.algo): only the members the project calls. */
package kd.bos.algo;

public interface GroupbyDataSet {
    /** Sums a field; the result keeps the field's name. */
    GroupbyDataSet sum(String field);

    /** Sums a field or an expression under the given alias. */
    GroupbyDataSet sum(String expr, String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet max(String expr, String alias);

    /** Same as max(expr, alias). */
    GroupbyDataSet maxP(String expr, String alias);

    GroupbyDataSet min(String field);

    GroupbyDataSet min(String expr, String alias);

    /** Counts the rows of each group into a field named alias. */
    GroupbyDataSet count(String alias);

    /** Counts the distinct value combinations of the fields in each group, into alias. */
    GroupbyDataSet countDistinct(String[] fields, String alias);

    /** The grouping fields followed by the aggregates, one row per group. */
    DataSet finish();
}
