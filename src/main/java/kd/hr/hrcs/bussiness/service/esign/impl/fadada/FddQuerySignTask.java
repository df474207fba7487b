/*
 * Answers whether a contract or a signer is finished signing. It checks the local sign-flow record
 * first and only then asks the Fadada open API for the sign task. Both public checks load the flow
 * by contract number through SignFlowService. getRes builds a client from the config, gets an
 * access token from FddServiceHelper, reads signTaskId from the flow's ext map and fetches the
 * task detail. getSignTaskStatus turns that detail into nested maps for the per-signer check,
 * while contractSignStatus reads the typed task status; remote failures surface as KDBizException.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.QuerySignTask;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.utils.ResultUtil;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.client.SignTaskClient;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.SignTaskBaseReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.SignTaskDetailRes;

/**
 * 查询流程信息 服务实现
 */
public class FddQuerySignTask extends FddBaseService<FddConfig> implements QuerySignTask {

    private static final Log logger = LogFactory.getLog(FddQuerySignTask.class);
    /**
     * Shared by both public checks; getExtMap creates its own instance instead.
     */
    private SignFlowService signFlowService = new SignFlowService();


    /**
     * 业务线业务单查询签署状态
     */
    @Override
    public boolean signStatus(SignReqParam signReqParam, String contractNo) {
        // Without a local flow record for the contract the answer is false and no remote call is
        // made.
        DynamicObject flowSignDyn = signFlowService.queryOneByNo(contractNo);
        if (flowSignDyn == null) {
            return false;
        }
        DynamicObjectCollection personDynColl = flowSignDyn.getDynamicObjectCollection("entryentityperson");
        // The signer is matched by natural person id when it is set and non-zero, otherwise by
        // candidate id; for example naturalId 0 with candidateId 42 compares 42 against each
        // entry's candidateid.id. Both signed and sign_rejected count as finished.
        for (DynamicObject person : personDynColl) {
            if (signReqParam.getNaturalId() != null && signReqParam.getNaturalId() != 0) {
                if (signReqParam.getNaturalId() == person.getLong("naturalid.id")) {
                    if ("signed".equals(person.getString("personsignstatus")) || "sign_rejected".equals(person.getString("personsignstatus"))) {
                        return true;
                    }
                }
            } else if (signReqParam.getCandidateId() != null && signReqParam.getCandidateId() != 0) {
                if (signReqParam.getCandidateId() == person.getLong("candidateid.id")) {
                    if ("signed".equals(person.getString("personsignstatus")) || "sign_rejected".equals(person.getString("personsignstatus"))) {
                        return true;
                    }
                }
            }
        }
        // Reached only when no matching local entry is finished; the remote call throws
        // KDBizException if the API reports failure.
        Map res = getSignTaskStatus(signReqParam, contractNo);
        //本地未签署时查询远程签署任务状态
        HashMap hashMap = (HashMap) res.get("data");
        // data.actors is read from the JSON-shaped map, so each actor is a HashMap keyed by the
        // API's field names.
        ArrayList<HashMap> actors = (ArrayList<HashMap>) hashMap.get("actors");
        for (HashMap actor : actors) {
            String signStatus = (String)actor.get("signStatus");
            for (DynamicObject person : personDynColl) {
                person.set("personsignstatus", signStatus);//顺便更新一下本地表状态
            }
            HashMap actinfo = (HashMap) actor.get("actorInfo");
            String actorType = (String) actinfo.get("actorType");
            // Only actors whose actorInfo.actorType is person decide the result, and the first
            // such actor that is signed or sign_rejected returns true; no id from signReqParam is
            // compared in this loop.
            if ("person".equals(actorType)) {
                if ("signed".equals(signStatus) || "sign_rejected".equals(signStatus)) {
                    return true;
                }
            }
        }
        // False when no person actor has finished.
        return false;
    }

    @Override
    public boolean contractSignStatus(SignReqParam signReqParam, String contractNo) {
        // Returns false without a remote call when the contract has no flow record.
        DynamicObject flowSignDyn = signFlowService.queryOneByNo(contractNo);
        if (flowSignDyn == null) {
            return false;
        }
        // A local status of signed returns at once; any other local value falls through to the
        // remote task status.
        boolean signStatus = "signed".equals(flowSignDyn.getString("signstatus"));
        if (signStatus){
            return  signStatus;
        }
        BaseRes<SignTaskDetailRes> res = getRes(signReqParam, contractNo);
        if (res.isSuccess()) {
            // Unlike the local check, a remote sign_rejected also counts as finished.
            if ("signed".equals(res.getData().getSignTaskStatus()) || "sign_rejected".equals(res.getData().getSignTaskStatus())) {
                return true;
            }
        } else {
            // A failed API response becomes an exception rather than false, so callers can tell an
            // error from an unsigned contract.
            throw new KDBizException("get contractSignStatus error, " + res.getMsg());
        }
        return false;
    }

    /**
     * Builds the client from the current config, obtains the access token and queries the task
     * whose id is stored as signTaskId in the flow's ext map; the response is logged and returned
     * whether or not it succeeded.
     */
    private BaseRes<SignTaskDetailRes>  getRes(SignReqParam signReqParam, String contractNo) {
        OpenApiClient openApiClient = getConfig().initConfig();
        SignTaskClient signTaskClient = new SignTaskClient(openApiClient);
        String accessToken = FddServiceHelper.getAccessToken(openApiClient);

        SignTaskBaseReq signTaskBaseReq = new SignTaskBaseReq();
        signTaskBaseReq.setAccessToken(accessToken);

        Map<String, String> extMap = this.getExtMap(contractNo);
        String signTaskId = extMap.get("signTaskId");
        signTaskBaseReq.setSignTaskId(signTaskId);
        BaseRes<SignTaskDetailRes> res = signTaskClient.getDetail(signTaskBaseReq);
        logger.info("getRes res={}", SerializationUtils.toJsonString(res));
        ResultUtil.printLog(res, openApiClient.getJsonStrategy());
        return res;
    }

    /**
     * Serialising the typed response to JSON and back yields nested maps and lists, which
     * signStatus walks by key under the top-level data entry.
     */
    private Map getSignTaskStatus(SignReqParam signReqParam, String contractNo) {
        BaseRes<SignTaskDetailRes> res = getRes(signReqParam, contractNo);
        if (res.isSuccess()) {
            return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(res), Map.class);
        } else {
            throw new KDBizException("getSignTaskStatus error, " + res.getMsg());
        }
    }

    /**
     * Loads the flow record again by contract number and returns its extension key-value map.
     */
    private Map<String, String> getExtMap(String contractNo){
        SignFlowService signFlowService = new SignFlowService();
        DynamicObject signFlowDyn = signFlowService.queryOneByNo(contractNo);
        Map<String, String> signFlowExtMap = signFlowService.getExtMap(signFlowDyn);
        return signFlowExtMap;
    }
}
