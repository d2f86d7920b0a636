// Stand-in for the platform: the rows of an entry (or of a query result).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType itemType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** Adds a new row of the item type with its default values. */
    public DynamicObject addNew() {
        DynamicObject row = itemType == null ? new DynamicObject() : new DynamicObject(itemType);
        add(row);
        return row;
    }
}
