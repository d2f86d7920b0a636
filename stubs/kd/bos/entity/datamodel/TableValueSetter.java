// Stand-in for the platform: the values of entry rows to create at once: fields, then rows of
// values in the order of the fields.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    /** Adds a field (the values of the rows follow with addRow). */
    public void addField(String field, Object... values) {
        fields.add(field);
    }

    public void addRow(Object... values) {
        rows.add(new ArrayList<>(Arrays.asList(values)));
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    /** The value of a field in a row, or null when not given. */
    public Object getValue(int row, int field) {
        List<Object> values = rows.get(row);
        return field < values.size() ? values.get(field) : null;
    }
}
