// Stand-in for the platform: the filter of a report query: values by the report's filter field.
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterInfo {
    private final Map<String, Object> filterItems = new LinkedHashMap<>();

    public void addFilterItem(String propName, Object value) {
        filterItems.put(propName, value);
    }

    public Map<String, Object> getFilterItems() {
        return filterItems;
    }
}
