// Stand-in for the platform: what an operation does to stored records, by its type: save; submit,
// audit and unaudit (which also set the status, billstatus or status, to B, C or A); delete;
// "set <field>=<value>" (a declared operation that writes one field); any other type does nothing.
package standin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class Operations {
    private Operations() {
    }

    /** The type of an operation key on a form or entity: as its metadata declares, else the key itself. */
    public static String type(String number, String operationKey) {
        JSONObject json = Meta.find(number);
        JSONObject operations = json == null ? null : json.getJSONObject("operations");
        return operations != null && operations.containsKey(operationKey) ? operations.getString(operationKey) : operationKey;
    }

    /** True when the type writes records (so the caller has run it). */
    public static boolean run(String type, String entity, DynamicObject record, OperationResult result) {
        String status = "submit".equals(type) ? "B" : "audit".equals(type) ? "C" : "unaudit".equals(type) ? "A" : null;
        if ("delete".equals(type)) {
            Store.delete(entity, record.getPkValue());
        } else if ("save".equals(type) || status != null) {
            String field = record.getDataEntityType().getProperty("billstatus") != null ? "billstatus" : "status";
            if (status != null && record.getDataEntityType().getProperty(field) != null) {
                record.set(field, status);
            }
            Store.save(record);
        } else if (type.startsWith("set ")) {
            String[] assignment = type.substring(4).split("=", 2);
            record.set(assignment[0].trim(), assignment[1].trim());
            Store.save(record);
        } else {
            return false;
        }
        result.getSuccessPkIds().add(record.getPkValue());
        return true;
    }
}
