/*
 * Lists message resource keys as enum constants, so a misspelt key fails to compile instead of
 * loading nothing. resId() hands back the constant's own identifier as the key string.
 */
package kd.hr.hrcs.bussiness.common;

/**
 * 多语言资源 ID：每个常量的名称就是它在资源文件 hrmp-hrcs-business 中的 ID。
 */
public enum HrcsBusinessRes {
    /**
     * Constants are kept in plain text order, which puts ServiceEnum_10 through ServiceEnum_14
     * before ServiceEnum_2 and ServiceEnum_21 through ServiceEnum_29 before ServiceEnum_3. A new
     * key is placed by that rule.
     */
    BaseESignSrvFactory_1,
    BaseESignSrvFactory_2,
    DealUtil_1,
    ESignAppCfgUtil_1,
    ESignAppCfgUtil_2,
    ESignSPMgrUtil_1,
    ESignSPMgrUtil_2,
    ESignSPMgrUtil_3,
    ESignSPMgrUtil_4,
    ESignSPMgrUtil_5,
    FddBaseService_1,
    FddBaseService_2,
    FddBaseService_3,
    FddBaseService_4,
    FddBaseService_5,
    FddCorporateSealCUD_1,
    FddCorporateSealCUD_2,
    FddCorporateSealCUD_3,
    FddCorporateSealCUD_4,
    FddCorporateSealQuery_1,
    FddCorporateSealQuery_2,
    FddCorporateSealQuery_3,
    FddCorporateSealQuery_4,
    FddCorporateSealQuery_5,
    FddCorporateSealQuery_6,
    FddCorporateSealQuery_7,
    FddServiceHelper_1,
    FddServiceHelper_2,
    ResCodeEnum_1,
    ResCodeEnum_2,
    SealStatusMappingEnum_1,
    SealTypeMappingEnum_1,
    SealTypeMappingEnum_2,
    SealUtil_1,
    ServiceEnum_1,
    ServiceEnum_10,
    ServiceEnum_11,
    ServiceEnum_12,
    ServiceEnum_13,
    ServiceEnum_14,
    ServiceEnum_2,
    ServiceEnum_21,
    ServiceEnum_22,
    ServiceEnum_23,
    ServiceEnum_24,
    ServiceEnum_25,
    ServiceEnum_26,
    ServiceEnum_27,
    ServiceEnum_28,
    ServiceEnum_29,
    ServiceEnum_3,
    ServiceEnum_30,
    ServiceEnum_31,
    ServiceEnum_32,
    ServiceEnum_33,
    ServiceEnum_34,
    ServiceEnum_4,
    ServiceEnum_5,
    ServiceEnum_6,
    ServiceEnum_7,
    ServiceEnum_8,
    ServiceEnum_9;

    /**
     * 资源 ID。
     */
    public String resId() {
        // name() is the declared identifier, so ServiceEnum_21.resId() returns "ServiceEnum_21".
        // Renaming a constant changes the key it looks up, and the resource file must then carry
        // the new key.
        return name();
    }
}
