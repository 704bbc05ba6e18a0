/*
 * Two parameter kinds, each carrying a string equal to its constant name, which getType returns.
 */
package kd.bos.param;

/**
 * 参数类型，用于生成参数缓存键。
 */
public enum ParameterType {

    App("App"),

    Public("Public");

    private final String type;

    ParameterType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
