// Stand-in for the platform: the filter panel of a list. Its columns are those the list form's
// metadata names ("filterColumns": {"common": [...], "fast": [...], "scheme": [...]}, a column that
// "filterDefaults" marks currentorg starting with the current organization); its current
// values are the cached values, a scheme's values (a bos_filterscheme record holding serialized
// values in "scheme") and the columns' default values; the list loads through them.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import standin.Meta;
import standin.Store;

public class FilterContainer extends Control {
    private final Map<String, List<FilterColumn>> columns = new LinkedHashMap<>();
    private FilterContainerFilterValues cachedFilterValues;
    private String schemeId;

    /** The columns of one part (common, fast, scheme) as the list form's metadata names them. */
    public List<FilterColumn> columns(String part, JSONObject listMeta) {
        return columns.computeIfAbsent(part, k -> {
            List<FilterColumn> list = new ArrayList<>();
            JSONObject declared = listMeta == null ? null : listMeta.getJSONObject("filterColumns");
            JSONArray names = declared == null ? null : declared.getJSONArray(part);
            JSONObject defaults = listMeta == null ? null : listMeta.getJSONObject("filterDefaults");
            for (int i = 0; names != null && i < names.size(); i++) {
                FilterColumn column = new FilterColumn(names.getString(i));
                if (defaults != null && Meta.CURRENT_ORG.equals(defaults.get(column.getFilterFieldName()))) {
                    column.setDefaultValues(List.of(String.valueOf(RequestContext.get().getOrgId())));
                }
                list.add(column);
            }
            return list;
        });
    }

    public String getBillFormId() {
        return ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
    }

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    public FilterContainerFilterValues getCachedFilterValues() {
        return cachedFilterValues;
    }

    public void setCachedFilterValues(FilterContainerFilterValues cachedFilterValues) {
        this.cachedFilterValues = cachedFilterValues;
    }

    /** The panel's filters: cached values, then the chosen scheme's, then column defaults not given yet. */
    public ControlFilters getControlFilters() {
        ControlFilters filters = new ControlFilters();
        add(filters, cachedFilterValues);
        DynamicObject scheme = schemeId == null ? null : Store.load("bos_filterscheme", schemeId);
        if (scheme != null) {
            add(filters, FilterContainerFilterValues.deSerialize(scheme.getString("scheme")));
        }
        for (List<FilterColumn> part : columns.values()) {
            for (FilterColumn column : part) {
                if (!column.getDefaultValues().isEmpty() && !filters.getFiltersListMap().containsKey(column.getFilterFieldName())) {
                    filters.addFilter(column.getFilterFieldName(), column.getDefaultValues());
                }
            }
        }
        return filters;
    }

    private static void add(ControlFilters filters, FilterContainerFilterValues values) {
        if (values == null) {
            return;
        }
        for (List<Map<String, List<Object>>> part : values.createMapFilterValues().values()) {
            for (Map<String, List<Object>> field : part) {
                List<Object> names = field.get("FieldName");
                List<Object> ids = field.get("Id");
                List<Object> given = ids != null && !ids.isEmpty() ? ids : field.get("Value");
                if (names != null && !names.isEmpty() && given != null && !given.isEmpty()
                        && !filters.getFiltersListMap().containsKey(String.valueOf(names.get(0)))) {
                    filters.addFilter(String.valueOf(names.get(0)), given);
                }
            }
        }
    }
}
