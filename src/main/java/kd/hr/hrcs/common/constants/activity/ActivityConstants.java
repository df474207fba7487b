package kd.hr.hrcs.common.constants.activity;

/**
 * 活动常量
 */
public interface ActivityConstants {

    /** 活动方案任务配置的流转参数：由流程驱动（处理活动时驱动工作流任务） */
    Integer FLOW_BY_HANDLE = 0;

    /** 活动方案任务配置的流转参数：由激活驱动（只处理活动本身） */
    Integer FLOW_BY_ACTIVATE = 1;
}
