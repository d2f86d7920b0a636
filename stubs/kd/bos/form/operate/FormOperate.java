// Stand-in for the platform: an operation run from a view.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String type, IFormView view, OperateOption option) {
        super(operateKey, type, view, option);
    }
}
