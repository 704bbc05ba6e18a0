/*
 * Maps each user-parameter kind to the one-character code that getValue returns.
 */
package kd.bos.param.constant;

/**
 * 用户参数类型，取值写入 T_BAS_USERPARAMETER.FISLISTOPTION（"0" 为用户选项，"1" 为列表选项）。
 */
public enum UserParaType {

    DEFAULT("0"),

    LIST("1");

    private final String value;

    UserParaType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
