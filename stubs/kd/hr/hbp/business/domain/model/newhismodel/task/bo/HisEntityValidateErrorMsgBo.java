// Stand-in for the HR base platform's error of one business object found by a sync check.
package kd.hr.hbp.business.domain.model.newhismodel.task.bo;

public class HisEntityValidateErrorMsgBo {
    private Long boId;
    private String errorNumber;
    private String errorMsg;

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public String getErrorNumber() {
        return errorNumber;
    }

    public void setErrorNumber(String errorNumber) {
        this.errorNumber = errorNumber;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
