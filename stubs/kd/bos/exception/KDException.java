/* Stand-in for the host platform: the host's base runtime exception, carrying an error code. */
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(String message) {
        this(new ErrorCode("", message), null, new Object[0]);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this(errorCode, null, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        this(errorCode, cause, args);
    }

    private KDException(ErrorCode errorCode, Throwable cause, Object[] args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args == null ? new Object[0] : args;
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        if (errorCode == null) {
            return null;
        }
        String msg = errorCode.getMessage();
        if (msg != null && args != null && args.length > 0) {
            try {
                return String.format(msg, args);
            } catch (RuntimeException e) {
                return msg;
            }
        }
        return msg;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
