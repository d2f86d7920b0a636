// Stand-in for the platform: deletes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : Store.query(entity, filters)) {
            count += Store.delete(entity, record.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
