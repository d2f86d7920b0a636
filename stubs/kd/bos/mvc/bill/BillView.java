// Stand-in for the platform: an open bill or base data form: it loads its record by pk, or
// creates a new one, and its operations save, submit, audit, unaudit and delete that record.
package kd.bos.mvc.bill;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import standin.Client;
import standin.Meta;
import standin.Operations;
import standin.Store;

public class BillView extends FormView {
    public BillView(FormShowParameter parameter, IFormView parent) {
        super(parameter, parent);
    }

    @Override
    protected void loadData() {
        Object pk = parameter instanceof BillShowParameter ? Store.idOf(((BillShowParameter) parameter).getPkId()) : null;
        if (pk == null) {
            super.loadData();
            return;
        }
        DynamicObject record = Store.load(Meta.entityOf(formId), pk);
        if (record == null) {
            throw new IllegalStateException("no record " + pk + " of " + formId);
        }
        model.setDataEntity(record);
        fire(p -> p.afterLoadData(new EventObject(this)));
    }

    @Override
    protected void execute(String type, OperationResult result) {
        DynamicObject data = model.getDataEntity();
        if ("refresh".equals(type)) {
            Object pk = Store.idOf(data.getPkValue());
            if (pk != null && Store.load(formId, pk) != null) {
                model.setDataEntity(Store.load(formId, pk));
            }
            updateView();
        } else if (Operations.run(type, Meta.entityOf(formId), data, result)) {
            model.setDataChanged(false);
        } else {
            super.execute(type, result);
        }
    }

    /** The record's current state, recorded for the reader of the output. */
    public void printRecord() {
        Client.record(this, "record " + Store.toJson(model.getDataEntity()));
    }
}
