// Stand-in for the platform: the filters a list's filter panel sets, by field name.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<ControlFilter>> filtersListMap = new LinkedHashMap<>();

    public Map<String, List<ControlFilter>> getFiltersListMap() {
        return filtersListMap;
    }

    public void addFilter(String fieldName, List<Object> values) {
        filtersListMap.computeIfAbsent(fieldName, k -> new ArrayList<>()).add(new ControlFilter(fieldName, values));
    }
}
