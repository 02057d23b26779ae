/* Stand-in of the host platform's API: a saved filter, its rows joined by "and". */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<FilterRow> filterRow = new ArrayList<>();

    public List<FilterRow> getFilterRow() { return filterRow; }
    public void setFilterRow(List<FilterRow> v) { filterRow = v; }
}
