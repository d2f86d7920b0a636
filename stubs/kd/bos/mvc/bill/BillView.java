// Stand-in for the platform: an open bill or base data form: it loads its record by pk, or
// creates a new one, and its operations save, submit, audit, unaudit and delete that record.
package kd.bos.mvc.bill;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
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
        DynamicObject record = Store.load(formId, pk);
        if (record == null) {
            throw new IllegalStateException("no record " + pk + " of " + formId);
        }
        model.setDataEntity(record);
    }

    @Override
    protected void execute(String type, OperationResult result) {
        DynamicObject data = model.getDataEntity();
        if ("refresh".equals(type)) {
            DynamicObject stored = Store.load(formId, data.getPkValue());
            if (stored != null) {
                model.setDataEntity(stored);
            }
            updateView();
        } else if (!Operations.run(type, formId, data, result)) {
            super.execute(type, result);
        }
    }
}
