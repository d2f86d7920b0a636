// Stand-in for the platform: an entity's field tree: the entity, its header fields and its entries
// with their fields (node id = field key); a reference field holds the header fields of the entity
// it references (node id = key.field). Entry keys, "seq" and, unless asked for, the primary key are
// left out.
package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import standin.Meta;

public class EntityParseHelper {
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType entityType = parameter.getEntityType();
        TreeNode root = new TreeNode("", entityType.getName(), entityType.getDisplayName().toString());
        for (EntityType type : entityType.getAllEntities().values()) {
            TreeNode parent = root;
            if (type != entityType) {
                parent = new TreeNode(root.getId(), type.getName(), type.getDisplayName().toString());
                root.addChild(parent);
            }
            for (DynamicProperty property : type.getProperties()) {
                String key = property.getName();
                boolean pk = "id".equals(key) && type == entityType && parameter.isIncludePKField();
                if (property instanceof EntryProp || "seq".equals(key) || "id".equals(key) && !pk || isOf(property, parameter.getForbidClassTypes())) {
                    continue;
                }
                TreeNode node = new TreeNode(parent.getId(), key, property.getDisplayName().toString());
                parent.addChild(node);
                if (property instanceof BasedataProp && ((BasedataProp) property).getBaseEntityId() != null
                        && !isOf(property, parameter.getForbidRefPropFieldTypes())) {
                    for (DynamicProperty refField : Meta.type(((BasedataProp) property).getBaseEntityId()).getProperties()) {
                        if (!(refField instanceof EntryProp) && !isOf(refField, parameter.getForbidClassTypes())) {
                            node.addChild(new TreeNode(key, key + "." + refField.getName(),
                                    node.getText() + "." + refField.getDisplayName()));
                        }
                    }
                }
            }
        }
        return root;
    }

    private static boolean isOf(DynamicProperty property, Iterable<Class<?>> kinds) {
        for (Class<?> kind : kinds) {
            if (kind.isInstance(property)) {
                return true;
            }
        }
        return false;
    }
}
