/*
 * Supplies the Fadada access token for an app configuration, reusing a cached token when possible.
 * getAccessToken looks in the hrcs application cache under a digest of the app id, secret and
 * server URL. On a miss it calls getAccessTokenResp, which either returns a local mock token or
 * calls the token service and unwraps the token string, and the result is cached for
 * CACHE_TIMEOUT. A failed lookup is reported as a KDBizException pointing the user to the provider
 * configuration.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.mock.FddMock;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.DealUtil;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.SealUtil;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.client.ServiceClient;
import kd.hr.hrcs.esign3rd.fadada.v51.res.service.AccessTokenRes;

import org.springframework.util.DigestUtils;

/**
 * FDD服务助手
 */
public class FddServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(FddServiceHelper.class);
    /**
     * Lifetime passed with each cache put, so a new token is fetched at most once per period per
     * app configuration unless the entry is evicted sooner.
     */
    private static final int CACHE_TIMEOUT = 600;

    /**
     * 测试连通性 获取认证token
     */
    public static String getAccessToken(OpenApiClient openApiClient) throws KDBizException {
        String cacheKey = getCacheKey(openApiClient);
        String accessToken = HRAppCache.get("hrcs").get(cacheKey, String.class);
        // An empty cached value is treated as a miss, the same as a missing one.
        if (HRStringUtils.isEmpty(accessToken)) {
            ResponseData accessTokenResp = getAccessTokenResp(openApiClient);
            if (accessTokenResp.isFail()) {
                throw new KDBizException(ResManager.loadKDString(
                        "当前电子签服务商集成应用配置信息配置不正确，请先到菜单【HR通用服务>HR电子签管理平台>电子签服务商】检查参数配置。",
                        HrcsBusinessRes.FddServiceHelper_1.resId(), "hrmp-hrcs-business", new Object[0]));
            }
            // On success data holds the bare token string, as set by getAccessTokenResp.
            accessToken = (String) accessTokenResp.getData();
            HRAppCache.get("hrcs").put(cacheKey, accessToken, CACHE_TIMEOUT);
        }
        return accessToken;
    }

    /**
     * Does not throw for call failures: each error path returns a failed ResponseData, which
     * getAccessToken turns into its own exception.
     */
    public static ResponseData getAccessTokenResp(OpenApiClient openApiClient) {

        try {
            ServiceClient serviceClient = new ServiceClient(openApiClient);
            //本地联调走mock
            if (SealUtil.IS_DEV_LOCAL_ENV) {
                return ResponseData.success(FddMock.getAccessToken(openApiClient));
            }

            ResponseData responseData = DealUtil.execute("getAccessToken", null, serviceClient::getAccessToken, openApiClient);
            if (responseData.isFail()) {
                return responseData;
            }
            BaseRes<AccessTokenRes> res = (BaseRes<AccessTokenRes>) responseData.getData();
            // Replaces the wrapped BaseRes in data with just the token string before returning.
            responseData.setData(res.getData().getAccessToken());
            return responseData;
        } catch (Exception e) {
            // Any exception, including a response without a data part, becomes a generic failure
            // whose details go only to the log.
            ResponseData responseData = ResponseData.invokeFail(ResManager.loadKDString("获取accessToken失败，具体错误请查看日志！", HrcsBusinessRes.FddServiceHelper_2.resId(), "hrmp-hrcs-business", new Object[0]));
            LOGGER.warn("invoke fdd getAccessToken execution occurred exception", e.getMessage(), e);
            return responseData;
        }
    }

    private static String getCacheKey(OpenApiClient openApiClient) {
        // Each distinct combination of app id, secret and server URL gets its own cache entry; the
        // MD5 hex digest keeps the key at a fixed 32 characters.
        String key = openApiClient.getAppId() + openApiClient.getAppSecret() + openApiClient.getServerUrl();
        return DigestUtils.md5DigestAsHex(key.getBytes(StandardCharsets.UTF_8));
    }
}
