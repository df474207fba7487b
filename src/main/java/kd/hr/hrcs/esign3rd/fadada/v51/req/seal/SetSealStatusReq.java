/*
 * Names a seal by corp open ID and seal ID and gives the status to set it to. The status is a free
 * String, so no range of values is enforced here.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.req.seal;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseReq;

/**
 * 启用或停用印章。
 */
public class SetSealStatusReq extends BaseReq {

    private String openCorpId;
    private Long sealId;
    /**
     * Has the same type as the sealStatus read back in GetListSealInfo.
     */
    private String sealStatus;

    public String getOpenCorpId() {
        return openCorpId;
    }

    public void setOpenCorpId(String openCorpId) {
        this.openCorpId = openCorpId;
    }

    public Long getSealId() {
        return sealId;
    }

    public void setSealId(Long sealId) {
        this.sealId = sealId;
    }

    public String getSealStatus() {
        return sealStatus;
    }

    public void setSealStatus(String sealStatus) {
        this.sealStatus = sealStatus;
    }
}
