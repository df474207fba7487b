// Stand-in for the workflow's task utilities (tasks of kd.bos.servicehelper.workflow.WorkflowServiceHelper).
package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

public class TaskUtils {
    private TaskUtils() {
    }

    public static List<Long> getParticipantIdsByTaskId(Long taskId) {
        TaskInfo task = WorkflowServiceHelper.findTaskById(taskId);
        return task == null ? new ArrayList<>() : task.getParticipantIds();
    }
}
