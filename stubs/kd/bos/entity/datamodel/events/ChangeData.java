// Stand-in for the platform: one changed value: the record it is on, its row, old and new value.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private final DynamicObject dataEntity;
    private final int rowIndex;
    private final int parentRowIndex;
    private final Object oldValue;
    private final Object newValue;

    public ChangeData(DynamicObject dataEntity, int rowIndex, int parentRowIndex, Object oldValue, Object newValue) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
        this.parentRowIndex = parentRowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
