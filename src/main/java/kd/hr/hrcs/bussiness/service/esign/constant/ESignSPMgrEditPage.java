/*
 * Keys for the hrcs_esignspmgr page: a close-callback id, the debug and entry toolbar actions, the
 * service entry's columns, and the app-config tab and panel. It also holds the string codes for
 * enable state and the must flag.
 */
package kd.hr.hrcs.bussiness.service.esign.constant;

import kd.hr.hbp.common.constants.HRDataBaseEditConst;

public interface ESignSPMgrEditPage extends HRDataBaseEditConst {

    String PAGE_ID = "hrcs_esignspmgr";

    String CLOSECALLBACK_SAVE = "closeCallBack_save";

    String DO_DEBUG = "dodebug";

    String DOENTRYBAR_NEW = "doentrybar_new";

    String ENTRYBAR_ENABLE = "entrybar_enable";
    String ENTRYBAR_DISABLE = "entrybar_disable";
    String ENTRYBAR_DEL = "entrybar_del";

    String ENTRY_FIELD_ENABLE = "enable1";
    String ENTRY_FIELD_BDESIGNAPPCFG = "bdesignappcfg";
    String ENTRY_DBFIELD_BDESIGNAPPCFG_ID = "bdesignappcfg_id";
    String ENTRY_FIELD_SEQ = "seq";
    String ENTRY_FIELD_SRVNAME = "srvname";
    String ENTRY_FIELD_SRVDESC = "srvdesc";
    String ENTRY_FIELD_INTERFACE = "interface";
    String ENTRY_FIELD_MUSTFLAG = "mustflag";
    String ENTRY_FIELD_PLUGIN = "plugin";

    String FIELD_ESIGNSP = "esignsp";

    String TAB_APPCFG = "tabappcfg";

    String ENTRY_ENTITY1 = "entryentity1";

    String ADV_CONTOOLBAR_AP = "advcontoolbarap";

    String FLEXPANEL_AP_NOTCFG = "flexpanelapnotcfg";

    /**
     * Enable state is held as the strings "0" and "1", not as booleans.
     */
    String DISABLE = "0";
    String ENABLE = "1";

    /**
     * These are the same codes as ServiceEnum's mustFlag, where isMust treats only "1" as
     * required.
     */
    String MUSTFLAG_Y = "1";
    String MUSTFLAG_N = "2";

    String SHOW_APP_TAB = "showapptab";
}
