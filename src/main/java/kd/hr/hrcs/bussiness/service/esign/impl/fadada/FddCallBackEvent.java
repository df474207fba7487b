/*
 * Handles the provider's callbacks: seal creation and review, corporate authorization,
 * password-free seal authorization, and signing-task events. Each handler parses the JSON
 * bizContent and writes the outcome to local records. Seal handlers find the target row through a
 * callback key that CallBackUtil derives from the payload. Signing handlers find the flow by
 * transReferenceId and go through updateSignStatus, which may also notify the calling business
 * service before saving. The seal callbacks return a fixed success JSON string; the other handlers
 * return nothing.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.econtract.EContNotifyService;
import kd.hr.hrcs.bussiness.service.esign.SignFileService;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.CallBackEvent;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.CallBackEventType;
import kd.hr.hrcs.bussiness.service.esign.util.CallBackUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;

/**
 * 法大大回调服务实现
 */
public class FddCallBackEvent extends FddBaseService<FddConfig> implements CallBackEvent {

    private static final Log LOGGER = LogFactory.getLog(FddCallBackEvent.class);

    public static final String SEAL_ID = "sealId";

    /**
     * Fixed reply body sent back to the provider by the seal callbacks, whatever branch they take.
     */
    public static final String SUCESS_MSG = "{\"msg\":\"success\"}";

    /**
     * 授权章生成回调
     */
    @Override
    public String sealCreate(String bizContent) {
        // A body that is not valid JSON makes parseObject throw, so nothing is written.
        JSONObject reqParam = JSON.parseObject(bizContent);
        Long sealId = reqParam.getLong(SEAL_ID);
        // The key is derived from the request parameters and mapped back to the id of the
        // company-seal row that the callback concerns.
        String callBackKey = CallBackUtil.getSealCreateCallBackKey(reqParam);
        Long pkId = CallBackUtil.queryRelDataIdByCallBackKey(callBackKey);
        HRBaseServiceHelper service = HRBaseServiceHelper.create("hrcs_esigncoseal");
        DynamicObject dyn = service.loadSingle(pkId);
        // Stores the provider's seal id on that row; if the payload has no sealId, the field is
        // set to null.
        dyn.set("sealid", sealId);
        service.updateOne(dyn);
        return SUCESS_MSG;
    }

    /**
     * 自定义图章审核回调
     * @param bizContent 请求参数
     * @param callBackEventType 回调事件类型
     * @return 返回参数
     */
    @Override
    public String sealVerify(String bizContent, CallBackEventType callBackEventType) {
        // Only the two review outcomes are handled; any other event type is acknowledged without
        // touching data.
        switch (callBackEventType) {
            case SEAL_VERIFY_SUCCESSED:
                return sealVerifySuccessed(bizContent);
            case SEAL_VERIFY_FAILED:
                return sealVerifyFailed(bizContent);
            default:
                return SUCESS_MSG;
        }
    }

    /**
     * Same key lookup and sealid update as sealCreate, so an approved review fills the seal id in
     * the same way a creation callback does.
     */
    private String sealVerifySuccessed(String bizContent) {
        JSONObject reqParam = JSON.parseObject(bizContent);
        Long sealId = reqParam.getLong(SEAL_ID);
        String callBackKey = CallBackUtil.getSealCreateCallBackKey(reqParam);
        Long pkId = CallBackUtil.queryRelDataIdByCallBackKey(callBackKey);
        HRBaseServiceHelper service = HRBaseServiceHelper.create("hrcs_esigncoseal");
        DynamicObject dyn = service.loadSingle(pkId);
        dyn.set("sealid", sealId);
        service.updateOne(dyn);
        return SUCESS_MSG;
    }

    /**
     * Only parses the body, so malformed JSON still raises an exception; no record changes on a
     * failed review.
     */
    private String sealVerifyFailed(String bizContent) {
        JSON.parseObject(bizContent);
        return SUCESS_MSG;
    }

    /**
     * 客户授权结果回调
     */
    @Override
    public void corporateAuth(String bizContent) {
        LOGGER.info("corporateAuth start");
        JSONObject reqParam = JSON.parseObject(bizContent);
        String clientCorpId = reqParam.getString("clientCorpId");
        String authResult = reqParam.getString("authResult");
        String openCorpId = reqParam.getString("openCorpId");
        LOGGER.info("corporateAuth clientCorpId={}，authResult={}", clientCorpId, authResult);
        // Constant-first comparison, so a missing authResult is just a non-success. Only the exact
        // value "success" updates the authorization status; any other result is logged only.
        if ("success".equals(authResult)) {
            CallBackUtil.updateCorAuthStatus(clientCorpId, openCorpId);
        }
    }


    /**
     * 签署任务已签署
     * @param bizContent 请求参数
     */
    @Override
    public void signTaskSigned(String bizContent) {
        LOGGER.info("signTaskSigned, bizContent={}", bizContent);
        JSONObject reqParam = JSON.parseObject(bizContent);
        // 查询合同
        String contractNo = reqParam.getString("transReferenceId");
        String actorId = reqParam.getString("actorId");
        // actorId decides whether the person entries or the organization entries are updated.
        this.updateSignStatus(contractNo, actorId, "signed", null);
    }

    /**
     * 签署失败
     * @param bizContent 请求参数
     */
    @Override
    public void signTaskSignFailed(String bizContent) {
        LOGGER.info("signTaskSignFailed, bizContent={}", bizContent);
        JSONObject reqParam = JSON.parseObject(bizContent);
        // 查询合同
        String contractNo = reqParam.getString("transReferenceId");
        String actorId = reqParam.getString("actorId");
        String signFailedReason = reqParam.getString("signFailedReason");
        // The provider's failure reason is stored as the party's message and passed to the
        // business in the failure notice.
        this.updateSignStatus(contractNo, actorId, "sign_failed", signFailedReason);
    }

    /**
     * 签署任务拒签
     * @param bizContent 请求参数
     */

    @Override
    public void signTaskSignRejected(String bizContent) {
        LOGGER.info("signTaskSignRejected, bizContent={}", bizContent);
        JSONObject reqParam = JSON.parseObject(bizContent);
        // 查询合同
        String contractNo = reqParam.getString("transReferenceId");
        String actorId = reqParam.getString("actorId");
        this.updateSignStatus(contractNo, actorId, "sign_rejected", null);
    }

    /**
     * 签署流程已结束
     * @param bizContent 请求参数
     */
    @Override
    public void signTaskSignFinished(String bizContent) {
        LOGGER.info("signTaskSignFinished, bizContent={}", bizContent);
        JSONObject reqParam = JSON.parseObject(bizContent);
        // 查询合同
        String contractNo = reqParam.getString("transReferenceId");
        // A null actorId takes the whole-flow branch, so only the overall signstatus becomes
        // signed and no business notification is sent.
        this.updateSignStatus(contractNo, null, "signed", null);
    }

    /**
     * 客户印章免密授权结果回调
     * @param bizContent 请求参数
     */
    @Override
    public void sealAuthorizeFreeSign(String bizContent) {
        // The key is built by a different CallBackUtil method from the seal ones, so it resolves
        // to a seal-authorization row rather than a company-seal row.
        JSONObject reqParam = JSON.parseObject(bizContent);
        String callBackKey = CallBackUtil.getSealAuthorizeFreeSignCallBackKey(reqParam);
        Long pkId = CallBackUtil.queryRelDataIdByCallBackKey(callBackKey);
        DynamicObject dyn = ESignDBServiceUtil.eSignSealAuthService.loadSingle(pkId);
        // Status "1" is written as a string and is the only value this handler sets.
        dyn.set("authstatus", "1");
        ESignDBServiceUtil.eSignSealAuthService.updateOne(dyn);
    }

    /**
     * 更新合同的签署状态
     * @param contractNo 合同编号
     */
    private void updateSignStatus(String contractNo, String actorId, String signTaskStatus, String signFailedReason) {
        SignFlowService signFlowService = new SignFlowService();
        // An unknown contract number leaves this method without changes or notifications.
        DynamicObject dynamicObject = signFlowService.queryOneByNo(contractNo);
        if (dynamicObject != null) {
            // Empty or null actorId updates only the overall status; "person" and "corp" update
            // every row of their entry collection. Any other actorId changes no field, but the
            // record is still saved below.
            if (HRStringUtils.isEmpty(actorId)) {
                // 更新总的
                dynamicObject.set("signstatus", signTaskStatus);
            } else if ("person".equals(actorId)) {
                // 更新人的
                DynamicObjectCollection docOrg = dynamicObject.getDynamicObjectCollection("entryentityperson");
                // The status and message are written to every person row, not to one chosen
                // signer.
                for (int i = 0; i < docOrg.size(); i++) {
                    DynamicObject orgDyn = (DynamicObject)docOrg.get(i);
                    orgDyn.set("personsignstatus", signTaskStatus);
                    orgDyn.set("personmsg", signFailedReason);
                }

                // Any status other than signed, both sign_failed and sign_rejected, takes the
                // failure path. For example, a rejection sends signFailNotify with a map whose
                // resultDesc is null.
                if ("signed".equals(signTaskStatus)) {
                    // 通知调用业务签署完成
                    this.notifyBiz(contractNo, "signNotify");
                } else {
                    // 通知调用业务签署失败
                    this.failNotifyBiz(contractNo, this.getDataMap(contractNo, actorId, signFailedReason), "signFailNotify");
                }
            } else if ("corp".equals(actorId)) {
                // 更新组织的
                DynamicObjectCollection docOrg = dynamicObject.getDynamicObjectCollection("entryentityorg");
                // All organization rows get the same status and message, for the same reason as
                // the person loop.
                for (int i = 0; i < docOrg.size(); i++) {
                    DynamicObject orgDyn = (DynamicObject)docOrg.get(i);
                    orgDyn.set("orgsignstatus", signTaskStatus);
                    orgDyn.set("orgmsg", signFailedReason);
                }
                if ("signed".equals(signTaskStatus)) {
                    // 通知调用业务签署完成
                    this.notifyBiz(contractNo, "companySignNotify");
                } else {
                    // 通知调用业务签署失败
                    this.failNotifyBiz(contractNo, this.getDataMap(contractNo, (String)null, signFailedReason), "companySignFailNotify");
                }
            }

            // The notification above runs before this save, so the notified service may still read
            // the old status from the flow.
            signFlowService.save(dynamicObject);
        }
    }

    /**
     * Builds the failure payload sent to the business service. resultCode is always "0", and
     * createTime is the current epoch milliseconds as a decimal string.
     */
    private Map<String, Object> getDataMap(String contractNo, String userId, String signFailedReason) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("contractNo", contractNo);
        result.put("userId", userId);
        result.put("createTime", String.valueOf((new Date()).getTime()));
        result.put("resultCode", "0");
        result.put("resultDesc", signFailedReason);
        return result;
    }

    /**
     * 通知业务签署完成事件
     */
    private void notifyBiz(String contractNo, String methodName) {
        // Looks up the signing file by the same contract number to find which cloud and app
        // started the contract.
        SignFileService signFileService = new SignFileService();

        DynamicObject dynamicObject = signFileService.queryOneByNo(contractNo);
        if (dynamicObject == null) {
            return;
        }

        String cloud = dynamicObject.getString("cloud");
        String appNum = dynamicObject.getString("appnum");

        // A file without cloud or app number has no caller to notify, so the method returns
        // silently.
        if (HRStringUtils.isEmpty(cloud) || HRStringUtils.isEmpty(appNum)) {
            return;
        }

        // The notification service is configured per cloud and app; if none is registered, nothing
        // is sent.
        String servName = EContNotifyService.querySignNotifyServName(cloud, appNum);
        if (HRStringUtils.isEmpty(servName)) {
            return;
        }

        LOGGER.info("kd-contract-api-handsignnotify to notify biz cloud:{}, appNum:{}, servName{},methodName{}, contractNo{}",
                cloud, appNum, servName, methodName, contractNo);
        // Failures of the remote call are logged at info level and swallowed, so the callback
        // still saves the flow status.
        try {
            HRMServiceHelper.invokeBizService(cloud, appNum, servName, methodName, new Object[]{contractNo});
        } catch (Exception e) {
            LOGGER.info("kd-contract-api-handsignnotify to notify biz err {}", e.getMessage());
        }
    }

    /**
     * Same lookup chain and silent exits as notifyBiz; the only difference is that it passes the
     * data map instead of the contract number as the single argument.
     */
    private void failNotifyBiz(String contractNo, Map<String, Object> data, String methodName) {
        SignFileService signFileService = new SignFileService();

        DynamicObject dynamicObject = signFileService.queryOneByNo(contractNo);
        if (dynamicObject == null) {
            return;
        }

        String cloud = dynamicObject.getString("cloud");
        String appNum = dynamicObject.getString("appnum");

        if (HRStringUtils.isEmpty(cloud) || HRStringUtils.isEmpty(appNum)) {
            return;
        }

        String servName = EContNotifyService.querySignNotifyServName(cloud, appNum);
        if (HRStringUtils.isEmpty(servName)) {
            return;
        }

        LOGGER.info("kd-contract-api-handsignnotify to notify biz cloud:{}, appNum:{}, servName{},methodName{}, data{}",
                cloud, appNum, servName, methodName, JSON.toJSONString(data));
        try {
            // Exceptions are caught and logged here too, so a failed failure notice never stops
            // the flow save.
            HRMServiceHelper.invokeBizService(cloud, appNum, servName, methodName, new Object[]{data});
        } catch (Exception e) {
            LOGGER.info("kd-contract-api-handsignnotify to notify biz err {}", e.getMessage());
        }
    }






}
