/*
 * Supplies the Fadada configuration: initConfig builds an OpenApiClient from the app ID, secret
 * and server address held by the base Config, creating a new client on each call.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import kd.hr.hrcs.bussiness.service.esign.api.Config;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;

/**
 * 法大大集成配置：由应用配置的应用 ID、秘钥和服务地址生成请求客户端。
 */
public class FddConfig extends Config {

    public FddConfig(ESignAppInfo eSignAppInfo) {
        super(eSignAppInfo);
    }

    @Override
    @SuppressWarnings("unchecked")
    public OpenApiClient initConfig() {
        return new OpenApiClient(getAppId(), getAppSecret(), getServerUrl());
    }
}
