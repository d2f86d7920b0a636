// Stand-in for the platform: a long integer field, such as the primary key.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class LongProp extends FieldProp {
    public LongProp(String name) {
        super(name);
        setDefaultValue(0L);
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return new BigDecimal(((String) value).trim()).longValue();
        }
        return value == null || value instanceof String ? 0L : value;
    }
}
