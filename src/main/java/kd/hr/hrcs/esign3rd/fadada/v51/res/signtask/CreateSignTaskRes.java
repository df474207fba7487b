/*
 * Reply of task creation, holding the new task's ID, which is the kind of value the later
 * SignTaskBaseReq requests take.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.res.signtask;

/**
 * 创建签署任务的应答：签署任务 ID。
 */
public class CreateSignTaskRes {

    private String signTaskId;

    public String getSignTaskId() {
        return signTaskId;
    }

    public void setSignTaskId(String signTaskId) {
        this.signTaskId = signTaskId;
    }
}
