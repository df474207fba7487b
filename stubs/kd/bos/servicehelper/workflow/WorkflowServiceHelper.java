// Stand-in for the workflow service. Tasks are rows of the entity wf_task {id, processinstanceid,
// nodeid, subject, participants ("11,12"), status (active, completed), and once done decision,
// auditmessage, handler, variables}; only active tasks are found, and only a participant of a
// task can complete or transfer it.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import host.Store;
import host.Values;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.engine.task.TaskInfo;

public class WorkflowServiceHelper {
    private static final String TASK = "wf_task";

    private WorkflowServiceHelper() {
    }

    public static TaskInfo findTaskById(Long taskId) {
        DynamicObject row = active(taskId);
        if (row == null) {
            return null;
        }
        TaskInfo task = new TaskInfo();
        task.setId(row.getLong("id"));
        task.setProcessInstanceId(row.getLong("processinstanceid"));
        task.setActivityId(row.getString("nodeid"));
        task.setSubject(row.getString("subject"));
        task.setParticipantIds(participants(row));
        return task;
    }

    public static void updateTaskInfoAndParticipant(TaskInfo task, List<Long> participantIds) {
        DynamicObject row = task == null ? null : active(task.getId());
        if (row == null) {
            throw new KDBizException("no running workflow task to change participants of");
        }
        row.set("participants", participantIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        Store.save(row);
        task.setParticipantIds(new ArrayList<>(participantIds));
    }

    public static void completeTask(Long taskId, Long userId, String decisionNumber, String auditMessage) {
        completeTask(taskId, userId, decisionNumber, auditMessage, null);
    }

    public static void completeTask(Long taskId, Long userId, String decisionNumber, String auditMessage,
        Map<String, Object> variables) {
        DynamicObject row = participantTask(taskId, userId);
        row.set("status", "completed");
        row.set("decision", decisionNumber);
        row.set("auditmessage", auditMessage);
        row.set("handler", userId);
        row.set("completetime", new Date());
        if (variables != null && !variables.isEmpty()) {
            row.set("variables", JSON.toJSONString(variables));
        }
        Store.save(row);
    }

    /** Passes the current user's part of the task to another user. */
    public static void taskTransfer(Long taskId, Long toUserId, ILocaleString opinion, Boolean notify) {
        long current = RequestContext.get().getCurrUserId();
        DynamicObject row = participantTask(taskId, current);
        List<Long> participants = participants(row);
        participants.remove(Long.valueOf(current));
        if (!participants.contains(toUserId)) {
            participants.add(toUserId);
        }
        row.set("participants", participants.stream().map(String::valueOf).collect(Collectors.joining(",")));
        row.set("transferopinion", opinion == null ? null : opinion.getLocaleValue());
        Store.save(row);
    }

    private static DynamicObject active(Long taskId) {
        DynamicObject row = taskId == null ? null : Store.findById(TASK, taskId);
        return row != null && "active".equals(row.getString("status")) ? row : null;
    }

    private static DynamicObject participantTask(Long taskId, Long userId) {
        DynamicObject row = active(taskId);
        if (row == null) {
            throw new KDBizException("workflow task " + taskId + " is not running");
        }
        if (!participants(row).contains(userId)) {
            throw new KDBizException("user " + userId + " takes no part in workflow task " + taskId);
        }
        return row;
    }

    private static List<Long> participants(DynamicObject row) {
        List<Long> ids = new ArrayList<>();
        String text = row.getString("participants");
        if (!Values.isEmpty(text)) {
            for (String id : text.split(",")) {
                ids.add(Long.valueOf(id.trim()));
            }
        }
        return ids;
    }
}
