/*
 * Carries the fields for creating a corp seal from an image: the corp open ID, seal name,
 * category, image and serial number. Each is a String with a plain getter and setter and stays
 * null until set. It matches the legal representative request, except that categoryType takes the
 * place of openUserId.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.req.seal;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseReq;

/**
 * 以图片创建企业印章。
 */
public class CreateSealByImageReq extends BaseReq {

    private String openCorpId;
    private String sealName;
    /**
     * This is a single String here, whereas the filter in GetSealListReq holds a list of
     * categories.
     */
    private String categoryType;
    private String sealImage;
    private String createSerialNo;

    public String getOpenCorpId() {
        return openCorpId;
    }

    public void setOpenCorpId(String openCorpId) {
        this.openCorpId = openCorpId;
    }

    public String getSealName() {
        return sealName;
    }

    public void setSealName(String sealName) {
        this.sealName = sealName;
    }

    public String getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(String categoryType) {
        this.categoryType = categoryType;
    }

    public String getSealImage() {
        return sealImage;
    }

    public void setSealImage(String sealImage) {
        this.sealImage = sealImage;
    }

    public String getCreateSerialNo() {
        return createSerialNo;
    }

    public void setCreateSerialNo(String createSerialNo) {
        this.createSerialNo = createSerialNo;
    }
}
