/*
 * Holds the string keys for the hrcs_esignappcfg page, covering its fields, entry columns and
 * toolbar, plus two immutable lists naming which of those fields and entry columns get
 * blank-clearing. Extending HRDataBaseEditConst brings that interface's constants in as well.
 */
package kd.hr.hrcs.bussiness.service.esign.constant;

import com.google.common.collect.ImmutableList;

import java.util.List;

import kd.hr.hbp.common.constants.HRDataBaseEditConst;

public interface ESignAppCfgEditPage extends HRDataBaseEditConst {

    String PAGE_ID = "hrcs_esignappcfg";

    String FIELD_CORPORATE = "corporate";
    /**
     * These id and number keys put a dot after the field key, unlike the underscore id forms in
     * ESignCOSealEditPage.
     */
    String DBFIELD_CORPORATE_ID = "corporate.id";
    String DBFIELD_CORPORATE_NUMBER = "corporate.number";

    String FIELD_ESIGNSP = "esignsp";
    String DBFIELD_ESIGNSP_ID = "esignsp.id";

    String FIELD_APPID = "appid";
    String FIELD_APPSECRET = "appsecret";
    String FIELD_SERVERURL = "serverurl";
    String FIELD_THIRDCORPID = "thirdcorpid";
    String FIELD_MODIFYTIME = "modifytime";
    String FIELD_TEMPRELSPID = "temprelspid";

    String ENTRY_FIELD_KEY = "key";
    String ENTRY_FIELD_VALUE = "value";
    String ENTRY_FIELD_DESC = "desc";

    String businessId="businessId";

    String ADV_CONTOOLBAR_AP = "advcontoolbarap";

    /**
     * 需要清空空格的字段
     */
    List<String> needClearBlankFields = ImmutableList.of(FIELD_APPID, FIELD_APPSECRET, FIELD_SERVERURL, FIELD_THIRDCORPID);

    /**
     * The same treatment as needClearBlankFields, applied to the key and value entry columns only;
     * the desc column is left out.
     */
    List<String> needClearBlankEntryFields = ImmutableList.of(ENTRY_FIELD_KEY, ENTRY_FIELD_VALUE);
}
