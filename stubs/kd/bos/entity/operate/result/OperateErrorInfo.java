// Stand-in for the platform's error of one object in an operation.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
    private String errorCode;
    private String message;
    private ErrorLevel level;
    private Object pkValue;
    private java.util.Map<String, String> errorCustInfos;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, String message, ErrorLevel level, Object pkValue) {
        this.errorCode = errorCode;
        this.message = message;
        this.level = level;
        this.pkValue = pkValue;
    }

    public OperateErrorInfo(String message, ErrorLevel level, Object pkValue) {
        this("", message, level, pkValue);
    }

    public java.util.Map<String, String> getErrorCustInfos() {
        return errorCustInfos;
    }

    public void setErrorCustInfos(java.util.Map<String, String> errorCustInfos) {
        this.errorCustInfos = errorCustInfos;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public Object getPkValue() {
        return pkValue;
    }
}
