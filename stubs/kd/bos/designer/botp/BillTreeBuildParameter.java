// Stand-in for the platform: what an entity's field tree is built from: the entity, whether its
// primary key is offered, the field kinds left out and the reference kinds not opened.
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {
    private final MainEntityType entityType;
    private boolean includePKField;
    private final List<Class<?>> forbidClassTypes = new ArrayList<>();
    private final List<Class<?>> forbidRefPropFieldTypes = new ArrayList<>();

    public BillTreeBuildParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    /** Field kinds left out of the tree. */
    public List<Class<?>> getForbidClassTypes() {
        return forbidClassTypes;
    }

    /** Reference field kinds offered without the fields of the records they reference. */
    public List<Class<?>> getForbidRefPropFieldTypes() {
        return forbidRefPropFieldTypes;
    }
}
