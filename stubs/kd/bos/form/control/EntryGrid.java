// Stand-in for the platform: the grid of an entry, with its selected rows.
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        addListener(listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        this.selectRows = rows.clone();
    }
}
