// Stand-in for the platform: locks on records, kept as bos_mutexlock records until released.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

public interface DataMutex extends Closeable {
    /** The holder of the lock on a record in a group, or null when it is not locked. */
    Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey);

    boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean strict);

    @Override
    void close() throws IOException;
}
