// Stand-in for the platform: one row of a structured filter: a field, a compare type code and values.
package kd.bos.entity.filter;

import java.util.List;

public class SimpleFilterRow {
    private String fieldName;
    private String compareType;
    private List<FilterValue> value;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }
}
