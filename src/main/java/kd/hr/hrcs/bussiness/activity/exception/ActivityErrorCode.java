/*
 * Builds platform ErrorCode objects for activity failures, each pairing a fixed dotted code with a
 * message loaded through ResManager from the hrmp-hrcs-business resource project.
 */
package kd.hr.hrcs.bussiness.activity.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 活动错误码
 */
public class ActivityErrorCode {

    /**
     * Resource project that every message here is loaded from.
     */
    private static final String HRCS_BUSINESS = "hrmp-hrcs-business";

    private ActivityErrorCode() {
    }

    /**
     * 业务单据id为空或类型不支持
     */
    public static ErrorCode billCanNotBeNullOrThisTypeError() {
        return new ErrorCode("hrcs.activity.bill",
                ResManager.loadKDString("业务单据id不能为空，且只能为Long或String类型", "ActivityErrorCode_0", HRCS_BUSINESS, new Object[0]));
    }

    /**
     * 活动方案流转参数无法识别
     *
     * @param flowParam 流转参数
     */
    public static ErrorCode analyzeSchemeFlowParamError(Integer flowParam) {
        // The loaded template holds one %s that String.format fills with flowParam, so flow
        // parameter 7 prints as "流转参数：7", and a null prints as "null".
        return new ErrorCode("hrcs.activity.flowparam", String.format(
                ResManager.loadKDString("流程流转参数解析错误，无法处理任务 ，流转参数：%s ", "ActivityErrorCode_1", HRCS_BUSINESS, new Object[0]),
                flowParam));
    }
}
