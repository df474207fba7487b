/*
 * Subclasses inherit the token field. OpenApiClient.invoke reads it and sets the
 * X-FASC-AccessToken header only when the token is non-null.
 */
package kd.hr.hrcs.esign3rd.fadada.bean.base;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 请求基类：访问凭证放在请求头中，不进入请求体。
 */
public class BaseReq {

    @JSONField(serialize = false)
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
