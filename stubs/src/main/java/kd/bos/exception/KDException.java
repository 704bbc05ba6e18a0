// Stand-in for the host platform's business exception: a RuntimeException with a message.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }
}
