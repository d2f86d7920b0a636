// Stand-in for the platform: an integer field.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class IntegerProp extends FieldProp {
    public IntegerProp(String name) {
        super(name);
        setDefaultValue(0);
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return new BigDecimal(((String) value).trim()).intValue();
        }
        return value == null || value instanceof String ? 0 : value;
    }
}
