// Stand-in for the platform: one message of an operation's result.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {
    private final String message;

    public OperateInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
