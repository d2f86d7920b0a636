// Stand-in for the platform: queries on the in-memory store, returning flat rows.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Query;

/**
 * Builds flat rows from the in-memory store with Query.rows; queryDataSet fills its DataSet at
 * once and ignores algoKey, unlike the platform, which reads from the database.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Query.rows(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
                                                String orderBy) {
        return Query.rows(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Query.rows(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.rows(entity, "id", filters, null, 1).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy) {
        return new DataSet(Query.rows(entity, selectFields, filters, orderBy, -1));
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
                                       String orderBy, int top) {
        return new DataSet(Query.rows(entity, selectFields, filters, orderBy, top));
    }
}
