/*
 * Maps each seal operation to its path on the service and delegates to one shared OpenApiClient,
 * which signs, sends and decodes. Each method supplies only the path, its request and the full
 * generic reply type.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.client;

import com.alibaba.fastjson.TypeReference;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.CreateLegalRepresentativeSealByImageReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.CreateSealByImageReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealDetailReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealFreeSignUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealListReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.ModifySealReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.SealDeleteReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.SetSealStatusReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.CreateLegalRepresentativeSealByImageRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.CreateSealByImageRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetSealDetailRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetSealFreeSignUrlRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetSealListRes;

/**
 * 企业印章接口。
 */
public class SealClient {

    private final OpenApiClient openApiClient;

    /**
     * Every call goes through the given client, so its app id, secret and server address apply to
     * all seal requests. A null client fails only on the first call.
     */
    public SealClient(OpenApiClient openApiClient) {
        this.openApiClient = openApiClient;
    }

    public BaseRes<GetSealListRes> getSealList(GetSealListReq req) {
        // The anonymous TypeReference subclass keeps the generic argument at runtime, so fastjson
        // builds data as GetSealListRes instead of a plain JSON object. Passing BaseRes.class
        // alone would lose it.
        return openApiClient.invoke("/seal/get-list", req, new TypeReference<BaseRes<GetSealListRes>>() { }.getType());
    }

    public BaseRes<GetSealDetailRes> getSealDetail(GetSealDetailReq req) {
        return openApiClient.invoke("/seal/get-detail", req, new TypeReference<BaseRes<GetSealDetailRes>>() { }.getType());
    }

    public BaseRes<GetSealFreeSignUrlRes> getSealFreeSignUrl(GetSealFreeSignUrlReq req) {
        // invoke appends the path to the server address without checking it, so each path string
        // must match the service's path exactly.
        return openApiClient.invoke("/seal/free-sign/get-url", req, new TypeReference<BaseRes<GetSealFreeSignUrlRes>>() { }.getType());
    }

    public BaseRes<CreateSealByImageRes> createSealByImage(CreateSealByImageReq req) {
        return openApiClient.invoke("/seal/create-by-image", req, new TypeReference<BaseRes<CreateSealByImageRes>>() { }.getType());
    }

    public BaseRes<CreateLegalRepresentativeSealByImageRes> createLegalRepresentativeSealByImage(
            CreateLegalRepresentativeSealByImageReq req) {
        return openApiClient.invoke("/seal/create-legal-representative-by-image", req,
                new TypeReference<BaseRes<CreateLegalRepresentativeSealByImageRes>>() { }.getType());
    }

    /**
     * Operations that return no payload use Void, so getData() stays null and callers judge the
     * outcome by isSuccess() and getCode().
     */
    public BaseRes<Void> deleteSeal(SealDeleteReq req) {
        return openApiClient.invoke("/seal/delete", req, new TypeReference<BaseRes<Void>>() { }.getType());
    }

    public BaseRes<Void> setSealStatus(SetSealStatusReq req) {
        return openApiClient.invoke("/seal/set-status", req, new TypeReference<BaseRes<Void>>() { }.getType());
    }

    public BaseRes<Void> modifySeal(ModifySealReq req) {
        return openApiClient.invoke("/seal/modify", req, new TypeReference<BaseRes<Void>>() { }.getType());
    }
}
