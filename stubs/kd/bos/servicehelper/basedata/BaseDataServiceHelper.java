// Stand-in for the platform: base data an organization may use: the records created by that
// organization (createorg), or every record when the entity has no creating organization.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Query;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (Meta.type(Meta.entityOf(entity)).getProperty("createorg") == null) {
            return new QFilter("1", "=", 1);
        }
        return new QFilter("createorg", "=", orgId);
    }

    /** The rows (selected fields) of base data the organization may use that pass the filter. */
    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        return Query.rows(entity, selectFields, new QFilter[]{getBaseDataFilter(entity, orgId), filter}, null, -1);
    }
}
