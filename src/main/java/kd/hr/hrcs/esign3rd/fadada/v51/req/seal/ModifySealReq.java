/*
 * Names a seal by corp open ID and seal ID and gives its new name. The three fields are null until
 * set and are not checked.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.req.seal;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseReq;

/**
 * 修改印章名称。
 */
public class ModifySealReq extends BaseReq {

    private String openCorpId;
    /**
     * A boxed Long, so a missing ID is null, not zero.
     */
    private Long sealId;
    private String sealName;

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

    public String getSealName() {
        return sealName;
    }

    public void setSealName(String sealName) {
        this.sealName = sealName;
    }
}
