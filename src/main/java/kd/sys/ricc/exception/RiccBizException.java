/*
 * Unchecked exception for business errors; each constructor passes its message and cause unchanged
 * to RuntimeException.
 */
package kd.sys.ricc.exception;

/**
 * 实施配置中心业务异常
 */
public class RiccBizException extends RuntimeException {

    private static final long serialVersionUID = 2398145073410985061L;

    public RiccBizException() {
        super();
    }

    public RiccBizException(String message) {
        super(message);
    }

    public RiccBizException(String message, Throwable cause) {
        super(message, cause);
    }

    public RiccBizException(Throwable cause) {
        super(cause);
    }
}
