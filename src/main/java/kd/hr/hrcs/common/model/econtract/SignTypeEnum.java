/*
 * Translates a template sign type to the service sign type by scanning the constants in order.
 */
package kd.hr.hrcs.common.model.econtract;

/**
 * 签署类型：模板签署类型（1 企业单签、2 个人单签、3 双方签署）与签署服务签署类型（1 单方、2 双方）的对应。
 */
public enum SignTypeEnum {
    COMPANY("1", "1"),
    PERSON("2", "1"),
    BOTH("3", "2");

    private final String signType;
    private final String cloudType;

    SignTypeEnum(String signType, String cloudType) {
        this.signType = signType;
        this.cloudType = cloudType;
    }

    /**
     * @param signType 模板签署类型
     * @return 签署服务签署类型，未知类型为 null
     */
    public static String getCloudType(String signType) {
        // Unlike the authentication mapping, an unmatched or null input returns null here, so
        // callers must handle a null result; for example, "3" gives "2" and "2" gives "1".
        for (SignTypeEnum type : values()) {
            if (type.signType.equals(signType)) {
                return type.cloudType;
            }
        }
        return null;
    }
}
