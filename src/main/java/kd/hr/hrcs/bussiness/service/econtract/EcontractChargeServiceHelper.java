/*
 * Calls a remote charging service to query, bind and unbind a tid and to send an SMS verification
 * code, and reads or updates charge registration records. Each public call loads the registration
 * record from ChargeSiteService, builds its own parameter map and hands both to invokeSiteService.
 * That method fetches a token, validates, posts JSON to the tenant's configured domain plus a
 * fixed path, and writes success, msg and result into a result map the caller owns. It returns
 * true on failure, so each caller's if-branch is the error path, and getJSONObjectResult wraps
 * every outcome as success, msg and data.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.HttpClientUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * <p>电子证照计费工具类</p>
 */
public class EcontractChargeServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(EcontractChargeServiceHelper.class);

    /**
     * Connection timeout in milliseconds, read through Integer.getInteger from the system property
     * httpclient.connectionTimeout; it falls back to 3000 when that property is unset or not an
     * integer.
     */
    private static int DEFAULT_CONNECTIONTIMEOUT = Integer.getInteger("httpclient.connectionTimeout", 3000);

    /**
     * Read timeout in milliseconds, passed to postjson together with the connection timeout.
     */
    private static int DEFAULT_READTIMEOUT = 65000;

    /**
     * 查询tid信息
     */
    private static final String FIND_TID_INFO_URL = "/ctrl/tenantobtain/findKBCOrderInfo";

    /**
     * 发送验证码
     */
    private static final String SEND_SMS_URL = "/tenant/cloud_auth/sendVerCodeForBind";

    /**
     * 绑定信息
     */
    private static final String BIND_TID_URL = "/tenant/cloud_auth/bind_tid";

    /**
     * 解绑
     */
    private static final String UNBIND_TID_URL = "/ctrl/tenantobtain/unbindKBCOrder";

    /**
     * 获取计费域名地址
     * @return 计费域名地址
     */
    public static String getChargeDoman() {
        // The value is looked up per tenant and prefixed directly to the path constants, which
        // already start with a slash, so a configured domain ending in a slash gives a double
        // slash.
        return SystemPropertyUtils.getProptyByTenant("kd.hr.hrcs.econtract.chargeDomain", RequestContext.get().getTenantId());
    }

    /**
     * 解绑
     */
    public static JSONObject unBindTid(String tid) {
        Map<String,Object> resultMap = new HashMap(16);
        DynamicObject dynamicObject = ChargeSiteService.getDynamicObject();
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("tid", tid);
        // The unbind body carries the record's serviceid under the key serviceId, whereas bind and
        // SMS send the same field under tenantId.
        paramMap.put("serviceId", dynamicObject.getString("serviceid"));
        if(invokeSiteService(dynamicObject, resultMap, paramMap, UNBIND_TID_URL)) {
            // The msg starts as whatever invokeSiteService stored (a validation text, "Http
            // IOException" or "Http result is null"), or empty if none. A raw result is stored on
            // failure only when the response code is not "0", and its errorMessage field then
            // replaces msg, possibly with null.
            String msg = resultMap.get("msg") == null ? "" : (String) resultMap.get("msg");
            Object result = resultMap.get("result");
            if (result != null && !"".equals(result)) {
                JSONObject jsonResult = JSON.parseObject((String) result);
                msg = jsonResult.getString("errorMessage");
            }
            return getJSONObjectResult(false, msg, null);
        }
        return getJSONObjectResult(true, null, null);
    }

    /**
     * 绑定tid
     */
    public static JSONObject bindTid(String tid, String phone, String smsCode) {
        Map<String,Object> resultMap = new HashMap(16);
        DynamicObject dynamicObject = ChargeSiteService.getDynamicObject();
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("tid", tid);
        paramMap.put("phone", phone);
        paramMap.put("verCode", smsCode);
        paramMap.put("tenantId", dynamicObject.getString("serviceid"));
        if(invokeSiteService(dynamicObject, resultMap, paramMap, BIND_TID_URL)) {
            String msg = resultMap.get("msg") == null ? "" : (String) resultMap.get("msg");
            Object result = resultMap.get("result");
            if (result != null && !"".equals(result)) {
                JSONObject jsonResult = JSON.parseObject((String) result);
                // Bind failures read the text from the response field info rather than
                // errorMessage.
                msg = jsonResult.getString("info");
            }
            return getJSONObjectResult(false, msg, null);
        }
        return getJSONObjectResult(true, null, null);
    }

    /**
     * 发送验证码
     * @param phone 手机号
     */
    public static JSONObject sendSmsCode(String phone){
        Map<String,Object> resultMap = new HashMap(16);
        DynamicObject dynamicObject = ChargeSiteService.getDynamicObject();
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("phone", phone);
        paramMap.put("tenantId", dynamicObject.getString("serviceid"));
        if(invokeSiteService(dynamicObject, resultMap, paramMap, SEND_SMS_URL)) {
            String msg = resultMap.get("msg") == null ? "" : (String) resultMap.get("msg");
            Object result = resultMap.get("result");
            if (result != null && !"".equals(result)) {
                JSONObject jsonResult = JSON.parseObject((String) result);
                msg = jsonResult.getString("errorMessage");
            }
            return getJSONObjectResult(false, msg, null);
        }
        return getJSONObjectResult(true, null, null);
    }

    /**
     * 查询tid信息
     */
    public static JSONObject getTidInfo(String tid){
        Map<String,Object> resultMap = new HashMap(16);
        DynamicObject dynamicObject = ChargeSiteService.getDynamicObject();
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("tid", tid);
        // Only tid goes in the body here; the service id still travels in the tenantId header set
        // by invokeSiteService.
        if(invokeSiteService(dynamicObject, resultMap, paramMap, FIND_TID_INFO_URL)) {
            String msg = resultMap.get("msg") == null ? "" : (String) resultMap.get("msg");
            Object result = resultMap.get("result");
            if (result != null && !"".equals(result)) {
                JSONObject jsonResult = JSON.parseObject((String) result);
                msg = jsonResult.getString("errorMessage");
            }
            return getJSONObjectResult(false, msg, null);
        }
        //正常返回结果
        JSONObject data = new JSONObject();
        // On success resultMap holds the full response text; fastjson's getJSONObject gives null
        // when data is absent, so an empty body object is replaced by null in that case.
        Object result = resultMap.get("result");
        if (result != null && !"".equals(result)) {
            JSONObject jsonResult = JSON.parseObject((String) result);
            data =jsonResult.getJSONObject("data");
        }
        return getJSONObjectResult(true, null, data);
    }

    /**
     * Always puts all three keys; msg is null on success and data is null for every call except a
     * successful tid lookup.
     */
    private static JSONObject getJSONObjectResult(boolean success,String msg,JSONObject data) {
        //封装返回结果
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("success",success);
        jsonObject.put("msg",msg);
        jsonObject.put("data",data);
        return jsonObject;
    }

    /**
     * 调用计费服务，结果（success、msg、result）写入resultMap
     *
     * @return 调用失败时返回true
     */
    private static boolean invokeSiteService(DynamicObject dynamicObject, Map<String, Object> resultMap, Map<String, Object> paramMap, String url){
        // 获取access_token
        String token = ChargeTokenCallbackServiceHelper.getToken(dynamicObject);
        // 校验数据
        if (!isValide(resultMap, dynamicObject, token)) {
            // isValide has already written success=false and a localized msg, so no request is
            // sent.
            return Boolean.TRUE;
        }
        // 请求头
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json");
        headerMap.put("access_token", token);
        // The tenantId header is the registration record's serviceid, not the request context's
        // tenant id.
        headerMap.put("tenantId", dynamicObject.getString("serviceid"));
        // 日志中隐藏token
        Map<String, String> logHeaderMap = new HashMap<>(headerMap);
        // The copy lets the real headers keep the token while only the logged copy shows the mask.
        logHeaderMap.put("access_token", "******");
        // 请求
        String result = "";
        String chargeDomain = getChargeDoman();
        // For example, a domain value D with BIND_TID_URL becomes D +
        // "/tenant/cloud_auth/bind_tid".
        url = chargeDomain + url;
        LOGGER.info(MessageFormat.format("begin to invoke site service, paramMap : {0}, chargeUrl : {1}, headerMap : {2}", JSON.toJSONString(paramMap), url, JSON.toJSONString(logHeaderMap)));
        try {
            result = HttpClientUtils.postjson(url, headerMap, JSON.toJSONString(paramMap), DEFAULT_CONNECTIONTIMEOUT, DEFAULT_READTIMEOUT);
        } catch (Exception exception) {
            LOGGER.error("ChargeReduceSiteService http post error :", exception);
            resultMap.put("success", false);
            // Any exception, not only I/O, ends here; no result key is stored, so callers return
            // this fixed msg.
            resultMap.put("msg", "Http IOException");
            return Boolean.TRUE;
        }
        LOGGER.info(MessageFormat.format("end to invoke site service, result : {0}", result));
        // 结果解析
        if (HRStringUtils.isEmpty(result) || result.equals("null")) {
            resultMap.put("success", false);
            resultMap.put("msg", "Http result is null");
            return Boolean.TRUE;
        } else {
            // The code is compared as a string, so a response without a code field yields null and
            // is a failure; a non-JSON body makes parseObject throw, and that exception is not
            // caught in this method.
            String code = JSONObject.parseObject(result).getString("code");
            if (!"0".equals(code)) {
                resultMap.put("success", false);
                // No msg is stored on this branch, so callers default to an empty msg unless the
                // result supplies one.
                resultMap.put("result", result);
                return Boolean.TRUE;
            } else {
                resultMap.put("success", true);
                resultMap.put("msg", "");
                resultMap.put("result", result);
                // Returning false signals success to every caller.
                return Boolean.FALSE;
            }
        }
    }

    /**
     * 判断是否是超时MOCK
     */
    private static boolean isChargeTimeoutMock(String key) {
        String updatecharge ;
        boolean isChargeTimeout = false;
        // Reads the per-tenant property kd.hr.hrcs.chargeapi.mock.<key>.enable; empty or absent
        // means false, otherwise Boolean.parseBoolean enables it only for "true" in any letter
        // case.
        updatecharge = SystemPropertyUtils.getProptyByTenant("kd.hr.hrcs.chargeapi.mock." + key + ".enable", RequestContext.get().getTenantId());
        if(HRStringUtils.isNotEmpty(updatecharge)) {
            isChargeTimeout = Boolean.parseBoolean(updatecharge);
        }
        return isChargeTimeout;
    }

    /**
     * 校验数据
     */
    private static boolean isValide(Map<String, Object> map, DynamicObject dynamicObject, String token) {
        // 用户未注册
        if (dynamicObject == null) {
            // The null check must come first because the next check dereferences the record.
            map.put("success", false);
            map.put("msg", ResManager.loadKDString("用户未注册", "ChargeReduceSiteService_1", "hrmp-hrcs-business", new Object[0]));
            LOGGER.info("reduceSite user is not register");
            return false;
        }
        // 校验用户解绑状态
        if (dynamicObject.getString("userstatus").equals("0")) {
            // A userstatus of "0" stops the call with the localized "unbound" message.
            map.put("success", false);
            map.put("msg", ResManager.loadKDString("用户已解绑", "ChargeReduceSiteService_5", "hrmp-hrcs-business", new Object[0]));
            LOGGER.info("reduceSite user is unbound");
            return false;
        }
        // token为空
        if (HRStringUtils.isEmpty(token)) {
            // The token is checked last, so an unregistered or unbound user gets that message even
            // when no token was obtained.
            map.put("success", false);
            map.put("msg", ResManager.loadKDString("token获取失败", "ChargeReduceSiteService_4", "hrmp-hrcs-business", new Object[0]));
            LOGGER.info("reduceSite token is not find");
            return false;
        }
        return true;
    }

    /**
     * 查询计费记录信息
     */
    public static DynamicObject getChargeInfo(Object id) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_chargeregister");
        // Looks the record up by primary key in hrcs_chargeregister and returns it as loaded.
        DynamicObject dynamicObject = serviceHelper.queryOne(id);
        return dynamicObject;
    }

    /**
     * 更新tid
     */
    public static void updateChargeTid(Object id, String tid) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_chargeregister");
        DynamicObject dynamicObject = serviceHelper.queryOne(id);
        // The record is loaded fresh and only tid is changed before updateOne writes the whole
        // record back.
        dynamicObject.set("tid", tid);
        serviceHelper.updateOne(dynamicObject);
    }

}
