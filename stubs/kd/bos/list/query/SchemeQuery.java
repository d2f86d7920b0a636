// Stand-in for the platform: reads saved filter schemes (bos_filterscheme records).
package kd.bos.list.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class SchemeQuery {
    /** The scheme with this id, or null. */
    public FilterScheme getScheme(String schemeId) {
        DynamicObject record = Store.load("bos_filterscheme", schemeId);
        return record == null ? null : scheme(record);
    }

    /** The schemes of a form that a user owns. */
    public List<FilterScheme> getScheme(String formId, String userId) {
        List<FilterScheme> schemes = new ArrayList<>();
        for (DynamicObject record : Store.query("bos_filterscheme", new QFilter("formid", "=", formId),
                new QFilter("userid", "=", Long.parseLong(userId)))) {
            schemes.add(scheme(record));
        }
        return schemes;
    }

    private static FilterScheme scheme(DynamicObject record) {
        FilterScheme scheme = new FilterScheme();
        scheme.setId(String.valueOf(record.getPkValue()));
        scheme.setFormId(record.getString("formid"));
        scheme.setSchemeName(record.getString("schemename"));
        scheme.setScheme(record.getString("scheme"));
        scheme.setEntryEntity(record.getString("entryentity"));
        scheme.setUserId(record.getLong("userid"));
        return scheme;
    }
}
