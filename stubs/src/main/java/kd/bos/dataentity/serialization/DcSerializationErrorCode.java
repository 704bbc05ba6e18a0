// Stand-in for the host platform's serialization error codes.
package kd.bos.dataentity.serialization;

public enum DcSerializationErrorCode {
    ITEMNOEXIST("ItemNotExist"),
    TYPENOTFOUND("TypeNotFound");

    private final String code;

    DcSerializationErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
