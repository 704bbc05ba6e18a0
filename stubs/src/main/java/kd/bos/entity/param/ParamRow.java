// Stand-in for the host platform's stored value of one parameter item at one org, and whether that org locks it.
package kd.bos.entity.param;

public class ParamRow {

    private final Object value;
    private final boolean lock;

    public ParamRow(Object value, boolean lock) {
        this.value = value;
        this.lock = lock;
    }

    public Object getValue() {
        return value;
    }

    public boolean isLock() {
        return lock;
    }
}
