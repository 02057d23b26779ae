/* Stand-in of the host platform's API: turns a saved filter into a QFilter on the entity's fields. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter filter;

    /**
     * The entity type is ignored here: each row's field name and operator go into the QFilter
     * exactly as written in the row.
     */
    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        filter = null;
        for (FilterRow row : condition.getFilterRow()) {
            Object value = row.getValue().size() == 1 ? row.getValue().get(0) : row.getValue();
            QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), value);
            filter = filter == null ? f : filter.and(f);
        }
    }

    public List<QFilter> getQFilters() {
        return filter == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(filter));
    }

    public QFilter getQFilter() {
        return filter;
    }
}
