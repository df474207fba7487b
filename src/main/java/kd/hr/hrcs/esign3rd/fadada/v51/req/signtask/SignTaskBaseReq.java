/*
 * Holds only a sign task ID. getDetail and cancel send it as it is, and the actor URL request
 * extends it.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.req.signtask;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseReq;

/**
 * 按签署任务 ID 的请求。
 */
public class SignTaskBaseReq extends BaseReq {

    private String signTaskId;

    public String getSignTaskId() {
        return signTaskId;
    }

    public void setSignTaskId(String signTaskId) {
        this.signTaskId = signTaskId;
    }
}
