/*
 * A generic reply wrapper that fastjson fills from the reply body. OpenApiClient.invoke then
 * overwrites httpStatusCode and success, so those two reflect the client's own checks rather than
 * fields of the body.
 */
package kd.hr.hrcs.esign3rd.fadada.bean.base;

/**
 * 应答基类：业务码 100000 为成功，httpStatusCode 为服务端的 HTTP 状态。
 */
public class BaseRes<T> {

    public static final String SUCCESS_CODE = "100000";

    private String code;
    private String msg;
    private T data;
    private Integer httpStatusCode;
    /**
     * Set true only when the HTTP status was 200 and code equals SUCCESS_CODE. A
     * default-constructed instance stays false.
     */
    private boolean success;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Integer getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(Integer httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
