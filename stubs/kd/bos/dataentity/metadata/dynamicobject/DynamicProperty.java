// Stand-in for the platform: a property of a dynamic object type; the field kinds extend it.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private LocaleString displayName;
    private DynamicObjectType parent;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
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

    /** The value a new object holds for this property. */
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
