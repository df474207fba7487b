// Stand-in for the platform's event when a message box closes: its callback id and the answer.
package kd.bos.form.events;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent {
    private String callBackId;
    private MessageBoxResult result;

    public MessageBoxClosedEvent() {
    }

    public MessageBoxClosedEvent(String callBackId, MessageBoxResult result) {
        this.callBackId = callBackId;
        this.result = result;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public void setCallBackId(String callBackId) {
        this.callBackId = callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    public void setResult(MessageBoxResult result) {
        this.result = result;
    }
}
