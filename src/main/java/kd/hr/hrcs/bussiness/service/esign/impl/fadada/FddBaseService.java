/*
 * Shared base for the provider-side services: holds the provider config and turns it into an API
 * client, access token, corp id and scene business id. Each getter turns low-level failures into a
 * KDBizException with its own error code and a localized message. getOpenApiClient checks appId,
 * appSecret and serverUrl; the two lookup methods at the end build a client for a chosen config id
 * or a contract's stored config instead. The config must be injected through setConfig before any
 * of these are called.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRAssert;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.BaseService;
import kd.hr.hrcs.bussiness.service.esign.api.Config;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.SealUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;

import org.apache.commons.lang3.StringUtils;

public class FddBaseService<F extends Config> extends BaseService<FddConfig> {

    /**
     * Injected per instance through setConfig; every method that reads the config fails with a
     * NullPointerException, wrapped or not depending on the method, if it is unset.
     */
    private FddConfig config;

    @Override
    public void setConfig(FddConfig config) {
        this.config = config;
    }

    @Override
    public FddConfig getConfig() {
        return this.config;
    }

    /**
     * Copied from SealUtil when the instance is built, so later changes to that constant do not
     * reach existing instances.
     */
    public boolean isDevLocalEnv = SealUtil.IS_DEV_LOCAL_ENV;

    /**
     * 获取法大大OpenApiClient
     *
     * @return OpenApiClient 错误信息：getOpenApiClientError
     */
    public OpenApiClient getOpenApiClient() throws KDBizException {
        // An IllegalArgumentException is rethrown as is, whether it comes from initConfig or the
        // checks. Every other exception is wrapped with code getOpenApiClientError, including a
        // KDBizException thrown by initConfig.
        try {
            // 调用配置的initConfig方法获取openApiClient
            FddConfig fddConfig = getConfig();
            // initConfig returns an Object, so a config that does not produce an OpenApiClient
            // fails with ClassCastException and is wrapped below.
            OpenApiClient openApiClient = (OpenApiClient) fddConfig.initConfig();
            // 验证openApiClient的参数是否为空
            checkOpenApiClient(openApiClient);
            // 返回openApiClient对象
            return openApiClient;
        } catch (IllegalArgumentException e) {
            // 抛出异常
            throw e;
        } catch (Exception e) {
            // 抛出异常
            throw new KDBizException(e,
                new ErrorCode("getOpenApiClientError",
                    ResManager.loadKDString("获取法大大OpenApiClient失败，具体错误请查看日志！",
                        HrcsBusinessRes.FddBaseService_1.resId(), "hrmp-hrcs-business", new Object[0])),
                new Object[0]);
        }
    }

    /**
     * 校验OpenApiClient
     */
    public void checkOpenApiClient(OpenApiClient openApiClient) {
        // 断言：企业appId不能为空
        HRAssert.notBlank(openApiClient.getAppId(), "appId must not be blank");
        // 断言：企业appSecret不能为空
        HRAssert.notBlank(openApiClient.getAppSecret(), "appSecret must not be blank");
        // 断言：serverUrl不能为空（测试或生产）
        HRAssert.notBlank(openApiClient.getServerUrl(), "serverUrl must not be blank");
    }

    /**
     * 获取法大大的AccessToken
     *
     * @return AccessToken 错误信息：getAccessTokenError
     */
    public String getAccessToken(OpenApiClient openApiClient) throws KDBizException {
        try {
            // Any exception from the helper, checked or not, is wrapped with code
            // getAccessTokenError and kept as the cause.
            return FddServiceHelper.getAccessToken(openApiClient);
        } catch (Exception e) {
            // 抛出异常
            throw new KDBizException(e,
                new ErrorCode("getAccessTokenError",
                    ResManager.loadKDString("获取法大大AccessToken失败，具体错误请查看日志！",
                        HrcsBusinessRes.FddBaseService_2.resId(), "hrmp-hrcs-business", new Object[0])),
                new Object[0]);
        }
    }

    /**
     * 获取法大大的OpenCorpId
     *
     * @return OpenCorpId 错误信息：getOpenCorpIdError
     */
    public String getOpenCorpId() throws KDBizException {
        // Only a failure such as an unset config gets the getOpenCorpIdError code; a null or blank
        // thirdCorpId is returned unchanged.
        try {
            // 获取法大大OpenCorpId
            FddConfig fddConfig = getConfig();
            return fddConfig.getThirdCorpId();
        } catch (Exception e) {
            // 抛出异常
            throw new KDBizException(e,
                new ErrorCode("getOpenCorpIdError",
                    ResManager.loadKDString("获取法大大OpenCorpId失败，具体错误请查看日志！",
                        HrcsBusinessRes.FddBaseService_3.resId(), "hrmp-hrcs-business", new Object[0])),
                new Object[0]);
        }
    }

    /**
     * 获取法大大的通道场景编码（业务Id）
     *
     * @return 通道场景编码业务Id 错误信息：getBusinessIdError
     */
    public String getBusinessId() throws KDBizException {

        try {
            // Reads the scene code from the config's custom parameters; a value that is not a
            // String throws ClassCastException, which is wrapped below.
            String businessId = (String) getConfig().getExtParam().get("businessId");
            // Null, empty and whitespace-only values are all rejected, so callers never receive a
            // blank business id.
            if (StringUtils.isBlank(businessId)) {
                // 抛出异常
                throw new KDBizException(
                    new ErrorCode("getBusinessIdError",
                        ResManager.loadKDString("场景码【businessId】未在服务商集成应用自定义参数配置。",
                            HrcsBusinessRes.FddBaseService_4.resId(), "hrmp-hrcs-business", new Object[0])),
                    new Object[0]);
            } else {
                return businessId;
            }
        } catch (KDBizException e) {
            // Rethrown unchanged so the configuration message built above is not replaced by the
            // generic failure message below.
            throw e;
        } catch (Exception e) {
            throw new KDBizException(e,
                new ErrorCode("getBusinessIdError",
                    ResManager.loadKDString("获取法大大businessId失败，具体错误请查看日志！",
                        HrcsBusinessRes.FddBaseService_5.resId(), "hrmp-hrcs-business", new Object[0])),
                new Object[0]);
        }
    }

    /**
     * 根据配置id获取第三方签约客户端
     */
    public OpenApiClient getOpenApiClientByConfig(Long configId) {
        // Builds the client straight from the stored app info for that id, without the blank
        // checks that getOpenApiClient applies.
        ESignAppInfo eSignAppInfo = ESignAppCfgUtil.getESignAppInfo(configId);
        return new OpenApiClient(eSignAppInfo.getAppId(), eSignAppInfo.getAppSecret(), eSignAppInfo.getServerUrl());
    }

    /**
     * 根据签约流程Id获取第三方签约客户端
     *
     * @param contractNo 业务唯一id
     */
    public OpenApiClient getOpenApiClientByContractNo(String contractNo) {
        SignFlowService signFlowService = new SignFlowService();
        DynamicObject flowSignDyn = signFlowService.queryOneByNo(contractNo);
        // A missing flow record, or one whose signconfig.id is 0, falls back to the current
        // config. Any other id builds the client from the config that record names.
        if (flowSignDyn == null || flowSignDyn.getLong("signconfig.id") == 0L) {
            // Unlike getOpenApiClient, this fallback neither checks the client's fields nor wraps
            // exceptions from initConfig.
            return (OpenApiClient) getConfig().initConfig();
        } else {
            return getOpenApiClientByConfig(flowSignDyn.getLong("signconfig.id"));
        }
    }


}
