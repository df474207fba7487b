// Stand-in for the workflow's running task: its process, node and participants.
package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.List;

public class TaskInfo {
    private Long id;
    private Long processInstanceId;
    private String activityId;
    private String subject;
    private List<Long> participantIds = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public List<Long> getParticipantIds() {
        return participantIds;
    }

    public void setParticipantIds(List<Long> participantIds) {
        this.participantIds = participantIds;
    }

    @Override
    public String toString() {
        return "task " + id + " at " + activityId + " for " + participantIds;
    }
}
