/*
 * Gathers the fields of one signing request. It is filled either through the three-argument
 * constructor (contract number, archive flag, hand-sign users) and then setters, or through the
 * no-argument constructor and setters alone. No method validates or combines values. Every field
 * but acrosspageSign starts null, and acrosspageSign starts false. The other flags are strings, so
 * callers must supply their text forms.
 */
package kd.hr.hrcs.common.model.econtract;

/**
 * 发给签署服务的签署请求：合同编号、签署人、手签与企业签的显示设置及回调地址。
 */
public class SignCloudReqParam {

    private String contractNo;
    private String autoArchive;
    /**
     * The array is stored by reference, so later edits to the caller's array change the request.
     */
    private String[] userIds;
    private String needHandSign;
    /**
     * The only primitive flag, so it can never be unset; a request that never calls
     * setAcrosspageSign reads as false.
     */
    private boolean acrosspageSign;
    private String signatureShowTime;
    private String writingTrack;
    private String frontUrl;
    private String notifyUrl;
    private String identityType;

    public SignCloudReqParam() {
    }

    /**
     * @param contractNo 合同编号
     * @param autoArchive 签署完成后是否自动归档（"true"/"false"）
     * @param userIds 手签用户
     */
    public SignCloudReqParam(String contractNo, String autoArchive, String[] userIds) {
        // The seven fields not taken here stay null, and acrosspageSign stays false, until their
        // setters are called.
        this.contractNo = contractNo;
        this.autoArchive = autoArchive;
        this.userIds = userIds;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getAutoArchive() {
        return autoArchive;
    }

    public void setAutoArchive(String autoArchive) {
        this.autoArchive = autoArchive;
    }

    public String[] getUserIds() {
        return userIds;
    }

    public void setUserIds(String[] userIds) {
        this.userIds = userIds;
    }

    public String getNeedHandSign() {
        return needHandSign;
    }

    public void setNeedHandSign(String needHandSign) {
        this.needHandSign = needHandSign;
    }

    public boolean isAcrosspageSign() {
        return acrosspageSign;
    }

    public void setAcrosspageSign(boolean acrosspageSign) {
        this.acrosspageSign = acrosspageSign;
    }

    public String getSignatureShowTime() {
        return signatureShowTime;
    }

    public void setSignatureShowTime(String signatureShowTime) {
        this.signatureShowTime = signatureShowTime;
    }

    public String getWritingTrack() {
        return writingTrack;
    }

    public void setWritingTrack(String writingTrack) {
        this.writingTrack = writingTrack;
    }

    public String getFrontUrl() {
        return frontUrl;
    }

    public void setFrontUrl(String frontUrl) {
        this.frontUrl = frontUrl;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getIdentityType() {
        return identityType;
    }

    public void setIdentityType(String identityType) {
        this.identityType = identityType;
    }
}
