// Stand-in for the platform: rows were added to an entry; insertRow is the index of the first.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs {
    private final EntryProp entryProp;
    private final RowDataEntity[] rowDataEntities;
    private final int insertRow;

    public AfterAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities, int insertRow) {
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
        this.insertRow = insertRow;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }

    public int getInsertRow() {
        return insertRow;
    }
}
