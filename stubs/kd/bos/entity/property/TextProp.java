// Stand-in for the platform: a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp(String name) {
        super(name);
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof String ? value : String.valueOf(value);
    }
}
