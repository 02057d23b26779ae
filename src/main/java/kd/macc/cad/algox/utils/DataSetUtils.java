package kd.macc.cad.algox.utils;

import kd.bos.algo.DataSet;

public class DataSetUtils {

    /** Union of two data sets; a null side gives the other one. */
    public static DataSet union(DataSet first, DataSet second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return first.union(second);
    }

    /** Closes every non-null data set given. */
    public static void close(DataSet... dataSets) {
        if (dataSets == null) {
            return;
        }
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }
}
