// Stand-in for the sibling module mrp (cloud mmc): the material supply assessment runner reached by
// name. Starting a run creates its log; the assessment engine itself is not rebuilt.
package standin.services;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Store;

public class IAssRunnerService {
    /**
     * Starts an assessment run of a plan for an organization: status A with the new log's id, or
     * status B with the reason when the plan or the organization is not found. The caller passes
     * 0 as the source log id.
     */
    public Map<String, Object> assStarter(long orgId, long planId, long sourceLogId, long bizPlanId) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject plan = Store.load("mrp_assplan", planId);
        if (plan == null || Store.load("bos_org", orgId) == null) {
            result.put("status", "B");
            result.put("errorMsg", plan == null ? "物料供应评估方案不存在：" + planId : "组织不存在：" + orgId);
            return result;
        }
        DynamicObject log = new DynamicObject(Meta.type("mrp_assmaterial_log"));
        int count = Store.query("mrp_assmaterial_log", new QFilter("plangram", "=", planId)).size();
        log.set("number", plan.getString("number") + "-" + (count + 1));
        log.set("plangram", planId);
        log.set("bizplan", bizPlanId);
        log.set("org", orgId);
        log.set("calculatestatus", "B");
        log.set("createtime", new Date());
        Store.save(log);
        result.put("status", "A");
        result.put("logId", log.getPkValue());
        return result;
    }
}
