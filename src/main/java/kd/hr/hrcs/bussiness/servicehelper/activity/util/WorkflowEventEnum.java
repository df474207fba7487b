package kd.hr.hrcs.bussiness.servicehelper.activity.util;

/**
 * 活动实例状态变化的工作流事件
 */
public enum WorkflowEventEnum {
    /** 分配 */
    ASSIGN,
    /** 同意 */
    CONSENT,
    /** 驳回 */
    REJECT,
    /** 终止 */
    TERMINATE,
    /** 撤回 */
    REVOKE
}
