/*
 * Maps a platform certificate type id to the code the signing service uses for that type. Each
 * constant pairs the two, and the static lookup scans them in declaration order.
 */
package kd.hr.hrcs.common.constants.econtract;

/**
 * 证件类型：平台证件类型 ID 与签署服务的证件类型值的对应。
 */
public enum CertificateTypeEnum {
    /** 居民身份证 */
    ID_CARD(1010L, "0"),
    /** 护照 */
    PASSPORT(1020L, "1"),
    /** 港澳居民来往内地通行证 */
    HK_MACAO_PASS(1060L, "2"),
    /** 台湾居民来往大陆通行证 */
    TAIWAN_PASS(1070L, "3");

    private final Long key;
    private final String mapValue;

    CertificateTypeEnum(Long key, String mapValue) {
        this.key = key;
        this.mapValue = mapValue;
    }

    /**
     * @param key 平台证件类型 ID
     * @return 签署服务的证件类型值，未知类型为 null
     */
    public static String getMapValueByKey(Long key) {
        // The scan calls equals on the constant's key, so a null argument matches no constant and
        // falls through to null. For example, 1060L stops at the third constant and returns "2".
        for (CertificateTypeEnum type : values()) {
            if (type.key.equals(key)) {
                return type.mapValue;
            }
        }
        return null;
    }
}
