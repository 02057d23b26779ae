/* Stand-in of the host platform's API: only the members the project calls. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.stubs.DataSets;
import kd.bos.stubs.ListDataSet;

/** An AlgoX job: inputs, steps and outputs, run in process and in order by commit. */
public class JobSession {
    private final String name;
    private final Map<DataSetX, List<Output>> outputs = new LinkedHashMap<>();
    private final Map<String, DataSet> results = new HashMap<>();

    JobSession(String name) {
        this.name = name;
    }

    /** The rows of the inputs, one after another; all inputs must have the first one's fields. */
    public DataSetX fromInput(Input... inputs) {
        ListDataSet first = (ListDataSet) ((DataSetInput) inputs[0]).getDataSet();
        return new DataSetX(this, first.getRowMeta(), () -> {
            List<Object[]> rows = new ArrayList<>();
            for (Input input : inputs) {
                rows.addAll(((ListDataSet) ((DataSetInput) input).getDataSet()).rows());
            }
            return rows;
        });
    }

    void addOutput(DataSetX step, Output output) {
        outputs.computeIfAbsent(step, k -> new ArrayList<>()).add(output);
    }

    /**
     * Runs every output's steps and waits for them; the run is not interrupted, but a run longer
     * than the timeout ends in CommitTimeoutException.
     */
    public void commit(long timeout, TimeUnit unit) {
        long start = System.nanoTime();
        for (Map.Entry<DataSetX, List<Output>> e : outputs.entrySet()) {
            List<Object[]> rows = e.getKey().rows();
            for (Output output : e.getValue()) {
                if (output instanceof DataSetOutput) {
                    DataSetOutput dso = (DataSetOutput) output;
                    results.put(dso.getId(), DataSets.of(dso.getRowMeta(), rows));
                }
            }
        }
        outputs.clear();
        if (System.nanoTime() - start > unit.toNanos(timeout)) {
            throw new CommitTimeoutException("job " + name + " ran longer than " + timeout + " " + unit);
        }
    }

    /** The rows a DataSetOutput with this id received at commit. */
    public DataSet readDataSet(String id) {
        return results.get(id).copy();
    }
}
