// Stand-in for the platform: the values of a filter panel: its fast filter values and the others
// (common and scheme filters); serialized as JSON.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.filter.FilterKeyValueCollection;
import kd.bos.entity.filter.FilterKeyValueCollections;

public class FilterContainerFilterValues {
    private FilterKeyValueCollections fastFilterValues = new FilterKeyValueCollections();
    private FilterKeyValueCollections otherFilterValues = new FilterKeyValueCollections();

    public FilterKeyValueCollections getFastFilterValues() {
        return fastFilterValues;
    }

    public FilterKeyValueCollections getOtherFilterValues() {
        return otherFilterValues;
    }

    public boolean isEmpty() {
        return fastFilterValues.getFilterValueCollection().isEmpty() && otherFilterValues.getFilterValueCollection().isEmpty();
    }

    /** Adds the value of a field to the fast filter values. */
    public void addFastFilter(String fieldName, List<Object> values) {
        FilterKeyValueCollection collection = new FilterKeyValueCollection();
        List<Object> name = new ArrayList<>();
        name.add(fieldName);
        collection.add("FieldName", name);
        collection.add("Value", values);
        fastFilterValues.getFilterValueCollection().add(collection);
    }

    /** The values by part ("fastfilter", "otherfilter"), each field as {FieldName:[..], Value:[..]}. */
    public Map<String, List<Map<String, List<Object>>>> createMapFilterValues() {
        Map<String, List<Map<String, List<Object>>>> map = new LinkedHashMap<>();
        map.put("fastfilter", fastFilterValues.createFilterValuesList());
        map.put("otherfilter", otherFilterValues.createFilterValuesList());
        return map;
    }

    public String serialize() {
        return JSON.toJSONString(createMapFilterValues());
    }

    public static FilterContainerFilterValues deSerialize(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        JSONObject json = JSON.parseObject(text, com.alibaba.fastjson.parser.Feature.OrderedField);
        FilterContainerFilterValues values = new FilterContainerFilterValues();
        read(json.getJSONArray("fastfilter"), values.fastFilterValues);
        read(json.getJSONArray("otherfilter"), values.otherFilterValues);
        return values;
    }

    private static void read(JSONArray items, FilterKeyValueCollections into) {
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            FilterKeyValueCollection collection = new FilterKeyValueCollection();
            for (String key : item.keySet()) {
                collection.add(key, new ArrayList<>(item.getJSONArray(key)));
            }
            into.getFilterValueCollection().add(collection);
        }
    }
}
