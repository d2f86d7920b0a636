// Stand-in for the platform: a date and time field.
package kd.bos.entity.property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
    }

    public DateTimeProp(String name) {
        super(name);
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.isEmpty()) {
                return null;
            }
            String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
            try {
                return new SimpleDateFormat(pattern).parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + text, e);
            }
        }
        return value;
    }
}
