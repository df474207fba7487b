// Stand-in for the HR base platform's consumer answer to a message-center message.
package kd.hr.hbp.business.service.message;

import java.io.Serializable;

public class MsgCenterResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private String recStatus;
    private String recMessage;
    private String handleStatus;
    private String consumeMsg;

    public String getRecStatus() {
        return recStatus;
    }

    public void setRecStatus(String recStatus) {
        this.recStatus = recStatus;
    }

    public String getRecMessage() {
        return recMessage;
    }

    public void setRecMessage(String recMessage) {
        this.recMessage = recMessage;
    }

    public String getHandleStatus() {
        return handleStatus;
    }

    public void setHandleStatus(String handleStatus) {
        this.handleStatus = handleStatus;
    }

    public String getConsumeMsg() {
        return consumeMsg;
    }

    public void setConsumeMsg(String consumeMsg) {
        this.consumeMsg = consumeMsg;
    }

    @Override
    public String toString() {
        return "MsgCenterResult{recStatus=" + recStatus + ", handleStatus=" + handleStatus + ", consumeMsg=" + consumeMsg + "}";
    }
}
