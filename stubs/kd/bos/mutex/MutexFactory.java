// Stand-in for the platform: record locks kept as bos_mutexlock records, held until released; a
// strict lock refuses a second taker of the same record.
package kd.bos.mutex;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Meta;
import standin.Store;

public class MutexFactory {
    public static DataMutex createDataMutex() {
        return new DataMutex() {
            public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
                DynamicObject lock = find(dataObjId, groupId, entityKey);
                if (lock == null) {
                    return null;
                }
                Map<String, String> info = new LinkedHashMap<>();
                info.put("operationKey", lock.getString("operationkey"));
                return info;
            }

            public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean strict) {
                DynamicObject held = find(dataObjId, groupId, entityKey);
                if (held != null && (strict || held.getBoolean("strict"))) {
                    return false;
                }
                DynamicObject lock = new DynamicObject(Meta.type("bos_mutexlock"));
                lock.set("dataobjid", dataObjId);
                lock.set("groupid", groupId);
                lock.set("entity", entityKey);
                lock.set("operationkey", operationKey);
                lock.set("strict", strict);
                Store.save(lock);
                return true;
            }

            public void close() {
            }
        };
    }

    /** The lock on a record; a null group matches any group. */
    static DynamicObject find(String dataObjId, String groupId, String entityKey) {
        QFilter filter = new QFilter("dataobjid", "=", dataObjId).and("entity", "=", entityKey);
        if (groupId != null) {
            filter.and("groupid", "=", groupId);
        }
        return BusinessDataServiceHelper.loadSingle("bos_mutexlock", filter.toArray());
    }
}
