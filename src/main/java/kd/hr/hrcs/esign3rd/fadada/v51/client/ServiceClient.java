/*
 * Wraps one OpenApiClient and fetches an access token through it, sending no request body and
 * typing the reply as BaseRes of AccessTokenRes.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.client;

import com.alibaba.fastjson.TypeReference;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.service.AccessTokenRes;

/**
 * 服务访问凭证。
 */
public class ServiceClient {

    private final OpenApiClient openApiClient;

    public ServiceClient(OpenApiClient openApiClient) {
        this.openApiClient = openApiClient;
    }

    /** 以应用 ID 和秘钥换取访问凭证。 */
    public BaseRes<AccessTokenRes> getAccessToken() {
        // The request argument is null. The anonymous TypeReference subclass keeps the full
        // generic type, which erasure would otherwise drop.
        return openApiClient.invoke("/service/get-access-token", null, new TypeReference<BaseRes<AccessTokenRes>>() { }.getType());
    }
}
