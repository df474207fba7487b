/*
 * Decides from an activity instance's taskstatus code which task actions are allowed. Rejecting
 * needs the running code, while consenting, terminating, assigning and transferring share one
 * check that also admits the waiting code.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 活动实例状态校验。任务状态：10 待发起，20 处理中，30 已驳回，40 已同意，50 已终止，70 已撤回
 */
public class ActivityCommonUtil {

    private static final String STATUS_WAIT = "10";
    private static final String STATUS_RUNNING = "20";

    private ActivityCommonUtil() {
    }

    /**
     * 只有处理中的任务可以驳回
     */
    public static boolean canRejectStatus(DynamicObject actIns) {
        return STATUS_RUNNING.equals(actIns.getString("taskstatus"));
    }

    /**
     * 待发起或处理中的任务可以同意、终止
     */
    public static boolean canConsentOrTerminateStatus(DynamicObject actIns) {
        return isWaitOrRunning(actIns);
    }

    /**
     * 待发起或处理中的任务可以分配、转交
     */
    public static boolean canAssignOrTransferStatus(DynamicObject actIns) {
        return isWaitOrRunning(actIns);
    }

    /**
     * Any other code, and a null status, gives false, because the constants are the receivers of
     * equals.
     */
    private static boolean isWaitOrRunning(DynamicObject actIns) {
        String status = actIns.getString("taskstatus");
        return STATUS_WAIT.equals(status) || STATUS_RUNNING.equals(status);
    }
}
