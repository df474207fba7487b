/*
 * Reply of the free-sign URL request. It holds only the link as a String, which is null when
 * unset.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.res.seal;

/**
 * 免验证签授权链接。
 */
public class GetSealFreeSignUrlRes {

    private String freeSignUrl;

    public String getFreeSignUrl() {
        return freeSignUrl;
    }

    public void setFreeSignUrl(String freeSignUrl) {
        this.freeSignUrl = freeSignUrl;
    }
}
