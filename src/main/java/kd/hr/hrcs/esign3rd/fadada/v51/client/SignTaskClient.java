package kd.hr.hrcs.esign3rd.fadada.v51.client;

import com.alibaba.fastjson.TypeReference;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.GetOwnerDownloadUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.SignTaskActorGetUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.SignTaskBaseReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.OwnerDownloadUrlRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.SignTaskActorGetUrlRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.SignTaskDetailRes;

/**
 * 签署任务接口。
 */
public class SignTaskClient {

    private final OpenApiClient openApiClient;

    public SignTaskClient(OpenApiClient openApiClient) {
        this.openApiClient = openApiClient;
    }

    public BaseRes<SignTaskDetailRes> getDetail(SignTaskBaseReq req) {
        return openApiClient.invoke("/sign-task/app/get-detail", req, new TypeReference<BaseRes<SignTaskDetailRes>>() { }.getType());
    }

    public BaseRes<SignTaskActorGetUrlRes> signTaskActorGetUrl(SignTaskActorGetUrlReq req) {
        return openApiClient.invoke("/sign-task/actor/get-url", req, new TypeReference<BaseRes<SignTaskActorGetUrlRes>>() { }.getType());
    }

    public BaseRes<OwnerDownloadUrlRes> getOwnerDownloadUrl(GetOwnerDownloadUrlReq req) {
        return openApiClient.invoke("/sign-task/owner/get-download-url", req, new TypeReference<BaseRes<OwnerDownloadUrlRes>>() { }.getType());
    }
}
