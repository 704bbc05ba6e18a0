// Stand-in for the host platform's serialization error, carrying an error code.
package kd.bos.dataentity.exception;

public class SerializationException extends RuntimeException {

    private final String code;

    public SerializationException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
