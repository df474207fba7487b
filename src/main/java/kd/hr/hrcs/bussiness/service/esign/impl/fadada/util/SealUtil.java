/*
 * Requests a no-verification seal signing URL and records one callback entry per seal, so that a
 * later callback can be matched to its seal. When the env system property is dev, a mock reply
 * replaces the SealClient call; otherwise the call goes through DealUtil.execute. A failed result
 * is returned unchanged; on success the data is replaced by the URL string. Any exception becomes
 * an invoke failure with a localized message.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.util;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.hr.hrcs.bussiness.service.esign.bo.SealAuthInfo;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.FddAcrossCorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.mock.FddSealMock;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.bussiness.service.esign.util.CallBackUtil;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.client.SealClient;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealFreeSignUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetSealFreeSignUrlRes;

import org.apache.commons.collections4.MapUtils;

public class SealUtil {

    /**
     * The logger is created for FddAcrossCorporateAuth, so these lines are logged under that class
     * name.
     */
    private static final Log LOGGER = LogFactory.getLog(FddAcrossCorporateAuth.class);

    /**
     * Read once when the class loads; the field is public and not final, so other code can change
     * it at runtime.
     */
    public static boolean IS_DEV_LOCAL_ENV = "dev".equals(System.getProperty("env"));

    public static ResponseData getSealFreeSignUrl(SealAuthInfo sealAuthInfo, OpenApiClient openApiClient, GetSealFreeSignUrlReq req) {
        LOGGER.info("getSealFreeSignUrl reqParam: sealAuthInfo={}", SerializationUtils.toJsonString(sealAuthInfo));
        SealClient sealClient = new SealClient(openApiClient);
        try {
            ResponseData responseData;
            if (IS_DEV_LOCAL_ENV) {
                responseData = FddSealMock.getSealFreeSignUrl(req, openApiClient);
            } else {
                responseData = DealUtil.execute("getSealFreeSignUrl", req, () -> sealClient.getSealFreeSignUrl(req), openApiClient);
            }
            // A failed result is returned as it is, with the BaseRes (or null) still as its data
            // and no callbacks recorded.
            if (responseData.isFail()) {
                return responseData;
            }
            // On the DealUtil path, success data is the BaseRes itself, which is why this cast
            // holds.
            BaseRes<GetSealFreeSignUrlRes> res = (BaseRes<GetSealFreeSignUrlRes>) responseData.getData();
            // From here on the data is the URL String, not the BaseRes, and callers receive it in
            // that form.
            responseData.setData(res.getData().getFreeSignUrl());
            Map<String, Long> sealIdMappingPkId = sealAuthInfo.getSealIdMappingPkId();
            // Callback entries are written only when the seal-to-primary-key mapping has entries.
            if (MapUtils.isNotEmpty(sealIdMappingPkId)) {
                Set<Object> sealIds = sealAuthInfo.getSealIds();
                LOGGER.info("sealIds:{} targetSealIds:{}", sealIds, sealIdMappingPkId.keySet());
                String openCorpId = sealAuthInfo.getOpenCorpId();
                String businessId = req.getBusinessId();
                Date startTime = sealAuthInfo.getStartTime();
                Date endTime = sealAuthInfo.getEndTime();
                // The loop walks sealIds, not the mapping's keys, so a seal missing from the
                // mapping is inserted with a null id; a non-String element throws
                // ClassCastException, which the catch below handles.
                for (Object pkId : sealIds) {
                    String sealId = (String) pkId;
                    String callBackKey = CallBackUtil.getSealAuthorizeFreeSignCallBackKey(openCorpId, sealId, businessId, startTime, endTime);
                    // The human-readable detail repeats the key's inputs, with both dates
                    // formatted by the YYYY_MM_DD_PURE pattern.
                    String callBackKeyDetail = String.format("openCorpId=%s, sealId=%s, businessId=%s, startTime=%s, endTime=%s",
                            openCorpId, sealId, businessId, HRDateTimeUtils.format(startTime, DatePattern.YYYY_MM_DD_PURE.getValue()),
                            HRDateTimeUtils.format(endTime, DatePattern.YYYY_MM_DD_PURE.getValue()));
                    CallBackUtil.insert(callBackKey, callBackKeyDetail, sealIdMappingPkId.get(sealId));
                }
            }
            return responseData;
        } catch (Exception e) {
            ResponseData responseData = ResponseData.invokeFail(ResManager.loadKDString("获取免验证签url失败，具体错误请查看日志！", HrcsBusinessRes.SealUtil_1.resId(), "hrmp-hrcs-business"));
            LOGGER.warn("invoke fdd getSealFreeSignUrl execution occurred exception", e.getMessage(), e);
            return responseData;
        }
    }
}
