/*
 * Runs the HR e-contract signing steps against a remote signing service: uploading a contract,
 * re-signing or fetching a hand-sign URL, company-only signing, status queries, preview and
 * download links, and cancellation. Most methods first load the local contract or template record,
 * then call getApiService() and read the returned map. A "code" of 0 means success; any other code
 * is logged, and its "msg" is thrown as a KDBizException, except in cancel. The template's
 * signtype picks the Sign strategy through genSign, which both upload and re-sign use. The
 * checkLicense flag is stored on the instance by the flagged overloads.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.common.model.econtract.ContractView;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.econtract.SignCloudReqParam;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 电子合同签署API服务
 * 1.上传合同
 * 2.重试可签/获取第三方签署URL
 * 3.企业单独签署
 * 4.查询签署状态
 * 5.获取合同下载&预览URL
 * 6.取消签署
 *
 * @see Sign
 * @see EContractService 合同&签署过程新增、变更
 */
public class EContractSignApiService extends EContApiBase {

    private static final Log LOGGER = LogFactory.getLog(EContractSignApiService.class);

    /**
     * Starts as true and is overwritten by the flagged overloads of upLoadContract and
     * repeatToHandSign. It stays on the instance, so a later call to a flagless overload reuses
     * whatever the last flagged call set.
     */
    private boolean checkLicense = true;

    public EContractSignApiService(Long fiorg) {
        super(fiorg);
    }

    public EContractSignApiService(DynamicObject contractSubject) {
        super(contractSubject);
    }

    /**
     * 上传合同
     */
    public SignRespParam upLoadContract(SignReqParam signReqParam, boolean checkLicense) {
        this.checkLicense = checkLicense;
        return upLoadContract(signReqParam);
    }

    /**
     * 上传合同
     */
    public SignRespParam upLoadContract(SignReqParam signReqParam) {
        // The template is resolved first because its signtype and cloudtemp drive every later
        // step; a missing template stops the upload before a contract number is generated.
        DynamicObject contTplDyo = getDynamiTplDyo(signReqParam);
        if (contTplDyo == null) {
            throw new KDBizException(ResManager.loadKDString("合同模板为空", "EContractSignApiService_4", "hrmp-hrcs-business", new Object[0]));
        }
        EContractService eContractService = new EContractService();
        String contractNo = eContractService.genContractNo();

        // cloudtemp must hold the cloud-side template ID; an empty value rejects the upload before
        // any Sign is built.
        String templateId = contTplDyo.getString("cloudtemp");
        if (StringUtils.isEmpty(templateId)) {
            throw new KDBizException(ResManager.loadKDString("无效的合同模板ID", "EContractSignApiService_2", "hrmp-hrcs-business", new Object[0]));
        }

        Sign sign = genSign(signReqParam, contTplDyo);
        String signtype = contTplDyo.getString("signtype");
        // The log shows templateId, and falls back to templateTypeId only when templateId is
        // empty.
        LOGGER.info("econt*** upLoadContract signtype：{} , template：{}", signtype,
                longIsEmpty(signReqParam.getTemplateId()) ? signReqParam.getTemplateTypeId() : signReqParam.getTemplateId());
        // 2：个人签名；3：双方签署
        if (("2".equals(signtype) || "3".equals(signtype)) && !"1010".equals(signReqParam.getIdentityType())) {
            UserAuthApiService apiService = new UserAuthApiService(signReqParam.getFiorg());
            String authResult = apiService.getAuthResult(signReqParam);
            // 实名认证结果: '1-待审核'
            if ("1".equals(authResult)) {
                throw new KDBizException(ResManager.loadKDString("您的个人身份认证信息已提交审核，官方审核大约需要1-2天，请耐心等候审核结果，审核通过后再进行签署。", "EContractSignApiService_10", "hrmp-hrcs-business", new Object[0]));
            }
        }
        // The third argument is true on this first-upload path; repeatToHandSign passes false when
        // it reruns doSign.
        return sign.doSign(contractNo, contTplDyo, true, checkLicense, signReqParam);
    }

    private DynamicObject getDynamiTplDyo(SignReqParam signReqParam) {
        DynamicObject contTplDyo;
        // Either ID is enough. When both are set, templateTypeId wins: the sign config is loaded
        // and its "template" reference is followed. For example, templateTypeId=7 with
        // templateId=9 uses the template linked to config 7 and ignores 9.
        if (longIsEmpty(signReqParam.getTemplateTypeId()) && longIsEmpty(signReqParam.getTemplateId())) {
            throw new KDBizException(ResManager.loadKDString("签署配置和签署类型都为空", "EContractSignApiService_7", "hrmp-hrcs-business", new Object[0]));
        }
        if (longIsEmpty(signReqParam.getTemplateTypeId())) {
            contTplDyo = EContemplateService.queryEContplInfo(signReqParam.getTemplateId());
        } else {
            DynamicObject econtemplatetype = EContractServiceHelper.getSignConfig(signReqParam.getTemplateTypeId());
            contTplDyo = EContemplateService.queryEContplInfo(econtemplatetype.getDynamicObject("template").getLong("id"));
        }
        return contTplDyo;
    }

    /**
     * 根据模板签署类型生成签署实现
     */
    private Sign genSign(SignReqParam signReqParam, DynamicObject contTplDyo) {
        // Any signtype other than "1", "2" or "3", including null, leaves sign null and ends in
        // the "签署类型错误" exception.
        String signtype = contTplDyo.getString("signtype");
        Sign sign = null;
        // 1：企业单方签署；2：个人签名；3：双方签署
        if ("1".equals(signtype)) {
            sign = new CompanySingleSign(getApiService(), signReqParam);
        } else if ("2".equals(signtype)) {
            sign = new PersonSignleSign(getApiService(), signReqParam);
        } else if ("3".equals(signtype)) {
            sign = new DoubleSign(getApiService(), signReqParam);
        }
        if (sign == null) {
            throw new KDBizException(ResManager.loadKDString("签署类型错误", "EContractSignApiService_3", "hrmp-hrcs-business", new Object[0]));
        }
        return sign;
    }

    /**
     * 重试可签/获取第三方签署URL
     */
    public SignRespParam repeatToHandSign(String contractNo, SignReqParam signReqParam, boolean checkLicense) {
        this.checkLicense = checkLicense;
        return repeatToHandSign(contractNo, signReqParam);
    }

    /**
     * 重试可签/获取第三方签署URL
     */
    public SignRespParam repeatToHandSign(String contractNo, SignReqParam signReqParam) {
        EContractService eContractService = new EContractService();
        // The template comes from the stored contract's econtemplateid, not from the request, so
        // template IDs in signReqParam are ignored here. The request only supplies signer details
        // to the Sign.
        DynamicObject contractInfo = eContractService.queryContractInfo(contractNo);
        if (contractInfo == null) {
            throw new KDBizException(ResManager.loadKDString("合同编码错误", "EContractSignApiService_0", "hrmp-hrcs-business", new Object[0]));
        }
        Long econtplId = contractInfo.getLong("econtemplateid.id");
        DynamicObject contTplInfo = EContemplateService.queryEContplInfo(econtplId);

        Sign sign = genSign(signReqParam, contTplInfo);

        String status = contractInfo.getString("signstatus");
        // With stored status "1", the full signing flow is rerun through doSign. Any other status
        // skips it and only fetches a fresh hand-sign URL for the existing contract number.
        if ("1".equals(status)) {
            return sign.doSign(contractNo, contTplInfo, false, checkLicense, signReqParam);
        }

        String userId = sign.tryGetUserId(contTplInfo, false);
        SignCloudReqParam signCloudReqParam = sign.genReqParam(userId, contractNo, contTplInfo);
        // The caller's identity type is set on the built parameters before the URL request is
        // made.
        signCloudReqParam.setIdentityType(signReqParam.getIdentityType());
        String handSignUrl = getHandSignUrl(signCloudReqParam);

        SignRespParam resp = new SignRespParam(contractNo);
        resp.setHandSignUrl(handSignUrl);
        return resp;
    }

    /**
     * 获取第三方签署URL
     */
    public String getHandSignUrl(SignCloudReqParam signCloudReqParam) {
        Map<String, Object> returnData = getApiService().getHandSignURL(signCloudReqParam);

        // "code" goes through String.valueOf before parsing, so a numeric or a string code both
        // work. Success returns data.handSignUrl; failure logs the contract number and throws the
        // remote msg.
        int code = Integer.parseInt(String.valueOf(returnData.get("code")));
        // code:0表示成功
        if (code == 0) {
            Map<String, Object> data = (Map<String, Object>) returnData.get("data");
            String handSignUrl = (String) data.get("handSignUrl");
            return handSignUrl;
        } else {
            String msg = String.valueOf(returnData.get("msg"));
            LOGGER.error("econt*** gethandSignUrl fail：{},error msg：{}", signCloudReqParam.getContractNo(), msg);
            throw new KDBizException(msg);
        }
    }

    /**
     * 查询签署状态
     */
    public boolean querySignStatus(String contractNo) {
        EContractService eContractService = new EContractService();
        DynamicObject contractInfo = eContractService.queryContractInfo(contractNo);
        // A locally recorded status of "3" returns true without calling the remote service.
        String hrSignStatus = contractInfo.getString("signstatus");
        // 3:签署成功
        if ("3".equals(hrSignStatus)) {
            return true;
        }

        Map<String, Object> returnData = getApiService().getSignStatus(contractNo);

        int code = Integer.parseInt(String.valueOf(returnData.get("code")));
        // code:0表示成功
        if (code == 0) {
            Map<String, Object> data = (Map<String, Object>) returnData.get("data");
            String signStatus = (String) data.get("signStatus");
            // 0:未签署，1：已签署
            if ("1".equals(signStatus)) {
                // A remote "1" marks the local record finished, so later calls take the local
                // shortcut above; a remote "0" returns false and changes nothing.
                eContractService.finish(contractInfo);
                return true;
            }
            return false;
        } else {
            String msg = String.valueOf(returnData.get("msg"));
            LOGGER.error("econt*** get signstatus fail contractno：{},error msg：{}", contractNo, msg);
            throw new KDBizException(msg);
        }
    }

    /**
     * 查询签署状态
     */
    public boolean querySignStatus(String contractNo, SignReqParam signReqParam) {
        // Requires an auth record for the requester, looked up with "0". Its userid narrows the
        // remote status query to that one signer.
        DynamicObject validUser = ECPersonAuthRecordService.queryAuthUserInfo(signReqParam, "0");
        if (validUser == null) {
            throw new KDBizException(ResManager.loadKDString("无认证通过的用户信息", "EContractSignApiService_1", "hrmp-hrcs-business", new Object[0]));
        }

        EContractService eContractService = new EContractService();
        DynamicObject contractInfo = eContractService.queryContractInfo(contractNo);
        String hrSignStatus = contractInfo.getString("signstatus");
        // 3:签署成功
        if ("3".equals(hrSignStatus)) {
            return true;
        }

        String userId = validUser.getString("userid");
        Map<String, Object> returnData = getApiService().getSignStatus(contractNo, userId);

        int code = Integer.parseInt(String.valueOf(returnData.get("code")));
        // code:0表示成功
        if (code == 0) {
            Map<String, Object> data = (Map<String, Object>) returnData.get("data");
            String signStatus = (String) data.get("signStatus");
            // 0:未签署，1：已签署
            if ("1".equals(signStatus)) {
                return true;
            }
            return false;
        } else {
            String msg = String.valueOf(returnData.get("msg"));
            LOGGER.error("econt*** get signstatus fail contractno：{},userId：{},error msg：{}", contractNo, userId, msg);
            throw new KDBizException(msg);
        }
    }

    /**
     * 企业单独签署
     */
    public SignRespParam companySign(Long fiorg, String contractNo, Long templateId, Long templateTypeId) {
        // 校验合同主体是否上传印章
        checkContSubject();
        DynamicObject contTplInfo;
        if (longIsEmpty(templateId) && longIsEmpty(templateTypeId)) {
            throw new KDBizException(ResManager.loadKDString("签署配置和签署类型都为空", "EContractSignApiService_7", "hrmp-hrcs-business", new Object[0]));
        }

        // Here templateId wins when both IDs are set, the reverse of getDynamiTplDyo. Only when
        // templateId is empty is the sign config's template followed.
        if (longIsEmpty(templateId)) {
            DynamicObject econtemplatetype = EContractServiceHelper.getSignConfig(templateTypeId);
            contTplInfo = EContemplateService.queryEContplInfo(econtemplatetype.getDynamicObject("template").getLong("id"));
        } else {
            contTplInfo = EContemplateService.queryEContplInfo(templateId);
        }

        // The request carries both raw IDs as passed, and CompanySingleSign is used whatever the
        // template's signtype is.
        SignReqParam signReqParam = new SignReqParam(fiorg, templateId, templateTypeId, false);
        Sign sign = new CompanySingleSign(getApiService(), signReqParam);
        Map<String, Object> map = sign.companySign(contractNo, contTplInfo, signReqParam);

        SignRespParam resp = new SignRespParam(contractNo);
        // Only the sealed view from "sealInfo" is returned; the whole response map is logged as
        // JSON.
        resp.setSealInfo(ContractView.mapToContractView((Map<String, Object>) map.get("sealInfo")));
        LOGGER.info("companySign map={}", JSON.toJSONString(map));
        return resp;

    }

    /**
     * 校验合同主体签章信息
     */
    private void checkContSubject() {
        Long signatureId = getCSSignatureId();
        // Parameters are read from cache for the current request's org. When defaultsignature is
        // true, the check passes even if the subject has no signature. A missing, empty or false
        // flag requires getCSSignatureId to be non-empty.
        Map<String, Object> paramsMap = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("15NPDX/GJFOO", Long.valueOf(RequestContext.get().getOrgId())));
        // 取默认的签章
        if (paramsMap != null) {
            Object defaultsignature = paramsMap.get("defaultsignature");
            if (ObjectUtils.isNotEmpty(defaultsignature)) {
                boolean defaultFlag = (boolean) defaultsignature;
                if (defaultFlag) {
                    return;
                }
            }
        }
        // 不取默认的签章时，合同主体签章
        if (longIsEmpty(signatureId)) {
            throw new KDBizException(ResManager.loadKDString("合同主体未上传印章，请先上传印章", "sign_12", "hrmp-hrcs-business", new Object[0]));
        }
    }

    /**
     * 获取合同【下载】&【预览】URL
     */
    public SignRespParam contPrevOrDld(String contractNo) {
        Map<String, Object> returnData = getApiService().refresh(contractNo);
        int code = Integer.parseInt(String.valueOf(returnData.get("code")));
        if (code == 0) {
            // Only the first entry of the data list is read; both the sealed and unsealed views
            // come from that entry.
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData.get("data");
            SignRespParam signRespParam = new SignRespParam(contractNo);
            Map<String, Object> sealInfo = (Map<String, Object>) dataList.get(0).get("sealInfo");
            Map<String, Object> nosealInfo = (Map<String, Object>) dataList.get(0).get("nosealInfo");

            signRespParam.setSealInfo(ContractView.mapToContractView(sealInfo));
            signRespParam.setNosealInfo(ContractView.mapToContractView(nosealInfo));
            return signRespParam;
        } else {
            String msg = String.valueOf(returnData.get("msg"));
            LOGGER.error("econt*** get download or prev url fail contractno：{},error msg：{}", contractNo, msg);
            throw new KDBizException(msg);
        }
    }

    /**
     * 取消签署
     */
    public boolean cancel(String contractNo) {
        EContractService eContractService = new EContractService();
        DynamicObject contractInfo = eContractService.queryContractInfo(contractNo);
        String signstatus = contractInfo.getString("signstatus");
        // 需要是签署中  2：签署中
        if (!"2".equals(signstatus)) {
            return false;
        }

        Map<String, Object> returnData = getApiService().cancel(contractNo);
        int code = Integer.parseInt(String.valueOf(returnData.get("code")));
        if (code == 0) {
            // 签署取消需要释放许可
            String requestId = contractInfo.getString("requestid");
            if (HRStringUtils.isNotEmpty(requestId)) {
                Map<String, Object> siteMap = EContLicenseService.resumeSite(requestId);
                eContractService.cancle(contractInfo, (boolean) siteMap.get("success"));
            }
            return true;
        } else {
            // Unlike the other methods, a remote failure here is logged and reported as false
            // instead of being thrown.
            String msg = String.valueOf(returnData.get("msg"));
            LOGGER.error("econt*** contract cancel fail contractno：{},error msg：{}", contractNo, msg);
            return false;
        }
    }
}
