// Stand-in for the platform: one message of an operation's result.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {
    private final String message;
    private final Object pkValue;

    public OperateInfo(String message, Object pkValue) {
        this.message = message;
        this.pkValue = pkValue;
    }

    public String getMessage() {
        return message;
    }

    public Object getPkValue() {
        return pkValue;
    }
}
