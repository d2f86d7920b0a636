// Stand-in for the platform: a lock to take on a record for an operation.
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private String operationKey;
    private String entityNumber;
    private String dataObjId;
    private boolean strict;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public void setDataObjId(String dataObjId) {
        this.dataObjId = dataObjId;
    }

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }
}
