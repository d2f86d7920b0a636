// Stand-in for the platform: a selected list row (its primary key, number and name).
package kd.bos.entity.datamodel;

/**
 * This stub keeps only the primary key, number, name and row key, while the platform's selected
 * row also carries entry keys and more.
 */
public class ListSelectedRow {
    private final Object primaryKeyValue;
    private String number;
    private String name;
    private int rowKey;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
