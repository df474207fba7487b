/*
 * Keys for the hrcs_esigncoseal page. Each referenced field (service provider, corporate, app) has
 * an id key written with an underscore and a number key written with a dot, so the two forms are
 * not interchangeable strings.
 */
package kd.hr.hrcs.bussiness.service.esign.constant;

import kd.hr.hbp.common.constants.HRDataBaseEditConst;

public interface ESignCOSealEditPage extends HRDataBaseEditConst {

    String PAGE_ID = "hrcs_esigncoseal";

    String FIELD_ESIGNSP = "esignsp";
    String DBFIELD_ESIGNSP_ID = "esignsp_id";
    String DBFIELD_ESIGNSP_NUMBER = "esignsp.number";

    String FIELD_CORPORATE = "corporate";
    String DBFIELD_CORPORATE_ID = "corporate_id";
    String DBFIELD_CORPORATE_NUMBER = "corporate.number";

    String FIELD_ESIGNAPP = "esignapp";
    String DBFIELD_APP_ID = "esignapp_id";
    String DBFIELD_APP_NUMBER = "esignapp.number";

    String FIELD_SEALSORTRADIOGRP = "sealsortradiogrp";
    String FIELD_SEALTYPE = "sealtype";
    String FIELD_SEALPIC = "sealpic";
    String FIELD_SEALID = "sealid";
    String FIELD_SEALSOURCE = "sealsource";
    String FIELD_AUTHNUM = "authnum";

    /**
     * The seal sort, type and source option values are kept as plain strings, so any comparison
     * with them must use the exact text.
     */
    String SEAL_SORT_COSEAL = "coseal";
    String SEAL_SORT_LARSEAL = "larseal";
    String SEAL_TYPE_LEGAL_REPRESENTATIVE = "1060_S";
    String SEAL_SOURCE_SYNFROMSP = "synfromsp";
    String SEAL_SOURCE_MANUALADD = "manualadd";

    /**
     * "2" is a code apart from the "0" and "1" used for DISABLE and ENABLE in ESignSPMgrEditPage.
     */
    String ENABLE_2 = "2";
}
