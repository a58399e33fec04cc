/* Stand-in for the host platform: the result of a web API call (JSON bean: success, errorCode, message, data). */
package kd.bos.entity.api;

public class ApiResult {

    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public ApiResult() {
    }

    public static ApiResult fail(String message) {
        ApiResult r = new ApiResult();
        r.setSuccess(false);
        r.setMessage(message);
        return r;
    }

    public static ApiResult fail(String message, String errorCode) {
        ApiResult r = fail(message);
        r.setErrorCode(errorCode);
        return r;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
