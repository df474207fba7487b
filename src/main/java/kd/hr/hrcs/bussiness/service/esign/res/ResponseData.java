/*
 * Generic result wrapper for the e-sign service layer, holding an int code, a message, a creation
 * timestamp, an optional callback key and detail, and a payload. The static factories choose the
 * code: success uses 100000, plain fail uses 999999, invokeFail uses 99999 for calls that threw or
 * returned nothing, resFail and blank string codes use 99998, and the other fail overloads carry
 * the caller's code. isSuccess tests only for 100000.
 */
package kd.hr.hrcs.bussiness.service.esign.res;

import java.io.Serializable;

import kd.bos.toolkit.utils.StringUtils;

public class ResponseData<T> implements Serializable {

    private static final long serialVersionUID = -385342406219296699L;

    /**
     * These codes are static and not final, so a change to them applies to every later instance.
     */
    private static int invokeFailCode = 99999;
    private static int resFailCode = 99998;

    private int code;
    private String msg;
    private Long timestamp;
    private String callBackKey;
    private String callBackKeyDetail;
    private T data;

    public ResponseData(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        // The timestamp records when the wrapper was built, not when the remote call finished.
        this.timestamp = System.currentTimeMillis();
        this.data = data;
    }

    public ResponseData(int code, String msg, T data, String callBackKey, String callBackKeyDetail) {
        this(code, msg, data);
        this.callBackKey = callBackKey;
        this.callBackKeyDetail = callBackKeyDetail;
    }

    public static <T> ResponseData<T> success() {
        return success(null);
    }

    public static <T> ResponseData<T> success(T data) {
        // Built through the raw constructor, so the generic type is unchecked.
        return new ResponseData(ResCodeEnum.SUCCESS.getCode(), ResCodeEnum.SUCCESS.getMsg(), data);
    }

    public static <T> ResponseData<T> success(T data, String callBackKey, String callBackKeyDetail) {
        return new ResponseData<>(ResCodeEnum.SUCCESS.getCode(), ResCodeEnum.SUCCESS.getMsg(), data, callBackKey, callBackKeyDetail);
    }

    public static <T> ResponseData<T> fail() {
        return fail(null);
    }

    public static <T> ResponseData<T> fail(T data) {
        return new ResponseData(ResCodeEnum.FAIL.getCode(), ResCodeEnum.FAIL.getMsg(), data);
    }

    public static <T> ResponseData<T> fail(int code, String message) {
        return fail(code, message, null);
    }

    public static <T> ResponseData<T> fail(int code, String message, T data) {
        return new ResponseData(code, message, data);
    }

    public static <T> ResponseData<T> invokeFail(String message) {
        return fail(invokeFailCode, message);
    }

    public static <T> ResponseData<T> resFail(String message, T data) {
        return new ResponseData(resFailCode, message, data);
    }

    /**
     * For example, "100000" parses to 100000 and the result reports success, while an empty code
     * gives 99998; a non-numeric code makes Integer.parseInt throw NumberFormatException.
     */
    public static <T> ResponseData<T> fail(String code, String message, T data) {
        if (StringUtils.isBlank(code)) {
            return new ResponseData(resFailCode, message, data);
        }
        return new ResponseData(Integer.parseInt(code), message, data);
    }

    public T getData() {
        return this.data;
    }

    /**
     * Replacing data leaves the code and message unchanged, as SealUtil relies on when it swaps
     * the BaseRes for a URL.
     */
    public void setData(T data) {
        this.data = data;
    }

    /**
     * Success depends only on the code, so fail(100000, msg) still reports success.
     */
    public boolean isSuccess() {
        return ResCodeEnum.SUCCESS.getCode() == this.code;
    }

    public boolean isFail() {
        return !this.isSuccess();
    }

    public String getMsg() {
        return msg;
    }

    public String getCallBackKey() {
        return callBackKey;
    }

    public void setCallBackKey(String callBackKey) {
        this.callBackKey = callBackKey;
    }

    public String getCallBackKeyDetail() {
        return callBackKeyDetail;
    }

    public void setCallBackKeyDetail(String callBackKeyDetail) {
        this.callBackKeyDetail = callBackKeyDetail;
    }
}
