/*
 * Maps each sign-task operation to one path on a shared OpenApiClient. Every method passes its
 * request and a TypeReference-built response type to invoke and returns the result unchanged. The
 * request and reply types share field names and so line up as a chain: UploadFileRes yields a
 * fileId that CreateSignTaskReq also holds, and CreateSignTaskRes yields the signTaskId that the
 * later task requests carry. No state beyond the client is kept between calls.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.client;

import com.alibaba.fastjson.TypeReference;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.CreateSignTaskReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.GetOwnerDownloadUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.SignTaskActorGetUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.SignTaskBaseReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.signtask.UploadFileReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.CreateSignTaskRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.OwnerDownloadUrlRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.SignTaskActorGetUrlRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.SignTaskDetailRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.signtask.UploadFileRes;

/**
 * 签署任务接口。
 */
public class SignTaskClient {

    /**
     * Every call goes through this client. The constructor stores it as given, with no null check.
     */
    private final OpenApiClient openApiClient;

    public SignTaskClient(OpenApiClient openApiClient) {
        this.openApiClient = openApiClient;
    }

    /**
     * Sends only a task ID. The actors in the reply come back as raw maps.
     */
    public BaseRes<SignTaskDetailRes> getDetail(SignTaskBaseReq req) {
        return openApiClient.invoke("/sign-task/app/get-detail", req, new TypeReference<BaseRes<SignTaskDetailRes>>() { }.getType());
    }

    public BaseRes<SignTaskActorGetUrlRes> signTaskActorGetUrl(SignTaskActorGetUrlReq req) {
        return openApiClient.invoke("/sign-task/actor/get-url", req, new TypeReference<BaseRes<SignTaskActorGetUrlRes>>() { }.getType());
    }

    public BaseRes<OwnerDownloadUrlRes> getOwnerDownloadUrl(GetOwnerDownloadUrlReq req) {
        return openApiClient.invoke("/sign-task/owner/get-download-url", req, new TypeReference<BaseRes<OwnerDownloadUrlRes>>() { }.getType());
    }

    public BaseRes<UploadFileRes> uploadFile(UploadFileReq req) {
        // Posts to /file/upload rather than to a /sign-task path. The fileId in the reply has the
        // same name as the field CreateSignTaskReq carries.
        return openApiClient.invoke("/file/upload", req, new TypeReference<BaseRes<UploadFileRes>>() { }.getType());
    }

    public BaseRes<CreateSignTaskRes> create(CreateSignTaskReq req) {
        return openApiClient.invoke("/sign-task/create", req, new TypeReference<BaseRes<CreateSignTaskRes>>() { }.getType());
    }

    /** 以免验证签授权替参与方（企业）签署。 */
    public BaseRes<Void> actorSign(SignTaskActorGetUrlReq req) {
        // Reuses the get-url request type, so both actorId and signTaskId are sent. The Void
        // payload means only the BaseRes envelope carries the outcome.
        return openApiClient.invoke("/sign-task/actor/sign", req, new TypeReference<BaseRes<Void>>() { }.getType());
    }

    public BaseRes<Void> cancel(SignTaskBaseReq req) {
        // Like actorSign, this is typed with Void, so success or failure shows only in the BaseRes
        // envelope.
        return openApiClient.invoke("/sign-task/cancel", req, new TypeReference<BaseRes<Void>>() { }.getType());
    }
}
