// Stand-in for the platform: a text field; one never set reads the empty string.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp(String name) {
        super(name);
        setDefaultValue("");
    }

    @Override
    public Object convert(Object value) {
        return value == null || value instanceof String ? value : String.valueOf(value);
    }
}
