// Stand-in for the platform: a stored condition: its structured filter rows.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {
    private FilterCondition filterCondition;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
