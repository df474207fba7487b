/*
 * Translates seal categories between local seal type numbers such as "1010_S" and Fadada's
 * SealCategoryTypeEnum, and resolves those numbers to database ids. When the class loads, a static
 * block gathers the six local numbers and queries the HR seal type table once for their ids,
 * caching number to id. Later id lookups read only this cache. Forward and reverse translation
 * throw KDBizException when no mapping exists.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;
import kd.hr.hrcs.esign3rd.fadada.enums.seal.SealCategoryTypeEnum;

/**
 * 印章类型 映射
 */
public enum SealTypeMappingEnum {
    /** 公章 */
    OFFICIAL_SEAL(SealCategoryTypeEnum.OFFICIAL_SEAL, "1010_S"),
    /** 合同章 */
    CONTRACT_SEAL(SealCategoryTypeEnum.CONTRACT_SEAL, "1020_S"),
    /** 人事章 */
    HR_SEAL(SealCategoryTypeEnum.HR_SEAL, "1030_S"),
    /** 财务章 */
    FINANCIAL_SEAL(SealCategoryTypeEnum.FINANCIAL_SEAL, "1040_S"),
    /** 法定代表人章 */
    LEGAL_REPRESENTATIVE_SEAL(SealCategoryTypeEnum.LEGAL_REPRESENTATIVE_SEAL, "1060_S"),
    /** 其它 */
    OTHER(SealCategoryTypeEnum.OTHER, "1050_S");

    private final SealCategoryTypeEnum fddSealTypeEnum;
    private final String sealType;

    /**
     * Filled once in the static block with every local number; getAllSealTypes returns this same
     * set rather than a copy.
     */
    private static final Set<String> sealTypes = new HashSet<>(6);
    /**
     * Starts empty and is replaced only when the query finds rows, so getSealTypeId returns null
     * for a number with no matching row.
     */
    private static Map<String, Long> sealTypeMappingIds = new HashMap<>(6);

    static {
        // Runs after the constants are built, so values() already holds all six.
        for (SealTypeMappingEnum enu : SealTypeMappingEnum.values()) {
            sealTypes.add(enu.sealType);
        }

        // The query runs during enum class initialisation, so an exception here leaves the class
        // unusable through ExceptionInInitializerError.
        DynamicObject[] dynamicObjects = ESignDBServiceUtil.hrSealType.queryOriginalArray(
                "id,number",
                new QFilter[]{
                        new QFilter("number", "in", sealTypes),
                });
        if (ArrayUtils.isNotEmpty(dynamicObjects)) {
            // Collectors.toMap would throw IllegalStateException if two returned rows shared a
            // number, which would also fail class initialisation.
            sealTypeMappingIds = Arrays.stream(dynamicObjects).collect(Collectors.toMap(item -> item.getString("number"), item -> item.getLong("id")));
        }
    }

    public static Set<String> getAllSealTypes() {
        return sealTypes;
    }

    public static Long getSealTypeId(String number) {
        return sealTypeMappingIds.get(number);
    }

    SealTypeMappingEnum(SealCategoryTypeEnum fddSealTypeEnum, String sealType) {
        this.fddSealTypeEnum = fddSealTypeEnum;
        this.sealType = sealType;
    }

    /**
     * For example "1030_S" yields SealCategoryTypeEnum.HR_SEAL; an unknown or null number throws
     * instead of returning null.
     */
    public static SealCategoryTypeEnum findFddSealTypeEnum(String sealType) {
        for (SealTypeMappingEnum enu : SealTypeMappingEnum.values()) {
            if (enu.sealType.equals(sealType)) {
                return enu.fddSealTypeEnum;
            }
        }
        throw new KDBizException(new ErrorCode("findFddSealTypeError",
                String.format(Locale.ROOT, ResManager.loadKDString("获取法大大SealCategoryTypeEnum失败，未找到sealType【%s】对应关系！", HrcsBusinessRes.SealTypeMappingEnum_1.resId(), "hrmp-hrcs-business", new Object[0]), sealType)));
    }


    /**
     * Reverse lookup by the provider category type string, throwing when nothing matches.
     */
    public static String tranSealType(String fddSealType) {
        for (SealTypeMappingEnum enu : SealTypeMappingEnum.values()) {
            if (enu.fddSealTypeEnum.getCategoryType().equals(fddSealType)) {
                return enu.sealType;
            }
        }
        throw new KDBizException(new ErrorCode("tranSealTypeError",
                String.format(Locale.ROOT, ResManager.loadKDString("转换印章类型失败，fddSealType【%s】对应关系！", HrcsBusinessRes.SealTypeMappingEnum_2.resId(), "hrmp-hrcs-business", new Object[0]), fddSealType)));
    }

    /**
     * Compares the argument with the provider category type of the legal representative seal, not
     * with the local number 1060_S.
     */
    public static boolean isLegalRepresentativeSeal(String sealType) {
        return LEGAL_REPRESENTATIVE_SEAL.fddSealTypeEnum.getCategoryType().equals(sealType);
    }
}
