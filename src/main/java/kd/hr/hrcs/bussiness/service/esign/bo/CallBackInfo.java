/*
 * Mutable record of one platform callback. It holds the key and detail that identify the callback,
 * the related business data ID, and the message, status, result and failure text that are filled
 * in while the callback is handled. The constructor sets only the three identifying fields, and
 * the other four stay null until their setters run.
 */
package kd.hr.hrcs.bussiness.service.esign.bo;

/**
 * 回调信息
 */
public class CallBackInfo {
    private String callBackKey ;
    /**
     * A Long wrapper, so it stays null when the constructor is given no related record.
     */
    private Long relDataId ;
    private String callBackMsg ;
    private String callBackStatus ;
    private String callBackResult ;
    private String failMsg;
    private String callBackKeyDetail;


    public CallBackInfo(String callBackKey, Long relDataId, String callBackKeyDetail) {
        this.callBackKey = callBackKey;
        this.relDataId = relDataId;
        this.callBackKeyDetail = callBackKeyDetail;
    }

    public String getCallBackKey() {
        return callBackKey;
    }

    public void setCallBackKey(String callBackKey) {
        this.callBackKey = callBackKey;
    }

    public Long getRelDataId() {
        return relDataId;
    }

    public void setRelDataId(Long relDataId) {
        this.relDataId = relDataId;
    }

    public String getCallBackMsg() {
        return callBackMsg;
    }

    public void setCallBackMsg(String callBackMsg) {
        this.callBackMsg = callBackMsg;
    }

    public String getCallBackStatus() {
        return callBackStatus;
    }

    public void setCallBackStatus(String callBackStatus) {
        this.callBackStatus = callBackStatus;
    }

    public String getCallBackResult() {
        return callBackResult;
    }

    public void setCallBackResult(String callBackResult) {
        this.callBackResult = callBackResult;
    }

    public String getFailMsg() {
        return failMsg;
    }

    public void setFailMsg(String failMsg) {
        this.failMsg = failMsg;
    }

    public String getCallBackKeyDetail() {
        return callBackKeyDetail;
    }

    public void setCallBackKeyDetail(String callBackKeyDetail) {
        this.callBackKeyDetail = callBackKeyDetail;
    }
}
