// Stand-in for the platform: the user searched with the filter panel's values.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.filter.FilterContainerFilterValues;

public class FilterContainerSearchClickArgs extends EventObject {
    private final FilterContainerFilterValues filterValues;

    public FilterContainerSearchClickArgs(Object source, FilterContainerFilterValues filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    public FilterContainerFilterValues getFilterValues() {
        return filterValues;
    }
}
