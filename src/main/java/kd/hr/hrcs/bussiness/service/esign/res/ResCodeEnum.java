/*
 * Defines the two generic result codes that ResponseData uses: 100000 for success and 999999 for
 * failure, each with a localized message. Only SUCCESS's code decides whether a ResponseData
 * counts as successful.
 */
package kd.hr.hrcs.bussiness.service.esign.res;

import kd.hr.hbp.business.function.MultiLangEnumBridge;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;

public enum ResCodeEnum {

    SUCCESS(100000, new MultiLangEnumBridge("成功", HrcsBusinessRes.ResCodeEnum_1.resId(), "hrmp-hrcs-business")),

    FAIL(999999, new MultiLangEnumBridge("失败", HrcsBusinessRes.ResCodeEnum_2.resId(), "hrmp-hrcs-business"));

    private final int code;
    private final String msg;

    ResCodeEnum(int code, MultiLangEnumBridge multiLangEnumBridgeMsg) {
        this.code = code;
        // The message is loaded once, when the enum initializes, and is not reloaded later.
        this.msg = multiLangEnumBridgeMsg.loadKDString();
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
