// Stand-in for the platform: writes records to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/**
 * Stores records in memory; update here just saves, so it also inserts records not yet stored,
 * unlike the platform's update.
 */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] records) {
        Object[] ids = new Object[records.length];
        for (int i = 0; i < records.length; i++) {
            Store.save(records[i]);
            ids[i] = records[i].getPkValue();
        }
        return ids;
    }

    public static Object[] save(DynamicObject record) {
        return save(new DynamicObject[]{record});
    }

    public static void update(DynamicObject[] records) {
        save(records);
    }

    public static void update(DynamicObject record) {
        save(record);
    }
}
