package kd.hr.hrcs.bussiness.service.esign.api;

import java.util.HashMap;
import java.util.Map;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hrcs.bussiness.service.esign.SignFileService;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;

/**
 * 发起签署任务
 */
public interface InitiateSignTask {

    /**
     * 检查实现类是否完整
     * @return 是否完整
     */
    default boolean check(ESignAppInfo eSignAppInfo){
        // Unlike the other interfaces, this check takes the app info, so an implementation can
        // judge completeness per configuration.
        return true;
    }

    /**
     * 模板方法配置签署流程
     * @param signReqParam 发起签署任务 参数对象
     * @return 签署响应 参数对象
     */
    default SignRespParam toSign(SignReqParam signReqParam){

        //上传文件部分
        beforeUploadDoc(signReqParam);
        // The file record is saved before the upload so that a contract number exists to attach
        // the upload ids to. If the upload throws, the saved record remains without ext data.
        SignFileService signFileService=new SignFileService();
        String contractNo= signFileService.saveSignFile(signReqParam);
        // The response is built with the contract number from the save; createSignFlow may fill it
        // in further.
        SignRespParam signRespParam=new SignRespParam(contractNo);
        HashMap<String, String> fileParams= uploadDoc(signReqParam);
        signFileService.saveExtMap(contractNo, fileParams);
        // The after-upload hook runs once the upload ids are stored, so it sees the same map that
        // was persisted.
        afterUploadDoc(signReqParam, fileParams);
        //创建流程部分
        beforeCreateSignFlow(signReqParam, fileParams);
        SignFlowService signFlowService=new SignFlowService();
        // The flow is keyed by signReqParam.getContractNo(), not the local contractNo, so
        // saveSignFile is expected to set it on the request. If it does not, the flow and its ext
        // map are saved under a different key.
        signFlowService.saveSignFlow(signReqParam, signReqParam.getContractNo());
        HashMap<String,String> flowParams=createSignFlow(signReqParam,fileParams,signRespParam);
        signFlowService.saveExtMap(signReqParam.getContractNo(), flowParams);
        // Both after-hooks receive fileParams; flowParams are only persisted and never passed to a
        // hook.
        afterCreateSignFlow(signReqParam, fileParams);

        return  signRespParam;
    }

    //业务方: 文件上传 前置、后置
    default void beforeUploadDoc (SignReqParam signReqParam) { }

    /**
     * Empty default hooks; the business side overrides only the steps it needs, and the order is
     * before-upload, upload, after-upload, before-flow, flow, after-flow.
     */
    default void afterUploadDoc (SignReqParam signReqParam,HashMap<String,String> fileParams) { }

    //业务方: 发起三方签署流程 前置、后置
    default void beforeCreateSignFlow (SignReqParam signReqParam,HashMap<String,String> fileParams) { }

    default void afterCreateSignFlow (SignReqParam signReqParam,HashMap<String,String> fileParams) { }

    /**
     * 1、上传待签署文件
     * @param signReqParam 发起签署任务 参数对象
     * @return 附件上传Id
     */
    HashMap<String, String> uploadDoc(SignReqParam signReqParam);


    /**
     * 2、创建签署流程
     * @param signReqParam 发起签署任务 参数对象
     * @param signFileMap 附件Id Map
     * @param signRespParam 签署响应 参数对象
     * @return 签署流程 Id Map
     */
    HashMap<String, String> createSignFlow(SignReqParam signReqParam, HashMap<String, String> signFileMap,SignRespParam signRespParam);

    /**
     * 3、获取签署地址
     * @param contractNo 合同编号 参数对象
     * @param signReqParam 发起签署任务 参数对象
     * @return 签署相应 响应数据对象
     */
    SignRespParam getHandSignUrl(String contractNo, SignReqParam signReqParam);

    /**
     * 4、企业快捷签署
     * @param signReqParam 发起签署任务 参数对象
     * @param contractNo 合同编号
     * @return 签署响应数据
     */
    SignRespParam sign(SignReqParam signReqParam, String contractNo);

    /**
     * 5、获取附件及下载地址
     * @param signReqParam 发起签署任务 参数对象
     * @param contractNo 合同编号
     * @return 附件及下载地址
     */
    SignRespParam getPrevAndDown(SignReqParam signReqParam, String contractNo);

    /**
     * 6、撤回签署任务
     * @param signReqParam 发起签署任务 参数对象
     * @param contractId 合同编号
     * @return 是否撤回成功
     */
    boolean cancel(SignReqParam signReqParam,String contractId);

    /**
     * 7、查询签署流程状态
     * @param signReqParam 发起签署任务 参数对象
     * @param contractNo 合同编号
     * @return 签署流程状态
     */
    Map getSignTaskStatus(SignReqParam signReqParam, String contractNo);

}
