/*
 * One free-sign grant on a seal, as listed in GetListSealInfo. expiresTime is a String, so callers
 * must parse it before comparing it with a clock value.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.res.seal;

/**
 * 印章的免验证签授权：场景码和到期时间（毫秒）。
 */
public class FreeSignInfo {

    private String businessId;
    private String expiresTime;

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(String expiresTime) {
        this.expiresTime = expiresTime;
    }
}
