/*
 * Translates seal enable status between the local codes "1" and "0" and Fadada's
 * SetSealStatusEnum. Forward lookups go by local code and either return null or throw on no match.
 * The reverse lookup goes by the provider code and maps any unknown provider status to "2".
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.hr.hrcs.esign3rd.fadada.enums.seal.SetSealStatusEnum;

/**
 * 印章状态 映射
 */
public enum SealStatusMappingEnum {
    /**
     * 启用
     */
    ENABLE(SetSealStatusEnum.ENABLE, "1"),
    /**
     * 停用
     */
    DISABLE(SetSealStatusEnum.DISABLE,"0");

    private final SetSealStatusEnum fddSealStatusEnum;
    private final String sealStatus;

    SealStatusMappingEnum(SetSealStatusEnum fddSealStatusEnum, String sealStatus) {
        this.fddSealStatusEnum = fddSealStatusEnum;
        this.sealStatus = sealStatus;
    }

    public SetSealStatusEnum getFddSealStatusEnum() {
        return fddSealStatusEnum;
    }

    public String getSealStatus() {
        return sealStatus;
    }

    /**
     * Returns null when no constant has this local code, including for null input, since equals is
     * called on the constant's code.
     */
    public static SetSealStatusEnum findFddSealStatusEnum(String sealStatus) {
        for (SealStatusMappingEnum enu : SealStatusMappingEnum.values()) {
            if (enu.sealStatus.equals(sealStatus)) {
                return enu.fddSealStatusEnum;
            }
        }
        return null;
    }


    /**
     * Same lookup, but an unmatched code such as "5" throws a KDBizException whose message names
     * it.
     */
    public static SetSealStatusEnum findFddSealStatusEnumThrowErr(String sealStatus) {
        SetSealStatusEnum fddSealStatusEnum = findFddSealStatusEnum(sealStatus);
        if (fddSealStatusEnum == null) {
            throw new KDBizException(new ErrorCode("findFddSealTypeError",
                    String.format(Locale.ROOT, ResManager.loadKDString("获取法大大SetSealStatusEnum失败，未找到sealStatus【%s】对应关系！", HrcsBusinessRes.SealStatusMappingEnum_1.resId(), "hrmp-hrcs-business", new Object[0]), sealStatus)));
        }
        return fddSealStatusEnum;
    }


    /**
     * 转回
     */
    public static String tranSealStatus(String fddSealStatus) {
        // Matches on the provider enum's code; for example the code of SetSealStatusEnum.DISABLE
        // gives "0".
        for (SealStatusMappingEnum enu : SealStatusMappingEnum.values()) {
            if (enu.fddSealStatusEnum.getCode().equals(fddSealStatus)) {
                return enu.sealStatus;
            }
        }
        //未匹配的状态统一返回2
        return  "2";
    }
}
