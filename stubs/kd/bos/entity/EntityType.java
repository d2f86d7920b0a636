// Stand-in for the platform: an entity type (the main entity or one of its entries).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** This type and every entry below it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (DynamicProperty property : getProperties()) {
            if (property instanceof EntryProp) {
                all.putAll(((EntryProp) property).getItemType().getAllEntities());
            }
        }
        return all;
    }

    /** The property with the given name on this type or on any entry below it, or null. */
    public DynamicProperty findProperty(String name) {
        for (EntityType type : getAllEntities().values()) {
            DynamicProperty property = type.getProperty(name);
            if (property != null) {
                return property;
            }
        }
        return null;
    }
}
