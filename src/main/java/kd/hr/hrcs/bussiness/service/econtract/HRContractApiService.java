/*
 * Each public method packs its arguments into a map, either through the three-pair params helper
 * or by converting SignCloudReqParam to a JSONObject, and hands it with an API path to invoke.
 * invoke reads the base address from a tenant property and serializes the map to JSON. It signs
 * appId, a millisecond timestamp and that body with the secret, posts it, and parses the reply
 * without checking it. The only state is the appId and appSecret set at construction, and appId
 * also goes into several bodies as csAppId. Missing configuration and I/O failures surface as
 * KDBizException.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.HttpClientUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.esign.IHRESignApiService;
import kd.hr.hrcs.common.model.econtract.SignCloudReqParam;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;

import org.apache.commons.io.IOUtils;

/**
 * 电子合同签署服务的客户端：以合同主体的应用 ID 与秘钥签名，把每个调用以 JSON 发到租户属性
 * kd.hr.hrcs.econtract.signDomain 指定的服务地址，返回服务应答（code 为 0 表示成功，data 为数据，msg 为错误信息）。
 */
public class HRContractApiService implements IHRESignApiService {

    private static final Log LOGGER = LogFactory.getLog(HRContractApiService.class);

    private static final String SIGN_DOMAIN = "kd.hr.hrcs.econtract.signDomain";
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 65000;

    /**
     * Sent as the appId header on every call, and as csAppId in the bodies of the auth-result,
     * status, refresh and cancel calls.
     */
    private final String appId;
    /**
     * Used only as the key for OpenApiClient.sign in invoke; it is not placed in headers or body.
     */
    private final String appSecret;

    public HRContractApiService(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    @Override
    public Map<String, Object> uploadTemplate(String templateName, String positionJson, String provider, String cloudSignType) {
        // params takes exactly three pairs, so any fourth field is put afterwards.
        Map<String, Object> params = params("templateName", templateName, "position", positionJson, "provider", provider);
        params.put("signType", cloudSignType);
        return invoke("template/upload", params);
    }

    /**
     * 获取个人认证地址：参数依次为姓名、证件类型、证件号、手机号、应用 ID、认证结果通知地址、认证完成跳转地址、认证方式、服务商。
     */
    @Override
    public Map<String, Object> mobileAuthUrl(String name, String certType, String certNo, String mobile, String csAppId,
                                             String notifyUrl, String frontUrl, String verifyWay, String provider) {
        // The nine fields exceed the helper's three pairs, so they are built in three batches and
        // merged; all keys differ, so putAll overwrites nothing.
        Map<String, Object> params = params("name", name, "certType", certType, "certNo", certNo);
        params.putAll(params("mobile", mobile, "csAppId", csAppId, "notifyUrl", notifyUrl));
        params.putAll(params("frontUrl", frontUrl, "verifyWay", verifyWay, "provider", provider));
        return invoke("auth/url", params);
    }

    @Override
    public Map<String, Object> queryAuthResult(String userId, String provider) {
        // csAppId is taken from this instance, so the lookup runs under the app this client was
        // built with.
        return invoke("auth/result", params("userId", userId, "provider", provider, "csAppId", appId));
    }

    @Override
    public Map<String, Object> queryAuthResult(String userId, String provider, String csAppId, String csAppSecret) {
        // A new client is built with the other app's credentials, so both the signature and the
        // csAppId sent belong to that app rather than to this one.
        return new HRContractApiService(csAppId, csAppSecret).queryAuthResult(userId, provider);
    }

    /**
     * 上传待签合同：参数依次为合同编号、模板 ID、服务商、文件名、文件内容。
     */
    @Override
    public Map<String, Object> uploadContract(String contractNo, String templateId, String provider, String fileName,
                                              InputStream contractFile) {
        Map<String, Object> params = params("contractNo", contractNo, "templateId", templateId, "provider", provider);
        params.put("fileName", fileName);
        try {
            // The whole stream is read into memory and sent Base64-encoded, and closing it is left
            // to the caller; a read failure becomes KDBizException carrying only the message.
            params.put("content", Base64.getEncoder().encodeToString(IOUtils.toByteArray(contractFile)));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return invoke("contract/upload", params);
    }

    @Override
    public Map<String, Object> toHandSign(SignCloudReqParam signReqParam, String provider) {
        // Passes no template, so no signType is added.
        return toHandSign(signReqParam, provider, null);
    }

    /**
     * 发起手签，返回手签地址；合同模板给出签署类型。
     */
    public Map<String, Object> toHandSign(SignCloudReqParam signReqParam, String provider, DynamicObject contTplDyo) {
        // The bean becomes a JSONObject, which is a Map, so provider and signType can be added
        // before sending.
        JSONObject params = (JSONObject) JSON.toJSON(signReqParam);
        params.put("provider", provider);
        // Without a template the signType key is absent rather than null.
        if (contTplDyo != null) {
            params.put("signType", contTplDyo.getString("signtype"));
        }
        return invoke("contract/hand-sign", params);
    }

    /**
     * 企业签章：参数依次为合同编号、签章 ID、是否盖骑缝章、是否显示签署时间（"1" 显示）。
     */
    @Override
    public Map<String, Object> sign(String contractNo, Long signatureId, Boolean acrosspageSign, String signatureShowTime) {
        Map<String, Object> params = params("contractNo", contractNo, "acrosspageSign", acrosspageSign, "signatureShowTime", signatureShowTime);
        // sign and defaultSign share the company-sign endpoint: this one names a signature ID,
        // while defaultSign sends defaultSignature=true and no ID.
        params.put("signatureId", signatureId);
        return invoke("contract/company-sign", params);
    }

    /**
     * 以合同主体的默认签章签章，参数同 sign。
     */
    @Override
    public Map<String, Object> defaultSign(String contractNo, Long signatureId, Boolean acrosspageSign, String signatureShowTime) {
        Map<String, Object> params = params("contractNo", contractNo, "acrosspageSign", acrosspageSign, "signatureShowTime", signatureShowTime);
        params.put("defaultSignature", true);
        return invoke("contract/company-sign", params);
    }

    @Override
    public Map<String, Object> signPDF(String csAppId, String contractNo, File pdfFile) {
        try {
            Map<String, Object> params = params("csAppId", csAppId, "contractNo", contractNo, "fileName", pdfFile.getName());
            // The file is read wholly into memory; an IOException from reading is rethrown as
            // KDBizException with its message.
            params.put("content", Base64.getEncoder().encodeToString(Files.readAllBytes(pdfFile.toPath())));
            return invoke("contract/sign-pdf", params);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public Map<String, Object> getHandSignURL(SignCloudReqParam signReqParam) {
        // The bean is sent as converted, with no provider added.
        return invoke("contract/hand-sign-url", (JSONObject) JSON.toJSON(signReqParam));
    }

    /**
     * 某用户对合同的签署状态：参数依次为合同编号、用户 ID。
     */
    @Override
    public Map<String, Object> getSignStatus(String contractNo, String userId) {
        return invoke("contract/sign-status", params("contractNo", contractNo, "userId", userId, "csAppId", appId));
    }

    @Override
    public Map<String, Object> getSignStatus(String contractNo) {
        // userId is put with a null value, and fastjson omits null map values by default, so the
        // body carries contractNo and csAppId.
        return invoke("contract/sign-status", params("contractNo", contractNo, "csAppId", appId, "userId", null));
    }

    @Override
    public Map<String, Object> refresh(String contractNo) {
        return invoke("contract/refresh", params("contractNo", contractNo, "csAppId", appId, "userId", null));
    }

    @Override
    public Map<String, Object> cancel(String contractNo) {
        return invoke("contract/cancel", params("contractNo", contractNo, "csAppId", appId, "userId", null));
    }

    /**
     * Builds an insertion-ordered map from three key/value pairs; a repeated key keeps the last
     * value.
     */
    private static Map<String, Object> params(String k1, Object v1, String k2, Object v2, String k3, Object v3) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put(k1, v1);
        params.put(k2, v2);
        params.put(k3, v3);
        return params;
    }

    /**
     * 签名并发送，返回应答；服务地址未配置或服务不可达时抛出业务异常。
     */
    private Map<String, Object> invoke(String api, Map<String, Object> params) {
        // The base address is read on every call for the current request's tenant, so a changed
        // property applies without rebuilding the client.
        String domain = SystemPropertyUtils.getProptyByTenant(SIGN_DOMAIN, RequestContext.get().getTenantId());
        if (HRStringUtils.isEmpty(domain)) {
            throw new KDBizException(ResManager.loadKDString("电子合同签署服务地址未配置", "HRContractApiService_1", "hrmp-hrcs-business"));
        }
        String body = JSON.toJSONString(params);
        String timestamp = String.valueOf(System.currentTimeMillis());
        Map<String, String> headers = new HashMap<>(4);
        headers.put("appId", appId);
        headers.put("timestamp", timestamp);
        // The signed text is appId, timestamp and the exact body string joined by newlines, e.g.
        // "a\n123\n{...}"; the same body string is posted below.
        headers.put("sign", OpenApiClient.sign(appSecret, appId + "\n" + timestamp + "\n" + body));
        // Adds a slash only when missing: domain "h" or "h/" with api "auth/url" both give
        // "h/auth/url".
        String url = domain.endsWith("/") ? domain + api : domain + "/" + api;
        try {
            // The reply is logged in full and parsed as-is; code, data and msg are left for the
            // caller to inspect.
            String result = HttpClientUtils.postjson(url, headers, body, CONNECT_TIMEOUT, READ_TIMEOUT);
            LOGGER.info("econt*** {} result: {}", api, result);
            return JSON.parseObject(result);
        } catch (IOException e) {
            // Only IOException is translated to the network message here; other failures propagate
            // unchanged.
            LOGGER.error("econt*** {} fail", api, e);
            throw new KDBizException(ResManager.loadKDString("访问电子签服务失败，请查看网络环境是否通畅。", "HRHttpClientUtils_1", "hrmp-hrcs-formplugin"));
        }
    }
}
