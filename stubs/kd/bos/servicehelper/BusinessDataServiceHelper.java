// Stand-in for the platform: loads whole records from the in-memory store (every field is
// loaded, whatever the selected fields say).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Query;
import standin.Store;

/**
 * Reads whole records from the in-memory store: selectFields is ignored, unlike the platform,
 * which loads only the listed fields, and the FromCache variants read the store directly instead
 * of a cache.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.type(Meta.entityOf(entity)));
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy,
                                       int top) {
        List<DynamicObject> records = Store.query(entity, filters);
        Query.sort(records, orderBy);
        if (top >= 0 && records.size() > top) {
            records = records.subList(0, top);
        }
        return records.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        return load(type.getName(), "id", new QFilter[]{new QFilter("id", "in", pks)});
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        DynamicObject[] records = load(entity, null, filters, null, 1);
        return records.length == 0 ? null : records[0];
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, filters);
    }
}
