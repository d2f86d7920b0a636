// Stand-in for the platform: one key of a filter panel value (FieldName, Id or Value) with its values.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterKeyValue {
    private String key;
    private List<Object> value = new ArrayList<>();

    public FilterKeyValue() {
    }

    public FilterKeyValue(String key, List<Object> value) {
        this.key = key;
        this.value = new ArrayList<>(value);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<Object> getValue() {
        return value;
    }

    public void setValue(List<Object> value) {
        this.value = value;
    }
}
