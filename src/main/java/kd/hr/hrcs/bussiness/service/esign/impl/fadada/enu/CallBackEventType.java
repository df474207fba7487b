/*
 * Maps Fadada asynchronous callback event names to enum constants and gives each event a function
 * that derives a cache key from the callback parameters. tranEnum finds the constant by its event
 * string through a map built once at class load, and getCallBackKeyFunction exposes the key
 * function. The key functions read the request JSON via CallBackUtil. The four sign-task events
 * key on signTaskId, seal verification on verifyId plus createSerialNo, and free-sign
 * authorization on what CallBackUtil derives from the request.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.hr.hrcs.bussiness.service.esign.util.CallBackUtil;

/**
 * 第三方异步回调类型和缓存key
 */
public enum CallBackEventType {
    /**
     * 签署任务成功
     */
    SIGN_TASK_SIGNED("sign-task-signed", CallBackEventType::getSignTaskSignedCallBackKey),
    /**
     * 签署任务失败
     */
    SIGN_TASK_SIGN_FAILED("sign-task-sign-failed", CallBackEventType::getSignTaskSignFailedCallBackKey),
    /**
     * 签署任务拒签
     */
    SIGN_TASK_SIGN_REJECTED("sign-task-sign-rejected", CallBackEventType::getSignTaskSignRejectedCallBackKey),
    /**
     * 签署任务完成
     */
    SIGN_TASK_FINISHED("sign-task-finished", CallBackEventType::getSignTaskFinishedCallBackKey),
    /**
     * 印章验证任务成功
     */
    SEAL_VERIFY_SUCCESSED("seal-verify-successed", CallBackEventType::getSealCreateCallBackKey),
    /**
     * 印章验证任务失败
     */
    SEAL_VERIFY_FAILED("seal-verify-failed", null),
    /**
     * 公司授权
     */
    CORP_AUTHORIZE("corp-authorize", null),
    /**
     * 自动签署授权任务成功
     */
    SEAL_AUTHORIZE_FREE_SIGN("seal-authorize-free-sign", CallBackEventType::getSealAuthorizeFreeSignCallBackKey);



    /**
     * Event name as sent by Fadada, also the lookup key of cacheMap.
     */
    final String x_FASC_Event;
    /**
     * Null for SEAL_VERIFY_FAILED and CORP_AUTHORIZE, so it must be checked before it is applied.
     */
    final Function<Map<String, String>, String> callBackKeyFunction;

    CallBackEventType(String x_FASC_Event, Function<Map<String, String>, String> callBackKeyFunction) {
        this.x_FASC_Event = x_FASC_Event;
        this.callBackKeyFunction = callBackKeyFunction;
    }

    public String getX_FASC_Event() {
        return x_FASC_Event;
    }

    public Function<Map<String, String>, String> getCallBackKeyFunction() {
        return callBackKeyFunction;
    }



    /**
     * Built after all constants exist; Collectors.toMap would throw IllegalStateException if two
     * constants shared an event string.
     */
    private static final Map<String, CallBackEventType> cacheMap = Arrays.stream(CallBackEventType.values())
            .collect(Collectors.toMap(CallBackEventType::getX_FASC_Event, item -> item));

    /**
     * Returns null for an unknown or null event name.
     */
    public static CallBackEventType tranEnum(String xFASCEvent) {
        return cacheMap.get(xFASCEvent);
    }

    private static String getSealCreateCallBackKey(Map<String, String> paramMap) {
        JSONObject reqParam = CallBackUtil.getReqParamJsonObject(paramMap);

        String createSerialNo = reqParam.getString("createSerialNo");
        // A missing createSerialNo becomes an empty string so the key can still be built; verifyId
        // is passed on even when absent.
        if (createSerialNo == null) {
            createSerialNo = "";
        }

        Long verifyId = reqParam.getLong("verifyId");
        return CallBackUtil.getSealCreateCallBackKey(verifyId, createSerialNo);
    }


    /**
     * All four sign-task events use signTaskId as the key, so the events of one task map to the
     * same cache key.
     */
    private static String getSignTaskSignedCallBackKey(Map<String, String> paramMap) {
        return getSignTaskId(paramMap);
    }

    private static String getSignTaskSignFailedCallBackKey(Map<String, String> paramMap) {
        return getSignTaskId(paramMap);
    }

    private static String getSignTaskSignRejectedCallBackKey(Map<String, String> paramMap) {
        return getSignTaskId(paramMap);
    }

    private static String getSignTaskFinishedCallBackKey(Map<String, String> paramMap) {
        return getSignTaskId(paramMap);
    }

    /**
     * Null when the request JSON has no signTaskId.
     */
    private static String getSignTaskId(Map<String, String> paramMap) {
        JSONObject reqParam = CallBackUtil.getReqParamJsonObject(paramMap);
        return reqParam.getString("signTaskId");
    }

    private static String getSealAuthorizeFreeSignCallBackKey(Map<String, String> paramMap) {
        JSONObject reqParam = CallBackUtil.getReqParamJsonObject(paramMap);
        return CallBackUtil.getSealAuthorizeFreeSignCallBackKey(reqParam);
    }

}
