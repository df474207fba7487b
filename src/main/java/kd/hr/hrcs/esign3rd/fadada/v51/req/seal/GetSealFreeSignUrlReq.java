/*
 * Collects what a free-sign authorisation link request needs: the corp, the seals by ID, a
 * business ID and a client user ID. Every field is null until set.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.req.seal;

import java.util.List;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseReq;

/**
 * 获取印章免验证签授权链接。
 */
public class GetSealFreeSignUrlReq extends BaseReq {

    private String openCorpId;
    private List<Long> sealIds;
    private String businessId;
    private String clientUserId;

    public String getOpenCorpId() {
        return openCorpId;
    }

    public void setOpenCorpId(String openCorpId) {
        this.openCorpId = openCorpId;
    }

    public List<Long> getSealIds() {
        return sealIds;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list also change the
     * request.
     */
    public void setSealIds(List<Long> sealIds) {
        this.sealIds = sealIds;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getClientUserId() {
        return clientUserId;
    }

    public void setClientUserId(String clientUserId) {
        this.clientUserId = clientUserId;
    }
}
