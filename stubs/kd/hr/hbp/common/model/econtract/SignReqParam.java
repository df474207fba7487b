// Stand-in for the HR base platform's e-contract sign request model.
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;

public class SignReqParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long fiorg;
    private Long lawEntityId;
    private Long templateId;
    private Long templateTypeId;
    private boolean autoSign;
    private String signMode;
    private Long naturalId;
    private Long candidateId;
    private String name;
    private String identity;
    private String identityType;
    private String mobile;
    private String cloud;
    private String appNum;
    private String businessId;
    private String fileName;
    private String filePath;
    private String handSignFrontUrl;
    private String authFrontUrl;
    private String contractNo;
    private String nameMd5Val;
    private String mobileMd5Val;
    private String identityMd5Val;

    public SignReqParam() {
    }

    public SignReqParam(Long fiorg, Long templateId, Long templateTypeId, boolean autoSign) {
        this.fiorg = fiorg;
        this.templateId = templateId;
        this.templateTypeId = templateTypeId;
        this.autoSign = autoSign;
    }

    public Long getFiorg() { return fiorg; }
    public void setFiorg(Long fiorg) { this.fiorg = fiorg; }
    public Long getLawEntityId() { return lawEntityId; }
    public void setLawEntityId(Long lawEntityId) { this.lawEntityId = lawEntityId; }
    public Long getTemplateId() { return templateId; }
    public void setTemplateId(Long templateId) { this.templateId = templateId; }
    public Long getTemplateTypeId() { return templateTypeId; }
    public void setTemplateTypeId(Long templateTypeId) { this.templateTypeId = templateTypeId; }
    public boolean isAutoSign() { return autoSign; }
    public void setAutoSign(boolean autoSign) { this.autoSign = autoSign; }
    public String getSignMode() { return signMode; }
    public void setSignMode(String signMode) { this.signMode = signMode; }
    public Long getNaturalId() { return naturalId; }
    public void setNaturalId(Long naturalId) { this.naturalId = naturalId; }
    public Long getCandidateId() { return candidateId; }
    public void setCandidateId(Long candidateId) { this.candidateId = candidateId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getIdentity() { return identity; }
    public void setIdentity(String identity) { this.identity = identity; }
    public String getIdentityType() { return identityType; }
    public void setIdentityType(String identityType) { this.identityType = identityType; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getCloud() { return cloud; }
    public void setCloud(String cloud) { this.cloud = cloud; }
    public String getAppNum() { return appNum; }
    public void setAppNum(String appNum) { this.appNum = appNum; }
    public String getBusinessId() { return businessId; }
    public void setBusinessId(String businessId) { this.businessId = businessId; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getHandSignFrontUrl() { return handSignFrontUrl; }
    public void setHandSignFrontUrl(String handSignFrontUrl) { this.handSignFrontUrl = handSignFrontUrl; }
    public String getAuthFrontUrl() { return authFrontUrl; }
    public void setAuthFrontUrl(String authFrontUrl) { this.authFrontUrl = authFrontUrl; }
    public String getContractNo() { return contractNo; }
    public void setContractNo(String contractNo) { this.contractNo = contractNo; }
    public String getNameMd5Val() { return nameMd5Val; }
    public void setNameMd5Val(String nameMd5Val) { this.nameMd5Val = nameMd5Val; }
    public String getMobileMd5Val() { return mobileMd5Val; }
    public void setMobileMd5Val(String mobileMd5Val) { this.mobileMd5Val = mobileMd5Val; }
    public String getIdentityMd5Val() { return identityMd5Val; }
    public void setIdentityMd5Val(String identityMd5Val) { this.identityMd5Val = identityMd5Val; }
}
