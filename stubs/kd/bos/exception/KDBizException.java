/* Stand-in for the host platform: a business exception whose message is shown to the user. */
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(String message, Throwable cause) {
        super(message, cause);
    }

    public KDBizException(Throwable cause) {
        super(cause);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
