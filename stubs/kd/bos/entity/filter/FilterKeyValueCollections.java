// Stand-in for the platform: the filter panel values of several fields.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterKeyValueCollections {
    private final List<FilterKeyValueCollection> filterValueCollection = new ArrayList<>();

    public List<FilterKeyValueCollection> getFilterValueCollection() {
        return filterValueCollection;
    }

    /** Each field's value as a map of its keys, e.g. {FieldName:[org.id], Value:[100]}. */
    public List<Map<String, List<Object>>> createFilterValuesList() {
        List<Map<String, List<Object>>> list = new ArrayList<>();
        for (FilterKeyValueCollection collection : filterValueCollection) {
            list.add(collection.toMap());
        }
        return list;
    }
}
