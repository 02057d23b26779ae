/* Stand-in of the host platform's API: one row of a saved filter (field, compare operator, values). */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterRow {
    private String fieldName;
    private String compareType;
    private List<Object> value = new ArrayList<>();

    public String getFieldName() { return fieldName; }
    public void setFieldName(String v) { fieldName = v; }
    public String getCompareType() { return compareType; }
    public void setCompareType(String v) { compareType = v; }
    public List<Object> getValue() { return value; }
    public void setValue(List<Object> v) { value = v; }
}
