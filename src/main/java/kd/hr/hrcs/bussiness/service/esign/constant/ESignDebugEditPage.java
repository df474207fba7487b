/*
 * Keys for the hrcs_esigndebug page: two parameter keys, plus the service-name and result columns
 * of its entry list.
 */
package kd.hr.hrcs.bussiness.service.esign.constant;

import kd.hr.hbp.common.constants.HRDataBaseEditConst;

public interface ESignDebugEditPage extends HRDataBaseEditConst {

    String PAGE_ID = "hrcs_esigndebug";

    String PARAM_SP_NAME = "spname";
    String PARAM_RESULT = "results";

    String ENTRY_FIELD_SRVNAME = "srvname";
    String ENTRY_FIELD_RESULT = "result";
}
