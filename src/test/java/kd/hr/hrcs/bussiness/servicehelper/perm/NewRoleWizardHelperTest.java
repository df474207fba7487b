/*
 * Walks the new-role wizard through NewRoleWizardHelper on pages built from JSON: choosing
 * dimensions per business function, stepping between tabs, validating base info and checking data
 * ranges. The steps share state through the page cache, read with PermPageCacheUtil.
 * wizardTabIndex holds the current step, and assigned dimensions and RoleDataPermModel data
 * permissions are kept per function id. Problems surface as page messages and field tips, and the
 * check methods return true when they find one. Each test boots perms.json and dims.json first.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormPage;
import kd.bos.form.container.Tab;
import kd.hr.hrcs.bussiness.HostTestSupport;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

class NewRoleWizardHelperTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/rolepage/perms.json", "perm/rolepage/dims.json");
    }

    /**
     * Joins each field tip as key=success, in the order the tips were added.
     */
    private static String tips(FormPage page) {
        return page.fieldTips.stream().map(tip -> tip.getFieldKey() + "=" + tip.isSuccess()).collect(Collectors.joining(","));
    }

    @Test
    void dimensionStepShowsOneCardPerFunctionWithItsDimensions() {
        FormPage page = HostTestSupport.page("perm/rolepage/wizard-dims.json");
        // Step 2 opens one hrcs_dimcard per function and passes the function id as the custom
        // parameter currentHRbuCaFunc.
        NewRoleWizardHelper.handleDimEntryCard(page, "2");

        assertEquals(Arrays.asList("1010", "1020"), page.shownForms.stream()
            .map(form -> (String) form.getCustomParam("currentHRbuCaFunc")).collect(Collectors.toList()));
        assertEquals("hrcs_dimcard", page.shownForms.get(0).getFormId());
        PermPageCacheUtil cache = new PermPageCacheUtil(page.getPageCache());
        // disabled (504) and column (505) dimensions are left out; mandatory ones go into the groups
        assertEquals(new TreeSet<>(Arrays.asList("501", "502")), new TreeSet<>(cache.getRealTimeBuCaFuncDim().get("1010").keySet()));
        // 1020 gets 501 and 503, and only 501 is pre-assigned for 1010.
        assertEquals(new TreeSet<>(Arrays.asList("501", "503")), new TreeSet<>(cache.getRealTimeBuCaFuncDim().get("1020").keySet()));
        assertEquals(Collections.singleton("501"), cache.getAssignedHrBuCaDim().get("1010").keySet());
        Map<String, RoleDataPermModel> dataPerm = cache.getDataPermMap();
        // The data permission of 1020 has one group, and that group holds payrollgrp.
        assertEquals(Collections.singleton("payrollgrp"),
            dataPerm.get("1020").getDimGroupMap().values().iterator().next().getDimMap().keySet());
        // The dimension panel is shown, with two cards in dimcardentry.
        assertEquals(Boolean.TRUE, page.visible.get("dimpanel"));
        assertEquals(2, ((kd.bos.form.container.Container) page.getControl("dimcardentry")).getItems().size());
    }

    @Test
    void dimensionStepWithoutFunctionPermissionsStaysOnThePreviousStep() {
        FormPage page = HostTestSupport.page("perm/rolepage/wizard-nofunc.json");
        // With no function permissions the step reports an error asking for them, puts
        // wizardTabIndex back to 1, and opens no cards.
        NewRoleWizardHelper.handleDimEntryCard(page, "2");

        assertEquals(Collections.singletonList("error: 请分配功能权限"), page.messages);
        assertEquals("1", page.getPageCache().get("wizardTabIndex"));
        assertTrue(page.shownForms.isEmpty());
    }

    @Test
    void relatedPermissionsLeaveOutThoseAssignedIndependently() {
        Map<String, String> export = new HashMap<>();
        export.put("appId", "APP-CORE");
        export.put("entityNumber", "hrpi_employee");
        export.put("permItemId", "PI-EXPORT");
        // export of the employee is configured for independent assignment; view is not
        assertTrue(NewRoleWizardHelper.getAllRelatedPerms(Collections.singletonList(export)).isEmpty());
        // With view instead of export, one related permission is returned.
        export.put("permItemId", "PI-VIEW");
        assertEquals(1, NewRoleWizardHelper.getAllRelatedPerms(Collections.singletonList(export)).size());
    }

    @Test
    void stepsMoveBetweenTabsAndShowTheirButtons() {
        FormPage page = HostTestSupport.page("perm/rolepage/wizard-step.json");
        Tab tab = page.getControl("guidecontent");
        // One step forward lands on tabpageap2 with index 2, and two more steps reach the last
        // index, 4.
        NewRoleWizardHelper.doStepAction(page, true);
        assertEquals("tabpageap2", tab.getCurrentTab());
        assertEquals("2", page.getPageCache().get("wizardTabIndex"));
        NewRoleWizardHelper.doStepAction(page, true);
        NewRoleWizardHelper.doStepAction(page, true);
        // handleCtrlVisible sets the buttons from the index: on the last step save shows and next
        // hides.
        NewRoleWizardHelper.handleCtrlVisible(page);
        assertEquals("4", page.getPageCache().get("wizardTabIndex"));
        assertEquals(Boolean.TRUE, page.visible.get("btnsave"));
        assertEquals(Boolean.FALSE, page.visible.get("btnnext"));
        // Four steps back reach tabpageap0, where previous and save are hidden.
        for (int i = 0; i < 4; i++) {
            NewRoleWizardHelper.doStepAction(page, false);
        }
        NewRoleWizardHelper.handleCtrlVisible(page);
        assertEquals("tabpageap0", tab.getCurrentTab());
        assertEquals(Boolean.FALSE, page.visible.get("btnprev"));
        assertEquals(Boolean.FALSE, page.visible.get("btnsave"));
    }

    @Test
    void baseInfoIsAcceptedOrRefusedFieldByField() {
        FormPage good = HostTestSupport.page("perm/rolepage/wizard-baseinfo.json");
        // A valid page returns false, yet it still gets a success tip for createadmingrp.
        assertFalse(NewRoleWizardHelper.checkBaseInfo(good));
        assertEquals("createadmingrp=true", tips(good));
        assertTrue(good.messages.isEmpty());

        FormPage bad = HostTestSupport.page("perm/rolepage/wizard-baseinfo-bad.json");
        // The bad page fails on number and createadmingrp and is told that more than five role
        // types were ticked.
        assertTrue(NewRoleWizardHelper.checkBaseInfo(bad));
        assertEquals("number=false,createadmingrp=false", tips(bad));
        assertTrue(bad.messages.contains("error: “角色类型”长度过长，建议勾选不超过5项。"));

        // past the first step nothing is checked
        bad.getPageCache().put("wizardTabIndex", "1");
        assertFalse(NewRoleWizardHelper.checkBaseInfo(bad));
    }

    @Test
    void adminGroupIsRequiredByScope() {
        FormPage page = HostTestSupport.page("perm/rolepage/wizard-baseinfo-bad.json");
        // open scope: required only because an entry row names an admin group
        assertTrue(NewRoleWizardHelper.validateCreateAdminGrp(page));
        // Removing the row that names an admin group lifts the requirement, and switching usescope
        // to 1 brings it back.
        page.getModel().getEntryEntity("entryentity").remove(0);
        assertFalse(NewRoleWizardHelper.validateCreateAdminGrp(page));
        page.getModel().setValue("usescope", "1");
        assertTrue(NewRoleWizardHelper.validateCreateAdminGrp(page));
        // No role type, a one-letter number and scope 2 still fail the check, with the error that
        // at least one role type must be chosen.
        page.getModel().setValue("roletype", null);
        page.getModel().setValue("number", "X");
        page.getModel().setValue("usescope", "2");
        assertTrue(NewRoleWizardHelper.checkBaseInfo(page));
        assertTrue(page.messages.contains("error: “角色类型”字段请至少选中一种。"));
    }

    @Test
    void incompleteDataRangesAreReportedByFunction() {
        FormPage page = HostTestSupport.page("perm/rolepage/wizard-check.json");
        // Both pages are found incomplete. Only the one given a plugin has its message checked,
        // and that message names function Payroll.
        assertTrue(NewRoleWizardHelper.checkPermDataComplete(page, null));

        FormPage other = HostTestSupport.page("perm/rolepage/wizard-check.json");
        assertTrue(NewRoleWizardHelper.checkPermDataComplete(other, new kd.bos.form.plugin.IFormPlugin() {
        }));
        assertEquals(Collections.singletonList("error: Payroll下的数据范围（包含组织范围、业务数据范围）录入不完整"), other.messages);

        PermPageCacheUtil cache = new PermPageCacheUtil(other.getPageCache());
        Map<String, RoleDataPermModel> dataPerm = cache.getDataPermMap();
        // Giving 1020 an organisation and a limit of 1 on payrollgrp, then writing the map back to
        // the cache, makes the check pass.
        dataPerm.get("1020").setOrgMap(Collections.singletonMap("100002", Collections.singletonMap("containssub", false)));
        dataPerm.get("1020").getDimGroupMap().get("group2").getDimMap().get("payrollgrp").setLimit("1");
        cache.setDataPerm(dataPerm);
        assertFalse(NewRoleWizardHelper.checkPermDataComplete(other, null));

        // only the data range tab is checked
        ((Tab) page.getControl("guidecontent")).activeTab("tabpageap2");
        // With tabpageap2 active the incomplete page passes.
        assertFalse(NewRoleWizardHelper.checkPermDataComplete(page, null));
    }

    @Test
    void functionThatLostItsDimensionsKeepsOnlyItsOrganisations() {
        FormPage page = HostTestSupport.page("perm/rolepage/wizard-dims.json");
        PermPageCacheUtil cache = new PermPageCacheUtil(page.getPageCache());
        // Function 1040 is assigned with staged dimension 509, and its data permission holds
        // organisation 100001 and a group named old.
        cache.setAssignedHrBuCaSet(new java.util.HashSet<>(Arrays.asList("1010", "1020", "1040")));
        Map<String, Map<String, Map<String, Object>>> staged = Collections.singletonMap("1040",
            Collections.singletonMap("509", Collections.singletonMap("dimId", (Object) "509")));
        cache.setOriginalHrBuCaDim(staged);
        cache.setAssignedHrBuCaDim(staged);
        RoleDataPermModel travel = new RoleDataPermModel(1040L);
        travel.setOrgMap(Collections.singletonMap("100001", Collections.singletonMap("containssub", true)));
        travel.getDimGroupMap().put("old", new kd.hr.hrcs.common.constants.perm.DimGrpModel());
        cache.setDataPerm(new java.util.HashMap<>(Collections.singletonMap("1040", travel)));

        // 1040 has no dimensions left after reloading, so its groups are cleared, its
        // organisations are kept and its assigned-dimension entry is dropped.
        NewRoleWizardHelper.reloadPermInfo(cache, true);

        RoleDataPermModel reloaded = cache.getDataPermMap().get("1040");
        assertTrue(reloaded.getDimGroupMap().isEmpty());
        assertEquals(Collections.singleton("100001"), reloaded.getOrgMap().keySet());
        assertNull(cache.getAssignedHrBuCaDim().get("1040"));
    }

    @Test
    void dataRangeStepMakesOneTabPerKnownFunction() {
        FormPage page = HostTestSupport.page("perm/rolepage/wizard-datatab.json");
        // Steps 3 and then 2 are handled. Tabs are made only for 1010 and 1020, 1020 becomes
        // current, and both ids are cached as tabPageIds.
        NewRoleWizardHelper.handleDataPermTab(page, "3");
        NewRoleWizardHelper.handleDataPermTab(page, "2");

        Tab tab = page.getControl("dimgrptab");
        assertEquals(Arrays.asList("1010", "1020"), tab.getItems().stream().map(c -> c.getKey()).collect(Collectors.toList()));
        assertEquals("1020", tab.getCurrentTab());
        assertEquals("1010,1020", page.getPageCache().get("tabPageIds"));
        // Three forms are shown across the two calls.
        assertEquals(3, page.shownForms.size());
        // the cached data permission of 1010 is kept, 1020 starts empty
        Map<String, RoleDataPermModel> dataPerm = new PermPageCacheUtil(page.getPageCache()).getDataPermMap();
        assertEquals(Collections.singleton("group1"), dataPerm.get("1010").getDimGroupMap().keySet());
        assertTrue(dataPerm.get("1020").getDimGroupMap().isEmpty());
    }
}
