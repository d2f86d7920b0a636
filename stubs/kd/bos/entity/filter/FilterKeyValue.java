// Stand-in for the platform: one key of a filter panel value (FieldName, Id or Value) with its values.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterKeyValue {
    private final String key;
    private final List<Object> value;

    public FilterKeyValue(String key, List<Object> value) {
        this.key = key;
        this.value = new ArrayList<>(value);
    }

    public String getKey() {
        return key;
    }

    public List<Object> getValue() {
        return value;
    }
}
