// Stand-in for the platform: a field of an entity; the field kinds below extend it.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    private Object defaultValue;

    public FieldProp() {
    }

    public FieldProp(String name) {
        super(name);
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = convert(defaultValue);
    }

    /** Turns a value set on this field into the field's own value type. */
    public Object convert(Object value) {
        return value;
    }
}
