/*
 * Mutable carrier for one company seal's data, passed to the seal create, delete, status, modify
 * and detail calls. It has no constructor logic, so every field is null until its setter runs.
 */
package kd.hr.hrcs.bussiness.service.esign.bo;

/**
 * 印章信息
 */
public class SealInfo {
    //开放企业ID
    private String openCorpId;
    //印章ID
    private Long sealId;
    //印章名称
    private String sealName;
    //印章类型
    private String sealType;
    //印章标识
    private String sealTag;
    //印章图片地址
    private String picFileUrl;
    //印章状态
    private String sealStatus;

    //创建请求流水号
    private String createSerialNo;

    /**
     * A Long wrapper, so null means no related record has been set; it is set independently of
     * sealId.
     */
    private Long relDataId; //关联数据ID

    public Long getSealId() {
        return this.sealId;
    }
    public void setSealId(Long sealId) {
        this.sealId = sealId;
    }
    public String getSealName() {
        return this.sealName;
    }
    public void setSealName(String sealName) { this.sealName = sealName; }
    public String getSealType() {
        return this.sealType;
    }
    public void setSealType(String sealType) {this.sealType = sealType;}
    public String getSealTag() {
        return this.sealTag;
    }
    public void setSealTag(String sealTag) {this.sealTag = sealTag;}
    public String getPicFileUrl() {
        return this.picFileUrl;
    }
    public void setPicFileUrl(String picFileUrl) {this.picFileUrl = picFileUrl;}
    /**
     * The serial number is held as a String while sealId and relDataId are Long, so passing it to
     * the Long createserialNo parameter of synData needs a conversion.
     */
    public String getCreateSerialNo() {
        return this.createSerialNo;
    }
    public void setCreateSerialNo(String createSerialNo) {this.createSerialNo = createSerialNo;}
    public String getSealStatus() {return this.sealStatus;}
    public void setSealStatus(String sealStatus) {this.sealStatus = sealStatus;}

    public String getOpenCorpId() {return openCorpId;}

    public void setOpenCorpId(String openCorpId) {this.openCorpId = openCorpId;}

    public Long getRelDataId() {
        return relDataId;
    }

    public void setRelDataId(Long relDataId) {
        this.relDataId = relDataId;
    }
}
