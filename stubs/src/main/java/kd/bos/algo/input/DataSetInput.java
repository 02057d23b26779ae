/* Stand-in of the host platform's API: only the members the project calls. */
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public class DataSetInput implements Input {
    private final DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataSet getDataSet() {
        return dataSet;
    }
}
