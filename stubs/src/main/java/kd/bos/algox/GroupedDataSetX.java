/* Stand-in of the host platform's API: only the members the project calls. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The rows of a DataSetX grouped by key fields; groups keep the order their first rows came in. */
public class GroupedDataSetX {
    private final DataSetX input;
    private final int[] keys;

    GroupedDataSetX(DataSetX input, int[] keys) {
        this.input = input;
        this.keys = keys;
    }

    /** Calls the function once per group with that group's rows. */
    public DataSetX reduceGroup(ReduceGroupFunction function) {
        function.setSourceRowMeta(input.getRowMeta());
        return input.next(function.getResultRowMeta(), () -> {
            Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
            for (Object[] row : input.rows()) {
                Object[] key = new Object[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    key[i] = row[keys[i]];
                }
                groups.computeIfAbsent(Arrays.asList(key), k -> new ArrayList<>()).add(new RowX(row.clone()));
            }
            List<Object[]> out = new ArrayList<>();
            for (List<RowX> group : groups.values()) {
                function.reduce(group, row -> out.add(row.values()));
            }
            return out;
        });
    }
}
