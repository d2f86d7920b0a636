// Stand-in for the platform: the selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public Object[] getPrimaryKeyValues() {
        Object[] keys = new Object[size()];
        for (int i = 0; i < size(); i++) {
            keys[i] = get(i).getPrimaryKeyValue();
        }
        return keys;
    }
}
