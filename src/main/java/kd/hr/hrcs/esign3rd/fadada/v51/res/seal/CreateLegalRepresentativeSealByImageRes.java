/*
 * Reply body of legal representative seal creation. It holds one boxed Long ID, which stays null
 * when absent.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.res.seal;

/**
 * 创建法定代表人印章的应答：印章审核 ID。
 */
public class CreateLegalRepresentativeSealByImageRes {

    private Long verifyId;

    public Long getVerifyId() {
        return verifyId;
    }

    public void setVerifyId(Long verifyId) {
        this.verifyId = verifyId;
    }
}
