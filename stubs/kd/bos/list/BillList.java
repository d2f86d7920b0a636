// Stand-in for the platform: the grid of a list view: its rows, selection and filters.
package kd.bos.list;

import java.util.Arrays;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;
import standin.Client;

public class BillList extends Control {
    private final FilterParameter clientQueryFilterParameter = new FilterParameter();
    private final FilterParameter queryFilterParameter = new FilterParameter();
    private final FilterParameter filterParameter = new FilterParameter();

    private ListView list() {
        return (ListView) getView();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public EntityType getEntityType() {
        return list().getModel().getDataEntityType();
    }

    public void selectRows(int[] rows) {
        list().selectIndexes(rows);
        Client.record(getView(), "selectRows " + Arrays.toString(rows));
    }

    public void removeSelectRow(String pk) {
        list().unselect(pk);
        Client.record(getView(), "removeSelectRow " + pk);
    }

    public void restoreSelection(String unused) {
    }

    public void refresh() {
        list().refresh();
    }

    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }
}
