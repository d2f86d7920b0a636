// Stand-in for the platform: copies a record with its entry rows; the copy can be made a new record
// (its ids and those of its rows cleared, so saving gives new ones). The stand-in's records hold
// stored values only, so the first flag changes nothing here.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import standin.Store;

public class CloneUtils {
    private final boolean clearPrimaryKeys;

    public CloneUtils(boolean storedOnly, boolean clearPrimaryKeys) {
        this.clearPrimaryKeys = clearPrimaryKeys;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = Store.copy(source);
        if (clearPrimaryKeys) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject record) {
        record.set("id", null);
        for (DynamicProperty property : record.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                for (DynamicObject row : record.getDynamicObjectCollection(property.getName())) {
                    clearIds(row);
                }
            }
        }
    }
}
