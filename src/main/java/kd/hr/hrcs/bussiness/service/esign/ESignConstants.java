/*
 * Holds the entity names, property name, status strings and callback notification names that the
 * sign file and sign flow services share. SIGNFLOWSTATUS_* and SIGN_STATUS_* hold identical
 * strings, so a comparison against either pair gives the same result.
 */
package kd.hr.hrcs.bussiness.service.esign;

/**
 * 电子签章常量
 */
public interface ESignConstants {
    /**
     * 签章实体标识
     */
    String ENTITY_NAME_SIGNFILE = "hrcs_signfile";
    /**
     * 签章流程单实体标识
     */
    String ENTITY_NAME_SIGNFLOW = "hrcs_signflow";
    /**
     * 单据编号属性名
     */
    String ENTITY_PROPERTY_BILLNO = "billno";

    /**
     * 电子签流程等待签署
     */
    String SIGNFLOWSTATUS_WAIT_SIGN = "wait_sign";
    /**
     * 电子签流程已签署
     */
    String SIGNFLOWSTATUS_SIGNED = "signed";
    /**
     * 电子签流程已拒签
     */
    String SIGNFLOWSTATUS_SIGN_REJECTED = "sign_rejected";
    /**
     * 电子签流程正在签署
     */
    String SIGNFLOWSTATUS_SIGNING = "signing";

    /**
     * 公司章
     */
    Long SEAL_TYPE_ID_LEGAL = 1735350426150355968L;

    // ===电子签章服务器返回的签署状态值 =====
    String SIGN_STATUS_WAIT_SIGN = "wait_sign";
    /**
     * SignFlowService treats SIGNED and SIGN_REJECTED as final and only rewrites person, org or
     * flow statuses that hold neither of them.
     */
    String SIGN_STATUS_SIGNED = "signed";
    String SIGN_STATUS_SIGN_REJECTED = "sign_rejected";
    String SIGN_STATUS_SIGNING = "signing";
    /**
     * Has no SIGNFLOWSTATUS_* counterpart.
     */
    String SIGN_STATUS_SIGN_FAILED = "sign_failed";

    /**
     * 个人签署完成
     **/
    String PERSON_SIGN_NOTIFY = "signNotify";
    /**
     * 公司签署完成
     **/
    String COMPANY_SIGN_NOTIFY = "companySignNotify";
    /**
     * 公司签署失败
     **/
    String COMPANY_SIGN_FAIL_NOTIFY = "companySignFailNotify";
    /**
     * 签署失败
     **/
    String SIGN_FAIL_NOTIFY = "signFailNotify";
}
