/* Stand-in of the host platform's API (kd.bos.algo): only the members the project calls. */
package kd.bos.algo;

public interface JoinDataSet {
    /** Adds an equality condition: a field of the left data set equals a field of the right one. */
    JoinDataSet on(String leftField, String rightField);

    /** Left-side fields or expressions ("x", "x as y") to keep; none from the right side. */
    JoinDataSet select(String[] leftFields);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
