/*
 * Builds and sends the request for a URL at which a client company grants password-free use of its
 * seals. Every call takes a fresh OpenApiClient and access token from the shared base service, so
 * the provider config must be set before this runs.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrcs.bussiness.service.esign.api.AcrossCorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.bo.SealAuthInfo;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.SealUtil;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealFreeSignUrlReq;

/**
 * 跨企业授权服务实现
 */
public class FddAcrossCorporateAuth extends FddBaseService<FddConfig> implements AcrossCorporateAuth {
    private static final Log LOGGER = LogFactory.getLog(FddAcrossCorporateAuth.class);

    @Override
    public ResponseData getSealFreeSignUrl(SealAuthInfo sealAuthInfo) {
        // 获取OpenApiClient
        OpenApiClient openApiClient = getOpenApiClient();
        // 组装参数
        GetSealFreeSignUrlReq req = new GetSealFreeSignUrlReq();
        // Gets the token with the client just built, so both come from the same config; a token
        // failure is raised as a KDBizException with code getAccessTokenError.
        req.setAccessToken(getAccessToken(openApiClient));
        String openCorpId = sealAuthInfo.getOpenCorpId();
        req.setOpenCorpId(openCorpId);
        Set<Object> sealIds = sealAuthInfo.getSealIds();
        // Seal ids arrive as Objects and go through String.valueOf before parsing, so Integer 42
        // and "42" both become 42L; a non-numeric id throws NumberFormatException.
        List<Long> targetSealIds =
            sealIds.stream().map(item -> Long.parseLong(String.valueOf(item))).collect(Collectors.toList());
        req.setSealIds(targetSealIds);
        // 业务Id
        req.setBusinessId(getBusinessId());
        // The business id set just above is required: a blank one stops the request with a
        // KDBizException before the provider is called.
        req.setClientUserId(sealAuthInfo.getClientUserId());
        // 调用法大大并封装返回结果
        return SealUtil.getSealFreeSignUrl(sealAuthInfo, openApiClient, req);
    }

    @Override
    public String getCurBusinessId() {
        return getBusinessId();
    }
}
