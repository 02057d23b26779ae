/* Stand-in of the host platform's API: only the members the project calls. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.stubs.DataSets;

public final class Algo {
    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    /** A data set of the given rows, each an array ordered as the meta's fields. */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        rows.forEachRemaining(list::add);
        return DataSets.of(meta, list);
    }
}
