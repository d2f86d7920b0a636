// Stand-in for the platform: the filters a list (or lookup) is opened with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private QFilter filter;
    private List<QFilter> qFilters = new ArrayList<>();

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = new ArrayList<>(qFilters);
    }

    /** The filter and the filter list together. */
    public List<QFilter> all() {
        List<QFilter> all = new ArrayList<>(qFilters);
        if (filter != null) {
            all.add(filter);
        }
        return all;
    }
}
