// Stand-in for the platform: base data an organization may use: the records created by that
// organization (createorg), or every record when the entity has no creating organization.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;
import standin.Meta;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (Meta.type(Meta.entityOf(entity)).getProperty("createorg") == null) {
            return new QFilter("1", "=", 1);
        }
        return new QFilter("createorg", "=", orgId);
    }
}
