// Stand-in for the platform: bill numbers from the code rule of an entity (a bos_coderule record:
// a prefix and the next number of its sequence); null when the entity has no rule.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Store;

public class CodeRuleServiceHelper {
    public static synchronized String getNumber(String entity, DynamicObject record, String orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", new QFilter("entity", "=", entity).toArray());
        if (rule == null) {
            return null;
        }
        int next = Math.max(1, rule.getInt("nextseq"));
        rule.set("nextseq", next + 1);
        Store.save(rule);
        return (rule.getString("prefix") == null ? "" : rule.getString("prefix")) + String.format("%04d", next);
    }
}
