/*
 * Gets a download URL for a contract's signed file. It loads the sign-flow record by contract
 * number and reads signTaskId from its extension map. It resolves the owning company's open corp
 * id from the configured spId and the request's law entity id. It then asks the sign-task API for
 * the owner download URL and puts it into a ContractView inside the returned SignRespParam. A
 * failed API response throws KDBizException.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.econtract.ContractView;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.DownLoadSignFile;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.bean.common.OpenId;
import kd.hr.hrcs.esign3rd.fadada.utils.ResultUtil;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.client.SignTaskClient;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.GetOwnerDownloadUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.OwnerDownloadUrlRes;

public class FddDownLoadSignFile extends FddBaseService<FddConfig> implements DownLoadSignFile {

    private static final Log logger = LogFactory.getLog(FddDownLoadSignFile.class);

    /**
     * 下载签署文件
     */
    @Override public SignRespParam getPrevAndDown(SignReqParam signReqParam, String contractNo) {
        SignFlowService signFlowService = new SignFlowService();
        DynamicObject signFlowDyn = signFlowService.queryOneByNo(contractNo);
        Map<String, String> signFlowExtMap = signFlowService.getExtMap(signFlowDyn);
        // signTaskId must already be saved in the sign flow's extension map; the owner corp id is
        // looked up before the remote call.
        String downloadUrl = getDownloadUrl(signFlowExtMap.get("signTaskId"), contractNo, getOwnerOpenCorpId(signReqParam));
        SignRespParam signRespParam = new SignRespParam(contractNo);
        ContractView contractView = new ContractView();
        contractView.setDownloadUrl(downloadUrl);
        signRespParam.setSealInfo(contractView);

        return signRespParam;
    }

    /**
     * 获取下载地址
     */
    private String getDownloadUrl(String signTaskId,String contractNo, String openCorpId) {
        // The client is chosen by contract number, so the configuration that created the
        // contract's sign task is the one used here.
        OpenApiClient openApiClient = getOpenApiClientByContractNo(contractNo);
        SignTaskClient signTaskClient = new SignTaskClient(openApiClient);

        String accessToken = FddServiceHelper.getAccessToken(openApiClient);
        GetOwnerDownloadUrlReq req = new GetOwnerDownloadUrlReq();
        req.setAccessToken(accessToken);

        // The owner is identified as a "corp" type open id, so the URL is requested on behalf of
        // the company, not a person.
        OpenId ownerId = OpenId.getInstance("corp", openCorpId);
        req.setOwnerId(ownerId);
        req.setSignTaskId(signTaskId);
        // The fixed file type and id values are sent on every request, whatever the contract.
        req.setFileType("doc");
        req.setId("1");

        BaseRes<OwnerDownloadUrlRes> res = signTaskClient.getOwnerDownloadUrl(req);

        // The response is logged before the success check, so failed calls are recorded too.
        ResultUtil.printLog(res,openApiClient.getJsonStrategy());

        if (res.isSuccess()) {
            OwnerDownloadUrlRes result = res.getData();
            return result.getDownloadUrl();
        }
        // A non-success response aborts with the platform's message appended.
        throw new KDBizException("get getHandSignUrl error, " + res.getMsg());
    }

    private String getOwnerOpenCorpId(SignReqParam signReqParam){
        // spId from the configuration must be numeric; Long.parseLong throws NumberFormatException
        // otherwise.
        String spId = this.getConfig().getSpId();
        Long corporateId = signReqParam.getLawEntityId();
        logger.info("getOpenCorpId reqParams:spId={}  corporateId={}",spId, corporateId);
        return ESignAppCfgUtil.getOwnerOpenCorpId(Long.parseLong(spId),corporateId);
    }
}
