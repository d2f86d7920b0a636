// Stand-in for the platform: an entity's runtime metadata: its root entity with the operations its
// metadata declares ("operations": key to type; "operationNames": key to caption).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.operation.Operation;

public class EntityMetadata {
    private final RootEntity rootEntity;

    public EntityMetadata(JSONObject meta) {
        List<Operation> operations = new ArrayList<>();
        JSONObject declared = meta.getJSONObject("operations");
        JSONObject names = meta.getJSONObject("operationNames");
        if (declared != null) {
            for (String key : declared.keySet()) {
                operations.add(new Operation(key, names == null ? null : names.getString(key)));
            }
        }
        this.rootEntity = new RootEntity(operations);
    }

    public RootEntity getRootEntity() {
        return rootEntity;
    }

    /** The main entity of the metadata. */
    public static class RootEntity {
        private final List<Operation> operations;

        RootEntity(List<Operation> operations) {
            this.operations = operations;
        }

        public List<Operation> getOperations() {
            return operations;
        }
    }
}
