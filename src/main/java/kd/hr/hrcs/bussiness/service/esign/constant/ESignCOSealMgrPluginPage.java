/*
 * Keys for the hrcs_esigncosealmgr page: its two tabs, custom parameter names, selection keys and
 * filter columns. tabPageMapping links each tab to the page it holds.
 */
package kd.hr.hrcs.bussiness.service.esign.constant;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

public interface ESignCOSealMgrPluginPage {

    String PAGE_ID = "hrcs_esigncosealmgr";

    String FIELD_ESIGNSP = "esignsp";

    String CTL_TAB_COSEAL = "tabcoseal";
    String CTL_TAB_AUTHEDSEAL = "tabauthedseal";

    String CUSTOM_APPNUMBER = "appNumber";
    String CUSTOM_CORPORATENUMBER = "corporateNumber";
    String CUSTOM_SPID = "spId";
    String CUSTOM_SPNUMBER = "spNumber";
    String CUSTOM_SEALPKIDS = "sealIds";

    String SELECTED_CURAPPNUMBER = "curappnumber";
    String SELECTED_CURCORPNUMBER = "curcorpnumber";

    List<String> fastFilterColumns = ImmutableList.of("number", "name");
    List<String> commonFilterColumns = ImmutableList.of("corporate", "sealtype", "enable");
    /**
     * These column names repeat field keys from ESignCOSealEditPage as literals, so renaming a
     * field there needs a matching change here.
     */
    List<String> schemeFilterColumns = ImmutableList.of("number", "name", "sealsortradiogrp", "sealtype", "sealid", "sealsource", "authnum", "enable");

    String CHILD_PAGEID = "childpageid";

    /**
     * Maps tabcoseal to hrcs_esigncoseal and tabauthedseal to hrcs_esignsealauth. The map is
     * immutable, so it cannot be extended at runtime.
     */
    Map<String, String> tabPageMapping = ImmutableMap.of(CTL_TAB_COSEAL, ESignCOSealEditPage.PAGE_ID, CTL_TAB_AUTHEDSEAL, ESignSealAuthEditPage.PAGE_ID);

    String NO_SELECT = "noSelect";

    String TREE_ROOTS = "treeRoots";

}
