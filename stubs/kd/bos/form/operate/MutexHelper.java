// Stand-in for the platform: locks on records for an operation (see MutexFactory).
package kd.bos.form.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mutex.MutexFactory;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class MutexHelper {
    /** Takes the lock; false, with the reason in the message, when the record is held already. */
    public static boolean require(MutexLockInfo info, StringBuilder message) {
        boolean taken = MutexFactory.createDataMutex().require(info.getDataObjId(), null,
                info.getEntityNumber(), info.getOperationKey(), info.isStrict());
        if (!taken && message != null) {
            message.append("数据已被锁定：").append(info.getEntityNumber()).append(' ').append(info.getDataObjId());
        }
        return taken;
    }

    /** Releases the lock an operation holds on a record. */
    public static boolean release(String entityNumber, String operationKey, String dataObjId) {
        QFilter filter = new QFilter("entity", "=", entityNumber).and("operationkey", "=", operationKey)
                .and("dataobjid", "=", dataObjId);
        boolean released = false;
        for (DynamicObject lock : Store.query("bos_mutexlock", filter)) {
            released |= Store.delete("bos_mutexlock", lock.getPkValue());
        }
        return released;
    }
}
