/*
 * Reply of getDetail: the task ID, its status String and the actors. Each actor is an untyped Map,
 * so nested values come back as Object and need casts. The list itself is null until set.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.res.signtask;

import java.util.List;
import java.util.Map;

/**
 * 签署任务详情：任务状态及各参与方（actorInfo.actorType、signStatus）。
 */
public class SignTaskDetailRes {

    private String signTaskId;
    private String signTaskStatus;
    /**
     * Because these are raw maps, a missing or renamed key simply reads as null from get instead
     * of failing at compile time.
     */
    private List<Map<String, Object>> actors;

    public String getSignTaskId() {
        return signTaskId;
    }

    public void setSignTaskId(String signTaskId) {
        this.signTaskId = signTaskId;
    }

    public String getSignTaskStatus() {
        return signTaskStatus;
    }

    public void setSignTaskStatus(String signTaskStatus) {
        this.signTaskStatus = signTaskStatus;
    }

    public List<Map<String, Object>> getActors() {
        return actors;
    }

    public void setActors(List<Map<String, Object>> actors) {
        this.actors = actors;
    }
}
