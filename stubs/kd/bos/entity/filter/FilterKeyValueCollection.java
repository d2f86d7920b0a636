// Stand-in for the platform: the filter panel value of one field (its FieldName, Id and Value keys).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterKeyValueCollection {
    private final List<FilterKeyValue> filterKeyValues = new ArrayList<>();

    public List<FilterKeyValue> getFilterKeyValues() {
        return filterKeyValues;
    }

    public void add(String key, List<Object> values) {
        filterKeyValues.add(new FilterKeyValue(key, values));
    }

    /** The keys with their values, e.g. {FieldName:[org.id], Value:[100]}. */
    public Map<String, List<Object>> toMap() {
        Map<String, List<Object>> map = new LinkedHashMap<>();
        for (FilterKeyValue keyValue : filterKeyValues) {
            map.put(keyValue.getKey(), keyValue.getValue());
        }
        return map;
    }
}
