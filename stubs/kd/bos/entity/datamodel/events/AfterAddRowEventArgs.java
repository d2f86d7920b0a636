// Stand-in for the platform: rows were added to an entry; insertRow is the index of the first.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs {
    private final EntryProp entryProp;
    private final int insertRow;

    public AfterAddRowEventArgs(EntryProp entryProp, int insertRow) {
        this.entryProp = entryProp;
        this.insertRow = insertRow;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int getInsertRow() {
        return insertRow;
    }
}
