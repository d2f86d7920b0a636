// Stand-in for the sibling module kd.mpscmm (msplan): captions of an entity's fields, from its metadata.
package kd.mpscmm.msplan.mrp.business.helper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

public class BillFieldEntityHelper {
    /** The caption of a field after the captions of the entries that hold it, joined with "."; the key when there is no such field. */
    public static String buildPropFullCaption(MainEntityType entityType, String fieldKey) {
        DynamicProperty property = entityType.findProperty(fieldKey);
        if (property == null) {
            return fieldKey;
        }
        StringBuilder caption = new StringBuilder(property.getDisplayName().toString());
        for (DynamicObjectType owner = property.getParent(); owner instanceof EntryType; owner = owner.getParent()) {
            caption.insert(0, owner.getDisplayName() + ".");
        }
        return caption.toString();
    }
}
