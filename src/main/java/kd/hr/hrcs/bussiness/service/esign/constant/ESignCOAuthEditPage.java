/*
 * Names the hrcs_esigncoauth page, five of its field keys and the authorised status code, which is
 * "1", the same as ESignSealAuthEditPage.AUTHSTATUS_Y.
 */
package kd.hr.hrcs.bussiness.service.esign.constant;

/**
 * 签署云企业授权维护页面。
 */
public interface ESignCOAuthEditPage {

    String PAGE_ID = "hrcs_esigncoauth";

    String FIELD_AUTHAPP = "authapp";
    String FIELD_LAWENTITY = "lawentity";
    String FIELD_ESIGNSPMGR = "esignspmgr";
    String FIELD_AUTHSTATUS = "authstatus";
    String FIELD_THIRDCOMPANYID = "thirdcompanyid";

    String AUTHSTATUS_Y = "1";

}
