// Stand-in for the platform: an operation run from a view.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
