/*
 * Reply of the token request in ServiceClient. expiresIn is a String, so it must be parsed to a
 * number before working out when the token runs out.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.res.service;

/**
 * 访问凭证及有效秒数。
 */
public class AccessTokenRes {

    private String accessToken;
    private String expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }
}
