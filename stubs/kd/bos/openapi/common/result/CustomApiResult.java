/* Stand-in for the host platform: the result of an open-API call (JSON bean: status, errorCode, message, data). */
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {

    private boolean status;
    private String errorCode;
    private String message;
    private T data;

    public CustomApiResult() {
    }

    public static <T> CustomApiResult<T> success(T data) {
        CustomApiResult<T> r = new CustomApiResult<>();
        r.setStatus(true);
        r.setData(data);
        return r;
    }

    public static <T> CustomApiResult<T> fail(String errorCode, String message) {
        CustomApiResult<T> r = new CustomApiResult<>();
        r.setStatus(false);
        r.setErrorCode(errorCode);
        r.setMessage(message);
        return r;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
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

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
