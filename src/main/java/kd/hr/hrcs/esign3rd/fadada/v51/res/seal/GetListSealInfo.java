/*
 * Describes one seal and serves both the list reply and the detail reply, which wraps a single
 * instance. Status, category, image URL and creation time all stay Strings. freeSignInfos holds
 * the seal's free-sign grants, each with a business ID and an expiry. Every field is null until
 * set, including the list.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.res.seal;

import java.util.List;

/**
 * 列表中的一个印章。
 */
public class GetListSealInfo {

    /**
     * A Long, matching the sealId that the detail, modify, delete and status requests send.
     */
    private Long sealId;
    private String sealName;
    private String categoryType;
    private String sealStatus;
    private String picFileUrl;
    /**
     * A String, so ordering or comparing times means parsing them first.
     */
    private String createTime;
    private List<FreeSignInfo> freeSignInfos;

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

    public String getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(String categoryType) {
        this.categoryType = categoryType;
    }

    public String getSealStatus() {
        return sealStatus;
    }

    public void setSealStatus(String sealStatus) {
        this.sealStatus = sealStatus;
    }

    public String getPicFileUrl() {
        return picFileUrl;
    }

    public void setPicFileUrl(String picFileUrl) {
        this.picFileUrl = picFileUrl;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public List<FreeSignInfo> getFreeSignInfos() {
        return freeSignInfos;
    }

    public void setFreeSignInfos(List<FreeSignInfo> freeSignInfos) {
        this.freeSignInfos = freeSignInfos;
    }
}
