// Stand-in for the platform: a list view as the plug-ins see it.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    List<Long> getSelectedMainOrgIds();

    ControlFilters getControlFilters();
}
