// Stand-in for the platform: an operation of a view (its key and its options).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class AbstractOperate {
    private final String operateKey;
    private final OperateOption option;

    public AbstractOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
