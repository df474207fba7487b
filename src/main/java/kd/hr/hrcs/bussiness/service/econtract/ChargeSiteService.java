/*
 * Deducts, restores and queries usage points for the registered e-signature account by calling a
 * remote charging service over HTTP. Each entry point loads the account with getDynamicObject and
 * checks it and its access token through isValide. It then sends a POST or GET to the charging
 * domain plus a fixed path. Outcomes go back in a string-keyed map whose "success" and "msg"
 * entries callers read. A per-tenant system property can swap each HTTP call for a sleep of the
 * read timeout, which simulates a stalled service.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.HttpClientUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.http.conn.ConnectTimeoutException;

public class ChargeSiteService {

    private static final Log LOGGER = LogFactory.getLog(ChargeSiteService.class);

    /**
     * Connect timeout in milliseconds, read from the JVM system property
     * httpclient.connectionTimeout and falling back to 3000.
     */
    private static int DEFAULT_CONNECTIONTIMEOUT = Integer.getInteger("httpclient.connectionTimeout", 3000);

    /**
     * Read timeout in milliseconds; it is also how long the mock mode sleeps.
     */
    private static int DEFAULT_READTIMEOUT = 65000;

    // 点数回补URL
    private static final String RESUME_SITE_URL = "/ctrl/record/reducecount/resume";
    // 合同签署流程 请求点数URL
    private static final String REDUCE_SITE_URL = "/ctrl/record/reduceSite";
    // 账户所有服务的点数信息URL
    private static final String REDUCE_CNT_URL = "/ctrl/site/card/";

    // 点数回补方法
    public static Map<String, Object> resumeSite(String requestId) {

        Map<String, Object> resultMap = new HashMap<>(16);

        // An empty request id returns at once, before any account lookup or remote call.
        if (HRStringUtils.isEmpty(requestId)) {
            resultMap.put("success", false);
            resultMap.put("msg", ResManager.loadKDString("操作ID为空", "ChargeReduceSiteService_6", "hrmp-hrcs-business", new Object[0]));
            LOGGER.info("requestId is null");
            return resultMap;
        }

        //获取账户
        DynamicObject dynamicObject = getDynamicObject();

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("requestId", requestId);
        // 点数回补
        boolean returnFalg = invokeSiteService(dynamicObject, resultMap, paramMap, RESUME_SITE_URL);
        if (returnFalg) {
            resultMap.put("msg", ResManager.loadKDString("站点(流量)回补失败", "ChargeReduceSiteService_7", "hrmp-hrcs-business", new Object[0]));
            return resultMap;
        }

        return resultMap;
    }

    // 点数扣减
    public static Map<String, Object> reduceSite(String contractNum, String requestId) {

        Map<String, Object> resultMap = new HashMap<>(16);

        if (HRStringUtils.isEmpty(contractNum)) {
            resultMap.put("success", false);
            resultMap.put("msg", ResManager.loadKDString("合同编号为空", "ChargeReduceSiteService_0", "hrmp-hrcs-business", new Object[0]));
            LOGGER.info("reduceSite contractNum is null");
            return resultMap;
        }

        //获取账户
        DynamicObject dynamicObject = getDynamicObject();

        Map<String, Object> paramMap = new HashMap<>();
        // The account's serviceid field is sent as the tenant id the charging service deducts
        // from.
        paramMap.put("tenantId", dynamicObject.getString("serviceid"));
        paramMap.put("requestURI", "/kdcontract/sign/signSingle");
        paramMap.put("clientIP", getClientIP());
        paramMap.put("requestId", requestId);

        // 点数扣减
        boolean returnFalg = invokeSiteService(dynamicObject, resultMap, paramMap, REDUCE_SITE_URL);
        // Same convention as resumeSite: on failure the generic deduction message replaces any
        // earlier message.
        if (returnFalg) {
            resultMap.put("msg", ResManager.loadKDString("扣减失败", "ChargeReduceSiteService_2", "hrmp-hrcs-business", new Object[0]));
            return resultMap;
        }

        return resultMap;
    }

    private static String getClientIP() {
        // The login IP may hold a comma-separated chain, and only the first entry is kept, so
        // "a,b" becomes "a"; a null IP is reported as "unknown".
        String clientIP = RequestContext.get().getLoginIP();
        if(clientIP == null) {
            LOGGER.info("get login ip null.");
            clientIP = "unknown";
        }
        else {
            clientIP = clientIP.split(",")[0];
        }
        return clientIP;
    }

    /**
     * Returns true on failure and false on success, so the flag reads as "should stop". resultMap
     * is filled in place and paramMap is sent as the POST form parameters.
     */
    private static boolean invokeSiteService(DynamicObject dynamicObject, Map<String, Object> resultMap, Map<String, Object> paramMap, String siteUrl) {

        // 获取接口认证需要的 token
        String token = ChargeTokenCallbackServiceHelper.getToken(dynamicObject);
        // isValide has already put success false and a message into resultMap.
        if (!isValide(resultMap, dynamicObject, token)){
            return true;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("access_token", token);

        String resultStr = "";
        String domain = EcontractChargeServiceHelper.getChargeDoman();
        String chargeUrl = domain + siteUrl;


        LOGGER.info(MessageFormat.format("begin to invoke site service, paramMap : {0}, chargeUrl : {1}", JSON.toJSONString(paramMap), chargeUrl));

        // 发 post 请求
        try {
            // Both resume and reduce share the "reduceSite" mock key. After the sleep resultStr
            // stays empty, so the call ends in the "Http result is null" branch.
            if (isChargeTimeoutMock("reduceSite")) {
                LOGGER.info("invoke site service chargeTimeoutMockStart,is ready to sleep {}ms", DEFAULT_READTIMEOUT);
                Thread.sleep(DEFAULT_READTIMEOUT);
                LOGGER.info("invoke site service chargeTimeoutMockEnd", DEFAULT_READTIMEOUT);
            } else {
                resultStr = HttpClientUtils.post(chargeUrl, headers, paramMap, DEFAULT_CONNECTIONTIMEOUT, DEFAULT_READTIMEOUT);
            }
        } catch (ConnectTimeoutException connectTimeoutException) {
            throw new KDBizException(new ErrorCode("1119", ResManager.loadKDString(
                "访问电子签服务失败，请查看网络环境是否通畅，或联系运维人员进行网络环境依赖检查，参见社区帮助文档《电子合同整体流程说明》。",
                "HRHttpClientUtils_1", "hrmp-hrcs-formplugin", new Object[0])),
                ResManager.loadKDString(
                "访问电子签服务失败，请查看网络环境是否通畅，或联系运维人员进行网络环境依赖检查，参见社区帮助文档《电子合同整体流程说明》。",
                "HRHttpClientUtils_1", "hrmp-hrcs-formplugin", new Object[0]));
        } catch (Exception e) {
            LOGGER.error("ChargeReduceSiteService http post error :", e);
            resultMap.put("success", false);
            resultMap.put("msg", "Http IOException");
            return true;
        }
        LOGGER.info(MessageFormat.format("end to invoke site service, result : {0}", resultStr));
        // A blank body and the literal text "null" are both treated as no response.
        if (HRStringUtils.isEmpty(resultStr) || resultStr.equals("null")) {
            resultMap.put("success", false);
            resultMap.put("msg", "Http result is null");
            return true;
        }

        JSONObject resultJson = JSON.parseObject(resultStr);
        String result = resultJson.getString("code");

        // Any code other than the string "0", including a missing code, counts as failure. No
        // message is set here because callers supply their own.
        if (!"0".equals(result)) {
            resultMap.put("success", false);
            return true;
        }
        resultMap.put("success", true);
        // The account's short organisation name is returned only on success.
        resultMap.put("orgsimplename", dynamicObject.getString("orgsimplename"));
        return false;
    }

    /**
     * Asks getSiteInfo for the detailed form, which adds siteSubTotalInfos to the result.
     */
    public static Map<String, Object> getSiteDetail() {
        return getSiteInfo(true);
    }

    private static Map<String, Object> getSiteInfo(boolean isDetail) {

        //获取账户
        DynamicObject dynamicObject = getDynamicObject();

        Map<String, Object> resultMap = new HashMap<>(16);

        // apiSuccess records whether the charging service answered at all. It is kept apart from
        // success, which also needs a matching service entry.
        resultMap.put("apiSuccess", false);

        // 获取接口认证需要的 token
        String token = ChargeTokenCallbackServiceHelper.getToken(dynamicObject);
        if (!isValide(resultMap, dynamicObject, token)) {
            return resultMap;
        }
        // 设置电签账户id
        resultMap.put("chargeServiceId", dynamicObject.getLong("id"));
        Map<String, String> headers = new HashMap<>();
        headers.put("access_token", token);

        // This overload issues a GET and returns null instead of writing into resultMap.
        JSONObject jsonRet = invokeSiteService(dynamicObject, headers, REDUCE_CNT_URL);

        // Null covers an HTTP error, a parse failure and the mock sleep.
        if (jsonRet == null) {
            resultMap.put("success", false);
            resultMap.put("msg", "getReduceCount result is null");
            return resultMap;
        }

        String result = jsonRet.getString("code");

        // 接口调用成功
        resultMap.put("apiSuccess", true);

        // apiSuccess is already true, so a non-zero code still reports that the service answered,
        // with its errorMessage as msg.
        if ("0".equals(result)) {
            JSONArray dataList = jsonRet.getJSONArray("data");
            // Entries are scanned in order and the first one whose cloudServiceId is 8 is
            // returned. An entry without that key defaults to 0 and is skipped.
            for (Object data : dataList) {
                Map<String, Object> sericeMap = SerializationUtils.fromJsonString(data.toString(), Map.class);
                // The cast works only when the deserialised number is an Integer.
                int serviceId = (Integer)sericeMap.getOrDefault("cloudServiceId", 0);
                // 8 为电子签章服务
                if(serviceId == 8) {
                    return getResultMap(isDetail, dynamicObject, resultMap, sericeMap);
                }
            }
            // Reached when no entry matches, which includes an empty data list.
            resultMap.put("success", false);
            resultMap.put("msg", ResManager.loadKDString("没有找到电子签章服务", "ChargeReduceSiteService_3", "hrmp-hrcs-business", new Object[0]));

        }
        else {
            resultMap.put("success", false);
            resultMap.put("msg", jsonRet.getString("errorMessage"));
        }
        LOGGER.info(MessageFormat.format("getReduceCount return map: {0}", resultMap));

        return resultMap;
    }

    /**
     * Copies the point counts and service name from the matched entry, plus the account's
     * serviceid and organisation name, into resultMap and returns that same map.
     */
    private static Map<String, Object> getResultMap(boolean isDetail, DynamicObject dynamicObject, Map<String, Object> resultMap, Map<String, Object> sericeMap) {
        resultMap.put("success", true);
        resultMap.put("reduceCount", sericeMap.get("reduceCount"));
        resultMap.put("totalSite", sericeMap.get("totalSite"));
        resultMap.put("availabledSite", sericeMap.get("availabledSite"));
        resultMap.put("cloudServiceId", sericeMap.get("cloudServiceId"));
        resultMap.put("serviceName", sericeMap.get("serviceName"));
        resultMap.put("serviceid", dynamicObject.getString("serviceid"));
        resultMap.put("orgsimplename", dynamicObject.getString("orgsimplename"));
        if(isDetail) {
            resultMap.put("siteSubTotalInfos", sericeMap.get("siteSubTotalInfos"));
        }
        // 返回数据
        return resultMap;
    }

    /**
     * The account's serviceid is appended to the path, giving domain + "/ctrl/site/card/" +
     * serviceid.
     */
    private static JSONObject invokeSiteService(DynamicObject dynamicObject, Map<String, String> headers,  String siteUrl) {
        String resultStr = "";

        String domain = EcontractChargeServiceHelper.getChargeDoman();
        String chargeUrl = domain + siteUrl + dynamicObject.getString("serviceid");

        JSONObject jsonRet = null;
        try {

            // The "getReduceCount" mock key leaves jsonRet null, so the caller reports
            // "getReduceCount result is null".
            if (isChargeTimeoutMock("getReduceCount")) {
                LOGGER.info("getReduceCount chargeTimeoutMockStart,is ready to sleep {}ms", DEFAULT_READTIMEOUT);
                Thread.sleep(DEFAULT_READTIMEOUT);
                LOGGER.info("getReduceCount chargeTimeoutMockEnd", DEFAULT_READTIMEOUT);

            }
            else {
                resultStr = HttpClientUtils.get(chargeUrl, headers, null, DEFAULT_CONNECTIONTIMEOUT, DEFAULT_READTIMEOUT);
                LOGGER.info(MessageFormat.format("invokeSiteService result : {0}", resultStr));
                jsonRet = JSON.parseObject(resultStr);
            }
        } catch (Exception e) {
            LOGGER.error("httpGetError,url={},{}", chargeUrl, e.getMessage());
        }
        return jsonRet;
    }

    /**
     * Checks run in order, and the first failure writes success false and a message, then returns
     * false: the account is missing, then userstatus is "0", then the token is empty.
     */
    private static boolean isValide(Map<String, Object> resultMap, DynamicObject dynamicObject, String token) {
        if (dynamicObject == null) {
            resultMap.put("success", false);
            resultMap.put("msg", ResManager.loadKDString("用户未注册", "ChargeReduceSiteService_1", "hrmp-hrcs-business", new Object[0]));
            LOGGER.info("reduceSite user is not register");
            return false;
        }
        // A userstatus of "0" is reported as an unbound account.
        if (dynamicObject.getString("userstatus").equals("0")) {
            resultMap.put("success", false);
            resultMap.put("msg", ResManager.loadKDString("用户已解绑", "ChargeReduceSiteService_5", "hrmp-hrcs-business", new Object[0]));
            LOGGER.info("reduceSite user is unbound");
            return false;
        }
        if (HRStringUtils.isEmpty(token)) {
            resultMap.put("success", false);
            resultMap.put("msg", ResManager.loadKDString("token获取失败", "ChargeReduceSiteService_4", "hrmp-hrcs-business", new Object[0]));
            LOGGER.info("reduceSite token is not find");
            return false;
        }
        return true;
    }

    /**
     * Status "0" is included in the filter so that an unbound account is still found. isValide can
     * then report it as unbound instead of as unregistered.
     */
    public static DynamicObject getDynamicObject() {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_chargeregister");
        Set<String> userstatusSet = new HashSet<>();
        userstatusSet.add("0");
        userstatusSet.add("1");

        DynamicObject dynamicObject = hrBaseServiceHelper.loadDynamicObject(new QFilter("userstatus", "in", userstatusSet));
        return dynamicObject;
    }

    private static boolean isChargeTimeoutMock(String key) {
        boolean isChargeTimeout = false;
        // The property name is built from the key, for example
        // kd.hr.hrcs.chargeapi.mock.reduceSite.enable, and looked up for the current tenant. An
        // absent or empty value leaves mocking off, and Boolean.parseBoolean is true only for
        // "true" in any case.
        String updatecharge = SystemPropertyUtils.getProptyByTenant("kd.hr.hrcs.chargeapi.mock." + key + ".enable", RequestContext.get().getTenantId());
        if(HRStringUtils.isNotEmpty(updatecharge)) {
            isChargeTimeout = Boolean.parseBoolean(updatecharge);
        }
        return isChargeTimeout;
    }
}
