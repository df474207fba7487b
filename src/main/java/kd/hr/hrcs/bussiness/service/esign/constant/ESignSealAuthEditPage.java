/*
 * Keys for the hrcs_esignsealauth page, including dotted paths into the referenced company and
 * seal, and the string codes for authorisation type, range and status.
 */
package kd.hr.hrcs.bussiness.service.esign.constant;

/**
 * 印章授权
 */
public interface ESignSealAuthEditPage {

    String PAGE_ID = "hrcs_esignsealauth";

    String FIELD_ESIGNSP = "esignsp";
    String FIELD_AUTHCOMPANY = "authcompany";
    String DBFIELD_AUTHCOMPANY_NUMBER = "authcompany.number";
    String FIELD_SEAL = "seal";
    String DBFIELD_SEAL_SEALID = "seal.sealid";
    String DBFIELD_SEAL_CORPID = "seal.corporate.id";
    String FIELD_AUTTYPE = "auttype";
    String FIELD_AUTHRANGE = "authrange";
    String FIELD_STARTTIME = "starttime";
    String FIELD_ENDTIME = "endtime";
    String FIELD_AUTHSTATUS = "authstatus";

    String AUTTYPE_OTHER = "1";
    String AUTHRANGE_ALL = "1";

    /**
     * There are three status codes, "1", "0" and "2"; "1" matches
     * ESignCOAuthEditPage.AUTHSTATUS_Y.
     */
    String AUTHSTATUS_Y = "1";
    String AUTHSTATUS_N = "0";
    String AUTHSTATUS_C = "2";
}
