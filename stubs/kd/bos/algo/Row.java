// Stand-in for the platform: one row of a data set.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject row;

    public Row(DynamicObject row) {
        this.row = row;
    }

    public String getString(String name) {
        return row.getString(name);
    }

    public Long getLong(String name) {
        return row.get(name) == null ? null : row.getLong(name);
    }
}
