// Stand-in for the sibling module kd.mpscmm (msplan): the calculation runtime reached by name. It
// keeps the run log; the calculation engine itself is not rebuilt.
package standin.services;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Meta;
import standin.Store;

public class IMRPCalcRuntimeService {
    /** Creates a run log of the given entity, waiting to run, and gives its id. */
    public Long initRuntime(String logEntity) {
        DynamicObject log = new DynamicObject(Meta.type(logEntity));
        log.set("runstate", "A");
        Store.save(log);
        return (Long) log.getPkValue();
    }

    /** Marks the run log started and gives its id (the id the caller opens the log with). */
    public Long startCalc(Long logId, Object context, Object orgId, String orgName, String planEntity, String title,
                          String logEntity) {
        DynamicObject log = Store.load(logEntity, logId);
        if (log == null) {
            throw new IllegalStateException("no run log " + logId + " of " + logEntity);
        }
        log.set("runstate", "B");
        Store.save(log);
        return logId;
    }
}
