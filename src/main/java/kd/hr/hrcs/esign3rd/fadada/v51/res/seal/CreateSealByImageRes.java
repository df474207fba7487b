/*
 * Reply body of corp seal creation, with the same single Long field as the legal representative
 * reply.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.res.seal;

/**
 * 创建印章的应答：印章审核 ID。
 */
public class CreateSealByImageRes {

    private Long verifyId;

    public Long getVerifyId() {
        return verifyId;
    }

    public void setVerifyId(Long verifyId) {
        this.verifyId = verifyId;
    }
}
