// Stand-in for the HR base platform's e-contract sign response model.
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;

public class SignRespParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private String contractNo;
    private String handSignUrl;
    private String authUrl;
    private ContractView sealInfo;
    private ContractView nosealInfo;

    public SignRespParam() {
    }

    public SignRespParam(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getContractNo() { return contractNo; }
    public void setContractNo(String contractNo) { this.contractNo = contractNo; }
    public String getHandSignUrl() { return handSignUrl; }
    public void setHandSignUrl(String handSignUrl) { this.handSignUrl = handSignUrl; }
    public String getAuthUrl() { return authUrl; }
    public void setAuthUrl(String authUrl) { this.authUrl = authUrl; }
    public ContractView getSealInfo() { return sealInfo; }
    public void setSealInfo(ContractView sealInfo) { this.sealInfo = sealInfo; }
    public ContractView getNosealInfo() { return nosealInfo; }
    public void setNosealInfo(ContractView nosealInfo) { this.nosealInfo = nosealInfo; }
}
