// Stand-in for the platform: a list is about to load its rows; plug-ins add filters.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private final List<QFilter> qFilters;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private QFilter mainOrgQFilter;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    /** The list's own filters (its filter parameter and filter panel). */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }

    /** All filters the list will load with, in a new list. */
    public List<QFilter> getMergeQFilters() {
        List<QFilter> merged = new ArrayList<>(qFilters);
        merged.addAll(customQFilters);
        merged.add(mainOrgQFilter);
        return merged;
    }
}
