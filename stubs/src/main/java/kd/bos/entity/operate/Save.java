// Stand-in for the host platform's save operation of a bill: the source of the operation events when saving.
package kd.bos.entity.operate;

public class Save {

    private final String operateKey;

    public Save(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
