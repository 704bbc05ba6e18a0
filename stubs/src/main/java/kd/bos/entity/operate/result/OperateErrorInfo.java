// Stand-in for the host platform's error of an operation's validation.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {

    private final String message;

    public OperateErrorInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
