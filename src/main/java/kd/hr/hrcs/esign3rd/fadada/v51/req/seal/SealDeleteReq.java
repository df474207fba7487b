/*
 * Identifies one seal to delete by corp open ID and seal ID, the same pair GetSealDetailReq holds.
 * Both are null until set.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.req.seal;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseReq;

/**
 * 删除印章。
 */
public class SealDeleteReq extends BaseReq {

    private String openCorpId;
    private Long sealId;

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
}
