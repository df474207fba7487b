/*
 * Records activity-instance status changes as rows of hrcs_activitynodelog. save builds one row
 * and saves it at once. constructNodeLog only builds a row linked to an activity instance and
 * appends it to the caller's list, so a caller can gather many rows and save them in one batchSave
 * call. Both build rows through newNodeLog, which fills the common fields and stamps the operate
 * time.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.WorkflowEventEnum;

/**
 * 活动节点日志：活动实例每次状态变化的记录
 */
public class ActivityNodeLogServiceHelper {

    private static final String ENTITYNAME_NODELOG = "hrcs_activitynodelog";

    private ActivityNodeLogServiceHelper() {
    }

    /**
     * 保存一条节点日志
     *
     * @param preStatus      变化前状态
     * @param status         变化后状态
     * @param event          工作流事件
     * @param userId         操作人
     * @param wfProcessInsId 流程实例id
     * @param wfNode         流程节点
     */
    public static void save(String preStatus, String status, String event, Long userId, Long wfProcessInsId,
            String wfNode) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITYNAME_NODELOG);
        DynamicObject nodeLog = newNodeLog(serviceHelper, preStatus, status, event, userId, wfProcessInsId, wfNode);
        // Unlike rows from constructNodeLog, this row has no activity instance set.
        serviceHelper.saveOne(nodeLog);
    }

    /**
     * 构造活动实例的节点日志并加入待保存列表（变化前状态取实例当前状态）
     */
    public static void constructNodeLog(List<DynamicObject> nodeLogs, HRBaseServiceHelper serviceHelper,
            DynamicObject actIns, String status, WorkflowEventEnum event, Long userId, Long wfProcessInsId, String wfNode) {
        // The previous status is read from the instance's taskstatus, so this must run before that
        // status is changed on the instance.
        DynamicObject nodeLog = newNodeLog(serviceHelper, actIns.getString("taskstatus"), status, event.name(), userId,
                wfProcessInsId, wfNode);
        nodeLog.set("activityins", actIns.getPkValue());
        nodeLogs.add(nodeLog);
    }

    /**
     * 批量保存节点日志
     */
    public static void batchSave(DynamicObject[] nodeLogs) {
        // Null or empty input returns without creating a helper or calling save.
        if (nodeLogs == null || nodeLogs.length == 0) {
            return;
        }
        new HRBaseServiceHelper(ENTITYNAME_NODELOG).save(nodeLogs);
    }

    private static DynamicObject newNodeLog(HRBaseServiceHelper serviceHelper, String preStatus, String status,
            String event, Long userId, Long wfProcessInsId, String wfNode) {
        DynamicObject nodeLog = serviceHelper.generateEmptyDynamicObject();
        nodeLog.set("prestatus", preStatus);
        nodeLog.set("status", status);
        nodeLog.set("event", event);
        nodeLog.set("operator", userId);
        // The time comes from TimeServiceHelper; the row is only built here, and the caller saves
        // it.
        nodeLog.set("operatetime", TimeServiceHelper.now());
        nodeLog.set("wfprocessinsid", wfProcessInsId);
        nodeLog.set("wfnode", wfNode);
        return nodeLog;
    }
}
