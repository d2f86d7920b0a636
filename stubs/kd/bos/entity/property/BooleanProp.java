// Stand-in for the platform: a check box field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp(String name) {
        super(name);
        setDefaultValue(Boolean.FALSE);
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            return "1".equals(value) || "true".equalsIgnoreCase((String) value);
        }
        return value == null ? Boolean.FALSE : value;
    }
}
