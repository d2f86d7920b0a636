// Stand-in for the platform: the type of a dynamic object, an ordered set of named properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private LocaleString displayName;
    private DynamicObjectType parent;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
    }

    /** The property of this type (not of its entries) with the given name, or null. */
    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public List<DynamicProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    @Override
    public String toString() {
        return name;
    }
}
