// Stand-in for the sibling module rccp (cloud mmc): the rough-cut capacity planning service reached
// by name. Starting a run creates its log with the evaluation parameters; the capacity
// calculation itself is not rebuilt.
package standin.services;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Store;

public class roughCutCapacityPlanningService {
    /**
     * Starts an RCCP run of an evaluation plan for an organization, both by number: data holds the
     * new log's id, or errorMsg the reason when the plan or the organization is not found.
     */
    public Map<String, Object> runRccp(String planNumber, String orgNumber, String evaluationParamJson) {
        Map<String, Object> result = new HashMap<>();
        List<DynamicObject> plans = Store.query("rccp_evaplan", new QFilter("number", "=", planNumber));
        List<DynamicObject> orgs = Store.query("bos_org", new QFilter("number", "=", orgNumber));
        if (plans.isEmpty() || orgs.isEmpty()) {
            result.put("errorMsg", plans.isEmpty() ? "粗能力方案不存在：" + planNumber : "组织不存在：" + orgNumber);
            return result;
        }
        DynamicObject log = new DynamicObject(Meta.type("rccp_evalog"));
        log.set("evaplan", plans.get(0));
        log.set("org", orgs.get(0));
        log.set("evalparam", evaluationParamJson);
        Store.save(log);
        result.put("data", log.getPkValue());
        return result;
    }
}
