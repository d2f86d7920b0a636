// Stand-in for the platform: a lookup about to open on a field of a list's filter panel; the
// filters added limit the rows offered.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private final String refEntityId;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source, String refEntityId) {
        super(source);
        this.refEntityId = refEntityId;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
