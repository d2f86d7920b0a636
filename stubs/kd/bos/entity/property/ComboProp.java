// Stand-in for the platform: a drop-down field with its items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends TextProp {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name) {
        super(name);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** The caption of the item with the given value, or null. */
    public String getItemByName(Object value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(String.valueOf(value))) {
                return item.getName().getLocaleValue();
            }
        }
        return null;
    }
}
