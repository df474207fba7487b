/*
 * Creates, renames, deletes and changes the status of company seals through the e-signature
 * platform's seal API. createSeal reads the seal image from the attachment file service and
 * Base64-encodes it. It then maps the local seal type to a platform category, which picks either
 * the ordinary path or the legal-representative path. Every operation builds a request carrying a
 * fresh access token and the company's open corp id. When the inherited isDevLocalEnv flag is set,
 * the request goes to FddSealMock; otherwise DealUtil.execute wraps the SealClient call.
 * Exceptions inside each call become a failed ResponseData with a localized message, and the
 * details go only to the warn log.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import com.kingdee.bos.util.MD5Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealCUD;
import kd.hr.hrcs.bussiness.service.esign.bo.SealInfo;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.SealTypeMappingEnum;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.mock.FddSealMock;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.DealUtil;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.bussiness.service.esign.util.CallBackUtil;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.client.SealClient;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.CreateLegalRepresentativeSealByImageReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.CreateSealByImageReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.ModifySealReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.SealDeleteReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.SetSealStatusReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.CreateLegalRepresentativeSealByImageRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.CreateSealByImageRes;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 公章的创建、变更、删除、状态变更
 *
 */
public class FddCorporateSealCUD extends FddBaseService<FddConfig> implements CorporateSealCUD {

    private static final Log LOGGER = LogFactory.getLog(FddCorporateSealCUD.class);

    /**
     * Builds a new SealClient around the given OpenApiClient on every call; nothing is cached
     * between operations.
     */
    private SealClient getSealClient(OpenApiClient openApiClient){
        return new SealClient(openApiClient);
    }

    @Override public ResponseData createSeal(SealInfo sealInfo) {
        String sealPicBase64;

        // One OpenApiClient per call is shared by the access-token lookup and the seal request, so
        // both use the same configuration.
        OpenApiClient openApiClient = getOpenApiClient();
        FileService service = FileServiceFactory.getAttachmentFileService();
        // The try-with-resources closes the attachment stream even when reading fails. An
        // IOException is rethrown as KDBizException, so an unreadable image makes createSeal throw
        // instead of returning a failed ResponseData.
        try {
            try (InputStream ins = service.getInputStream(sealInfo.getPicFileUrl())) {
                byte[] src = IOUtils.toByteArray(ins);
                // Logs the decoded byte count before encoding. The Base64 string is about four
                // thirds of that size, for example 3000 bytes become 4000 characters.
                LOGGER.info("image size={} url={}", src.length, sealInfo.getPicFileUrl());
                sealPicBase64 = Base64.getEncoder().encodeToString(src);
            }
        } catch (IOException e) {
            LOGGER.warn("Base64.getEncoder().encodeToString execution occurred exception", e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
        SealClient sealClient = getSealClient(openApiClient);
        // The platform category string comes from SealTypeMappingEnum and drives both the branch
        // below and the category sent on the ordinary create request.
        String sealType = SealTypeMappingEnum.findFddSealTypeEnum(sealInfo.getSealType()).getCategoryType();
        if (SealTypeMappingEnum.isLegalRepresentativeSeal(sealType)){
            return createLegalRepresentativeSealByImage(sealInfo, sealPicBase64, openApiClient, sealClient);
        }
        return createSealByImage(sealInfo, sealPicBase64, openApiClient, sealClient, sealType);
    }

    /**
     * Sends the ordinary image-based seal creation. On success it derives a callback key from the
     * returned verifyId and records it through CallBackUtil against the seal's related data id.
     */
    private ResponseData<BaseRes<CreateSealByImageRes>> createSealByImage(SealInfo sealInfo, String sealPicBase64,
        OpenApiClient openApiClient, SealClient sealClient, String sealType) {
        CreateSealByImageReq req = new CreateSealByImageReq();
        req.setAccessToken(getAccessToken(openApiClient));
        req.setOpenCorpId(sealInfo.getOpenCorpId());
        req.setSealName(sealInfo.getSealName());
        req.setCategoryType(sealType);
        req.setSealImage(sealPicBase64);
        // The same createSerialNo value goes into the request, the callback key and the detail
        // text, so all three stay consistent.
        String createSerialNo = "";
        req.setCreateSerialNo(createSerialNo);
        try {
            ResponseData responseData;
            if (isDevLocalEnv) {
                responseData = FddSealMock.createSealByImage(req, openApiClient);
            } else {
                responseData = DealUtil.execute("createSealByImage", req, () -> sealClient.createSealByImage(req),
                    openApiClient);
            }
            // A failed platform response is returned as is, before any callback key is built or
            // stored.
            if (responseData.isFail()) {
                return responseData;
            }
            BaseRes<CreateSealByImageRes> res = (BaseRes<CreateSealByImageRes>)responseData.getData();

            Long verifyId = res.getData().getVerifyId();
            // The key comes from CallBackUtil using verifyId and the serial number. The detail
            // string set just below is the human-readable form of the same inputs.
            String callBackKey = CallBackUtil.getSealCreateCallBackKey(verifyId, createSerialNo);
            responseData.setCallBackKey(callBackKey);

            responseData.setCallBackKeyDetail("verifyId=" + verifyId + " createSerialNo=" + createSerialNo);
            // A row is inserted only when the key is non-blank. It ties the key and its detail
            // text to sealInfo's related data id.
            if (StringUtils.isNotBlank(callBackKey)) {
                String callBackKeyDetail = responseData.getCallBackKeyDetail();
                CallBackUtil.insert(callBackKey, callBackKeyDetail, sealInfo.getRelDataId());
            }
            return responseData;
        } catch (Exception e) {
            // Any exception in this block, including a failed cast of the response data, becomes a
            // generic failed ResponseData; the real cause is only in the warn log.
            ResponseData responseData = ResponseData
                .invokeFail(
                    ResManager.loadKDString("新增印章失败，具体错误请查看日志！", HrcsBusinessRes.FddCorporateSealCUD_1.resId(),
                        "hrmp-hrcs-business"));
            LOGGER.warn("invoke fdd createSealByImage execution occurred exception", e.getMessage(), e);
            return responseData;
        }
    }

    /**
     * Creates a seal owned by the legal representative, with the current user id as the open user
     * id. Unlike the ordinary path, the callback key travels in a newly built success response and
     * is not written through CallBackUtil.
     */
    private ResponseData<BaseRes<CreateLegalRepresentativeSealByImageRes>> createLegalRepresentativeSealByImage(
        SealInfo sealInfo, String sealPicBase64, OpenApiClient openApiClient, SealClient sealClient) {

        //法人签署
        CreateLegalRepresentativeSealByImageReq req = new CreateLegalRepresentativeSealByImageReq();
        req.setAccessToken(getAccessToken(openApiClient));
        req.setOpenCorpId(sealInfo.getOpenCorpId());
        // The current user id from the request context is turned into a string and used as the
        // platform open user id.
        long currUserId = RequestContext.get().getCurrUserId();
        req.setOpenUserId(String.valueOf(currUserId));
        req.setSealName(sealInfo.getSealName());
        req.setSealImage(sealPicBase64);
        String createSerialNo = "";
        req.setCreateSerialNo(createSerialNo);

        req.setOpenUserId(String.valueOf(RequestContext.getOrCreate().getCurrUserId()));
        try {
            ResponseData responseData;
            if (isDevLocalEnv) {
                responseData = FddSealMock.createLegalRepresentativeSealByImage(req, openApiClient);
            } else {
                responseData = DealUtil.execute("createLegalRepresentativeSealByImage", req,
                        () -> sealClient.createLegalRepresentativeSealByImage(req), openApiClient);
            }
            if (responseData.isFail()) {
                return responseData;
            }
            BaseRes<CreateLegalRepresentativeSealByImageRes> res = (BaseRes<CreateLegalRepresentativeSealByImageRes>)responseData.getData();
            // An empty result body is passed back unchanged, without a callback key.
            if (ObjectUtils.isEmpty(res)){
                return responseData;
            }
            CreateLegalRepresentativeSealByImageRes data = res.getData();
            Long verifyId = data.getVerifyId();

            // The key is the MD5 of the serial number followed by verifyId. For example, a
            // verifyId of 42 is hashed as the serial number with "42" appended.
            String callBackKey = MD5Util.getMD5String(createSerialNo + verifyId);
            // A fresh success ResponseData wraps res together with the key and a detail text of
            // the same form as on the ordinary path.
            return ResponseData.success(res,callBackKey,"verifyId=" + verifyId + " createSerialNo=" + createSerialNo);
        } catch (Exception e) {
            ResponseData responseData = ResponseData
                .invokeFail(
                    ResManager.loadKDString("新增印章失败，具体错误请查看日志！", HrcsBusinessRes.FddCorporateSealCUD_1.resId(),
                        "hrmp-hrcs-business"));
            LOGGER.warn("invoke fdd createLegalRepresentativeSealByImage execution occurred exception", e.getMessage(),
                e);
            return responseData;
        }
    }

    /**
     * Deletes the seal named by sealId under the company's open corp id. The result from the mock
     * or from DealUtil is returned directly.
     */
    @Override public ResponseData deleteSeal(SealInfo sealInfo) {
        OpenApiClient openApiClient = getOpenApiClient();
        SealClient sealClient = getSealClient(openApiClient);
        SealDeleteReq req = new SealDeleteReq();
        req.setAccessToken(getAccessToken(openApiClient));
        req.setOpenCorpId(sealInfo.getOpenCorpId());
        req.setSealId(sealInfo.getSealId());
        try {
            if (isDevLocalEnv) {
                return FddSealMock.deleteSeal(req, openApiClient);
            }

            return DealUtil.execute("deleteSeal", req, () -> sealClient.deleteSeal(req), openApiClient);
        } catch (Exception e) {
            ResponseData responseData = ResponseData
                .invokeFail(ResManager.loadKDString("删除印章失败，具体错误请查看日志！", HrcsBusinessRes.FddCorporateSealCUD_2.resId(),
                    "hrmp-hrcs-business"));
            LOGGER.warn("invoke fdd deleteSeal execution occurred exception", e.getMessage(), e);
            return responseData;
        }
    }

    /**
     * Sends sealStatus from SealInfo unchanged to the platform for the given seal; no local
     * mapping of status values happens here.
     */
    @Override public ResponseData setSealStatus(SealInfo sealInfo) {
        OpenApiClient openApiClient = getOpenApiClient();
        SealClient sealClient = getSealClient(openApiClient);
        SetSealStatusReq req = new SetSealStatusReq();
        req.setAccessToken(getAccessToken(openApiClient));
        req.setOpenCorpId(sealInfo.getOpenCorpId());
        req.setSealId(sealInfo.getSealId());
        req.setSealStatus(sealInfo.getSealStatus());
        try {
            if (isDevLocalEnv) {
                return FddSealMock.setSealStatus(req, openApiClient);
            }

            return DealUtil.execute("setSealStatus", req, () -> sealClient.setSealStatus(req), openApiClient);
        } catch (Exception e) {
            ResponseData responseData = ResponseData
                .invokeFail(ResManager.loadKDString("修改印章状态失败，具体错误请查看日志！", HrcsBusinessRes.FddCorporateSealCUD_3.resId(),
                    "hrmp-hrcs-business"));
            LOGGER.warn("invoke fdd setSealStatus execution occurred exception", e.getMessage(), e);
            return responseData;
        }
    }

    /**
     * Only the seal name is sent for modification; the image and the category stay as they are.
     */
    @Override public ResponseData modifySeal(SealInfo sealInfo) {
        OpenApiClient openApiClient = getOpenApiClient();
        SealClient sealClient = getSealClient(openApiClient);
        ModifySealReq req = new ModifySealReq();
        req.setAccessToken(getAccessToken(openApiClient));
        req.setOpenCorpId(sealInfo.getOpenCorpId());
        req.setSealId(sealInfo.getSealId());
        req.setSealName(sealInfo.getSealName());
        try {
            if (isDevLocalEnv) {
                return FddSealMock.modifySeal(req, openApiClient);
            }

            return DealUtil.execute("modifySeal", req, () -> sealClient.modifySeal(req), openApiClient);
        } catch (Exception e) {
            ResponseData responseData = ResponseData
                .invokeFail(ResManager.loadKDString("修改印章失败，具体错误请查看日志！", HrcsBusinessRes.FddCorporateSealCUD_4.resId(),
                    "hrmp-hrcs-business"));
            LOGGER.warn("invoke fdd modifySeal execution occurred exception", e.getMessage(), e);
            return responseData;
        }
    }
}
