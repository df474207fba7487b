/*
 * Maps a template authentication way to the signing service's authentication type by a linear
 * search over the constants.
 */
package kd.hr.hrcs.common.model.econtract;

/**
 * 个人认证方式：模板上的认证方式与签署服务认证类型的对应。
 */
public enum AuthWayEnum {
    /** 手机号三要素认证 */
    MOBILE("1", "0"),
    /** 人脸识别认证 */
    FACE("2", "1");

    private final String value;
    private final String cloudType;

    AuthWayEnum(String value, String cloudType) {
        this.value = value;
        this.cloudType = cloudType;
    }

    /**
     * @param value 模板上的认证方式
     * @return 签署服务的认证类型，未知方式按手机号三要素认证（"0"）
     */
    public static String getCloudType(String value) {
        // Compares with way.value.equals(value), so a null argument matches nothing and falls back
        // to MOBILE's type instead of throwing; for example, "2" gives "1" and "9" gives "0".
        for (AuthWayEnum way : values()) {
            if (way.value.equals(value)) {
                return way.cloudType;
            }
        }
        return MOBILE.cloudType;
    }
}
