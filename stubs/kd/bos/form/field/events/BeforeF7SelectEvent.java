// Stand-in for the platform: a lookup about to open on a reference field. The list show parameter
// is the lookup list: its filters limit the rows offered. A listener may cancel the lookup.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final FormShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, FormShowParameter parameter) {
        super(source);
        this.property = property;
        this.formShowParameter = parameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** Limits the rows the lookup offers. */
    public void addCustomQFilter(QFilter filter) {
        ((ListShowParameter) formShowParameter).getListFilterParameter().getQFilters().add(filter);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
