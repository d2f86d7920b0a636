// Stand-in for the platform: a field of a list's filter panel, with its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
    private final String filterFieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String filterFieldName) {
        this.filterFieldName = filterFieldName;
    }

    public String getFilterFieldName() {
        return filterFieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = new ArrayList<>(defaultValues);
    }
}
