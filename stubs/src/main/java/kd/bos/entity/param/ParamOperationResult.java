// Stand-in for the host platform's result of a parameter save.
package kd.bos.entity.param;

public class ParamOperationResult {

    private boolean success;
    private String messeage;

    public ParamOperationResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMesseage() {
        return messeage;
    }

    public void setMesseage(String messeage) {
        this.messeage = messeage;
    }
}
