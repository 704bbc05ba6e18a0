// Stand-in for the host platform's tip shown at a field.
package kd.bos.form;

public class FieldTip {

    public enum FieldTipType {
        Error, Warning, Info
    }

    private final FieldTipType tipType;
    private final String fieldKey;
    private final String msg;

    public FieldTip(FieldTipType tipType, String fieldKey, String msg) {
        this.tipType = tipType;
        this.fieldKey = fieldKey;
        this.msg = msg;
    }

    public FieldTipType getTipType() {
        return tipType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getMsg() {
        return msg;
    }
}
