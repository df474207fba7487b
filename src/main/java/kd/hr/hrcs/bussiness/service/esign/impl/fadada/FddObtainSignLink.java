/*
 * Returns the personal hand-sign URL for a contract when its template's signtype is "2" or "3";
 * for other types the SignRespParam carries no URL. The URL is kept in the sign flow's extension
 * map under personSignUrl. A saved URL is reused, and only when none exists is one fetched from
 * the sign-task API for the "person" actor and written back. Later calls for the same contract are
 * then answered from the saved value without a remote request.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.esign.ESignConfigService;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.ObtainSignLink;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.utils.ResultUtil;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.client.SignTaskClient;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.SignTaskActorGetUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.SignTaskActorGetUrlRes;

public class FddObtainSignLink extends FddBaseService<FddConfig> implements ObtainSignLink {

    @Override public SignRespParam getHandSignUrl(String contractNo, SignReqParam signReqParam) {
        SignRespParam signRespParam = new SignRespParam(contractNo);
        // The contract template is found from signReqParam, and its signtype field decides whether
        // any URL is produced.
        DynamicObject contTplDyo = ESignConfigService.getDynamiTplDyo(signReqParam);

        // 电子签约类型
        String signType = contTplDyo.getString("signtype");
        if ("2".equals(signType) || "3".equals(signType)) {

            SignFlowService signFlowService = new SignFlowService();
            DynamicObject signFlowDyn = signFlowService.queryOneByNo(contractNo);
            Map<String, String> signFlowExtMap = signFlowService.getExtMap(signFlowDyn);
            // 优先使用已保存的签署地址，否则获取后写回signFlowExtMap
            String signUrl = signFlowExtMap.get("personSignUrl");
            // A non-empty saved URL short-circuits the remote call entirely.
            if (!HRStringUtils.isEmpty(signUrl)) {
                signRespParam.setHandSignUrl(signUrl);
            } else {
                signUrl = getPersonSignUrl(signType, signFlowExtMap.get("signTaskId"),
                    signReqParam);
                // An empty fetched URL is neither set nor saved, so the next call tries the
                // platform again.
                if (!HRStringUtils.isEmpty(signUrl)) {
                    signRespParam.setHandSignUrl(signUrl);
                    signFlowExtMap.put("personSignUrl", signUrl);
                    // The whole extension map is written back, keeping signTaskId and the other
                    // keys next to the new personSignUrl.
                    signFlowService.saveExtMap(contractNo, signFlowExtMap);
                }
            }
        }

        return signRespParam;
    }

    /**
     * 获取个人签署地址
     */
    private String getPersonSignUrl(String signType, String signTaskId,  SignReqParam signReqParam) {
        // Stays null when signType is neither "2" nor "3".
        String handSignUrl = null;
        if ("2".equals(signType) || "3".equals(signType)) {
            // The client is chosen by the contract number inside signReqParam, not by the caller's
            // contractNo argument.
            OpenApiClient openApiClient = getOpenApiClientByContractNo(signReqParam.getContractNo());
            SignTaskClient signTaskClient = new SignTaskClient(openApiClient);

            String accessToken = FddServiceHelper.getAccessToken(openApiClient);

            SignTaskActorGetUrlReq signTaskActorGetUrlReq = new SignTaskActorGetUrlReq();
            signTaskActorGetUrlReq
                .setActorId("person");
            // The hand-sign front-end URL from signReqParam is sent as the redirect URL for the
            // signing page.
            signTaskActorGetUrlReq.setRedirectUrl(signReqParam.getHandSignFrontUrl());
            signTaskActorGetUrlReq.setSignTaskId(signTaskId);
            signTaskActorGetUrlReq.setAccessToken(accessToken);

            BaseRes<SignTaskActorGetUrlRes> res = signTaskClient.signTaskActorGetUrl(signTaskActorGetUrlReq);

            // The response is logged before the success check, so failures are recorded as well.
            ResultUtil.printLog(res, openApiClient.getJsonStrategy());

            if (res.isSuccess()) {
                SignTaskActorGetUrlRes signTaskActorGetUrlRes = res.getData();
                handSignUrl = signTaskActorGetUrlRes.getActorSignTaskUrl();
            } else {
                // A failed platform response throws with its message instead of returning null, so
                // the caller never saves a URL for that case.
                throw new KDBizException("get getHandSignUrl error, " + res.getMsg());
            }
        }
        return handSignUrl;
    }
}
