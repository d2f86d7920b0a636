// Stand-in for the platform: the designer's editor of drop-down items; only its serializable
// holder of the items is used.
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboItemsEditPlugin {
    /** The drop-down items, serialized under "Items". */
    public static class ComboJsonSerializer {
        private List<ValueMapItem> items = new ArrayList<>();

        public List<ValueMapItem> getItems() {
            return items;
        }

        public void setItems(List<ValueMapItem> items) {
            this.items = items;
        }
    }
}
