// Stand-in for the platform: an open report form. Its filter fields (the form's metadata fields)
// start with the values of the filter items it was opened with.
package kd.bos.mvc.report;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportShowParameter;

public class ReportView extends FormView {
    public ReportView(FormShowParameter parameter, IFormView parent) {
        super(parameter, parent);
    }

    @Override
    protected void loadData() {
        super.loadData();
        if (parameter instanceof ReportShowParameter && ((ReportShowParameter) parameter).getQueryParam() != null) {
            Map<String, Object> items = ((ReportShowParameter) parameter).getQueryParam().getFilter().getFilterItems();
            items.forEach((field, value) -> {
                if (model.getDataEntityType().getProperty(field) != null) {
                    model.getDataEntity().set(field, value);
                }
            });
        }
    }
}
