// Stand-in for the platform: a decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    public DecimalProp(String name) {
        super(name);
        setDefaultValue(BigDecimal.ZERO);
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof BigDecimal || value == null) {
            return value;
        }
        if (value instanceof Number || value instanceof String) {
            String text = value.toString().trim();
            return text.isEmpty() ? null : new BigDecimal(text);
        }
        return value;
    }
}
