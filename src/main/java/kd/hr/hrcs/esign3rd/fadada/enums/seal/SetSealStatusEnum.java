/*
 * getCode() gives the lower-case value to send, so ENABLE gives "enable" rather than the
 * constant's name().
 */
package kd.hr.hrcs.esign3rd.fadada.enums.seal;

/**
 * 服务商的印章状态（启用、停用）。
 */
public enum SetSealStatusEnum {
    ENABLE("enable"),
    DISABLE("disable");

    private final String code;

    SetSealStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
