/*
 * Runs the Fadada side of a signing flow. uploadDoc sends the stored attachment as Base64 and
 * returns its file ID and name. createSignFlow turns those into a sign task whose actors follow
 * the template's sign type. Later company-sign, cancel and status calls find the task again by
 * contract number through the sign-flow record's ext map. Link fetching and download go to sibling
 * services given this instance's config, and each direct API response except cancel's passes
 * through check.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hrcs.bussiness.service.esign.ESignConfigService;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.InitiateSignTask;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.utils.ResultUtil;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.client.SignTaskClient;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.CreateSignTaskReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.SignTaskActorGetUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.SignTaskBaseReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.UploadFileReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.CreateSignTaskRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.SignTaskDetailRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.UploadFileRes;

import org.apache.commons.io.IOUtils;

/**
 * 发起签署任务的服务实现：上传待签文件，按模板签署类型（1 企业、2 个人、3 双方）创建签署任务。
 */
public class FddInitiateSignTask extends FddBaseService<FddConfig> implements InitiateSignTask {

    /**
     * 上传合同文件
     * @return fileId 文件 ID，fileName 文件名
     */
    @Override
    public HashMap<String, String> uploadDoc(SignReqParam signReqParam) {
        OpenApiClient openApiClient = getOpenApiClient();
        UploadFileReq req = new UploadFileReq();
        req.setAccessToken(getAccessToken(openApiClient));
        req.setFileName(signReqParam.getFileName());
        // try-with-resources closes the attachment stream; its bytes are held in memory as Base64
        // before upload.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(signReqParam.getFilePath())) {
            req.setFileContent(Base64.getEncoder().encodeToString(IOUtils.toByteArray(in)));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        // The file name returned is the one from the request, not from the response.
        UploadFileRes data = check(new SignTaskClient(openApiClient).uploadFile(req), openApiClient);
        HashMap<String, String> fileParams = new HashMap<>(2);
        fileParams.put("fileId", data.getFileId());
        fileParams.put("fileName", signReqParam.getFileName());
        return fileParams;
    }

    /**
     * 创建签署任务
     * @return signTaskId 签署任务 ID
     */
    @Override
    public HashMap<String, String> createSignFlow(SignReqParam signReqParam, HashMap<String, String> signFileMap,
                                                  SignRespParam signRespParam) {
        // Type "1" gives [corp], "2" gives [person] and "3" gives [corp, person]; any other value
        // leaves the list empty and it is still sent.
        String signType = ESignConfigService.getDynamiTplDyo(signReqParam).getString("signtype");
        List<String> actors = new ArrayList<>(2);
        if ("1".equals(signType) || "3".equals(signType)) {
            actors.add("corp");
        }
        if ("2".equals(signType) || "3".equals(signType)) {
            actors.add("person");
        }
        OpenApiClient openApiClient = getOpenApiClient();
        CreateSignTaskReq req = new CreateSignTaskReq();
        req.setAccessToken(getAccessToken(openApiClient));
        // The corp and business IDs come from the base service; the contract number is sent as the
        // transaction reference.
        req.setOpenCorpId(getOpenCorpId());
        req.setBusinessId(getBusinessId());
        req.setTransReferenceId(signReqParam.getContractNo());
        req.setSignTaskSubject(signFileMap.get("fileName"));
        req.setFileId(signFileMap.get("fileId"));
        req.setActors(actors);
        CreateSignTaskRes data = check(new SignTaskClient(openApiClient).create(req), openApiClient);
        HashMap<String, String> flowParams = new HashMap<>(2);
        // Only the task ID is returned; later lookups read it from the sign-flow record's ext map
        // under this same key.
        flowParams.put("signTaskId", data.getSignTaskId());
        return flowParams;
    }

    @Override
    public SignRespParam getHandSignUrl(String contractNo, SignReqParam signReqParam) {
        // A fresh link service given this instance's config, so it works with the same app.
        FddObtainSignLink obtainSignLink = new FddObtainSignLink();
        obtainSignLink.setConfig(getConfig());
        return obtainSignLink.getHandSignUrl(contractNo, signReqParam);
    }

    /**
     * 企业以免验证签授权签署
     */
    @Override
    public SignRespParam sign(SignReqParam signReqParam, String contractNo) {
        // The client is chosen by contract number rather than from getOpenApiClient, and the token
        // comes from FddServiceHelper.
        OpenApiClient openApiClient = getOpenApiClientByContractNo(contractNo);
        SignTaskActorGetUrlReq req = new SignTaskActorGetUrlReq();
        req.setAccessToken(FddServiceHelper.getAccessToken(openApiClient));
        req.setSignTaskId(signTaskId(contractNo));
        // Matches the actor ID that createSignFlow adds for sign types 1 and 3.
        req.setActorId("corp");
        check(new SignTaskClient(openApiClient).actorSign(req), openApiClient);
        return new SignRespParam(contractNo);
    }

    @Override
    public SignRespParam getPrevAndDown(SignReqParam signReqParam, String contractNo) {
        FddDownLoadSignFile downLoadSignFile = new FddDownLoadSignFile();
        downLoadSignFile.setConfig(getConfig());
        return downLoadSignFile.getPrevAndDown(signReqParam, contractNo);
    }

    @Override
    public boolean cancel(SignReqParam signReqParam, String contractId) {
        OpenApiClient openApiClient = getOpenApiClientByContractNo(contractId);
        SignTaskBaseReq req = new SignTaskBaseReq();
        req.setAccessToken(FddServiceHelper.getAccessToken(openApiClient));
        req.setSignTaskId(signTaskId(contractId));
        // Nothing is thrown here: the response is logged and its success flag is returned as the
        // answer.
        BaseRes<Void> res = new SignTaskClient(openApiClient).cancel(req);
        ResultUtil.printLog(res, openApiClient.getJsonStrategy());
        return res.isSuccess();
    }

    @Override
    public Map getSignTaskStatus(SignReqParam signReqParam, String contractNo) {
        OpenApiClient openApiClient = getOpenApiClientByContractNo(contractNo);
        SignTaskBaseReq req = new SignTaskBaseReq();
        req.setAccessToken(FddServiceHelper.getAccessToken(openApiClient));
        req.setSignTaskId(signTaskId(contractNo));
        SignTaskDetailRes data = check(new SignTaskClient(openApiClient).getDetail(req), openApiClient);
        // A JSON round trip turns the detail bean into a plain Map.
        return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(data), Map.class);
    }

    /**
     * Loads the sign-flow record by contract number and reads signTaskId from its ext map.
     */
    private String signTaskId(String contractNo) {
        SignFlowService signFlowService = new SignFlowService();
        DynamicObject signFlow = signFlowService.queryOneByNo(contractNo);
        return signFlowService.getExtMap(signFlow).get("signTaskId");
    }

    /**
     * Logs every response, then returns its data on success or throws with the provider's message;
     * a success carrying no data returns null.
     */
    private static <T> T check(BaseRes<T> res, OpenApiClient openApiClient) {
        ResultUtil.printLog(res, openApiClient.getJsonStrategy());
        if (!res.isSuccess()) {
            throw new KDBizException("fdd sign task error, " + res.getMsg());
        }
        return res.getData();
    }
}
