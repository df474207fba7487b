/*
 * Checks DimensionHelper against role-page fixtures: loading a role's dimensions into the page
 * cache, adding a dimension group, offering no group when nothing can be offered, deleting groups,
 * and merging data permissions. Each test builds a page from a JSON fixture and calls the helper.
 * It then reads the result back through a new PermPageCacheUtil over the page's cache, or over the
 * parent page's cache when the helper works from a dialog. The assertions therefore see only what
 * the helper wrote into the page cache itself.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormPage;
import kd.bos.form.container.Container;
import kd.hr.hrcs.bussiness.HostTestSupport;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

class DimensionHelperTest {

    /**
     * Boots the host again before every test with the permission, dimension and role-dimension
     * fixtures, so cache and store changes from one test never reach another.
     */
    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/rolepage/perms.json", "perm/rolepage/dims.json", "perm/rolepage/roledims.json");
    }

    /**
     * Wraps the given page's own cache; tests pass the parent page when the helper writes to the
     * main role page rather than to the group dialog.
     */
    private static PermPageCacheUtil cacheOf(FormPage page) {
        return new PermPageCacheUtil(page.getPageCache());
    }

    @Test
    void roleDimensionsAreLoadedAndAddedToEveryGroupMissingThem() {
        FormPage page = HostTestSupport.page("perm/rolepage/role-page.json");
        // The wrapper passed in and the one read back below are separate objects over the same
        // page cache, so these checks pass only if the loaded data reaches the page cache.
        DimensionHelper.loadRoleDimData(page, "R-PAY", cacheOf(page));

        PermPageCacheUtil cache = cacheOf(page);
        // the row without a dimension is skipped
        assertEquals(new TreeSet<>(Arrays.asList("501", "503")), new TreeSet<>(cache.getAssignedHrBuCaDim().get("1020").keySet()));
        // Assigned dimension info is keyed by dimension id; dimension 502 keeps its enum values as
        // an ordered list.
        assertEquals(Arrays.asList("1", "2"), cache.getAssignedDimInfo().get("502").get("enumList"));
        // After loading, group2 of function 1020 holds exactly these two dimensions, each with its
        // own limit value.
        Map<String, DimModel> group = cache.getDataPermMap().get("1020").getDimGroupMap().get("group2").getDimMap();
        assertEquals(new TreeSet<>(Arrays.asList("adminorg", "payrollgrp")), new TreeSet<>(group.keySet()));
        assertEquals("0", group.get("adminorg").getLimit());
        assertEquals("1", group.get("payrollgrp").getLimit());
        // Loading role R-PAY creates no data permission entry for function 1010.
        assertNull(cache.getDataPermMap().get("1010"));
    }

    @Test
    void newGroupOffersTheDimensionsNotDisabledForAllTheirEntities() {
        FormPage page = HostTestSupport.page("perm/rolepage/dimgrp-page.json");
        // The page is a dialog whose parent is the main role page; the new group's key is
        // generated, so it is read back from the shown form's "dimensionGroup" parameter.
        DimensionHelper.addDimGrp(page, "dimgrppanel");

        // Only payrollgrp is passed to the shown form as a dimension that can be offered.
        assertEquals(Collections.singletonList("payrollgrp"), page.shownForms.get(0).getCustomParam("dimension"));
        String group = (String) page.shownForms.get(0).getCustomParam("dimensionGroup");
        // The panel ends up with exactly one item, keyed by the new group's name.
        assertEquals(Collections.singletonList(group), ((Container) page.getControl("dimgrppanel")).getItems().stream()
            .map(c -> c.getKey()).collect(java.util.stream.Collectors.toList()));
        PermPageCacheUtil main = cacheOf((FormPage) page.getParentView());
        // The new group is stored under function 1020 beside the existing group2, with payrollgrp
        // mapped to dimension 503.
        assertEquals(new TreeSet<>(Arrays.asList("group2", group)), new TreeSet<>(main.getDataPermMap().get("1020").getDimGroupMap().keySet()));
        assertEquals("503", main.getDataPermMap().get("1020").getDimGroupMap().get(group).getDimMap().get("payrollgrp").getDimId());
        // The group gets two control entries, and the dimension result set holds only 503.
        assertEquals(2, main.getGrpControlMap().get(group).size());
        assertEquals(Collections.singleton("503"), main.getDimResultSet());
    }

    @Test
    void noGroupIsAddedForAFunctionWithoutDimensions() {
        FormPage page = HostTestSupport.page("perm/rolepage/dimgrp-nodim.json");
        DimensionHelper.addDimGrp(page, "dimgrppanel");
        // With no dimensions on the function, advconap1 is hidden and no form is shown.
        assertEquals(Boolean.FALSE, page.visible.get("advconap1"));
        assertTrue(page.shownForms.isEmpty());

        // every dimension of the function disabled for all its entities: none offered either
        FormPage disabled = HostTestSupport.page("perm/rolepage/dimgrp-page.json");
        PermPageCacheUtil main = cacheOf((FormPage) disabled.getParentView());
        Map<String, RoleDataPermModel> dataPerm = main.getDataPermMap();
        // Marks dimension 503 as disabled for the function's entity key. setDataPerm then stores
        // the changed map back into the page cache before the helper reads it.
        dataPerm.get("1020").getRoleDimRelatDisableMap().put("503", Collections.singleton("APP-PAYhsas_salaryfilepayrollgrp"));
        main.setDataPerm(dataPerm);
        DimensionHelper.addDimGrp(disabled, "dimgrppanel");
        assertEquals(Boolean.FALSE, disabled.visible.get("advconap1"));
    }

    @Test
    void groupsAreDeletedAndDataPermissionsMergedOnThePageOnly() {
        FormPage page = HostTestSupport.page("perm/rolepage/dimgrp-delete.json");
        // On this fixture, deleteDimGrp leaves function 1020 on the parent page with no groups.
        DimensionHelper.deleteDimGrp(page);
        PermPageCacheUtil main = cacheOf((FormPage) page.getParentView());
        assertTrue(main.getDataPermMap().get("1020").getDimGroupMap().isEmpty());

        Map<String, RoleDataPermModel> given = new HashMap<>();
        RoleDataPermModel hr = new RoleDataPermModel(1010L);
        hr.getDimGroupMap().put("g", new DimGrpModel());
        given.put("1010", hr);
        given.put("1020", new RoleDataPermModel(1020L));
        // Function 1010 is new to the page, so it is taken as given, with its group g. Function
        // 1020 already exists on the page, so the page's entry, with its disabled entry for 501,
        // is kept instead of the empty one given here.
        DimensionHelper.initDataPerm(page.getParentView(), given);
        // what the page holds wins over what is given
        assertEquals(new TreeSet<>(Arrays.asList("1010", "1020")), new TreeSet<>(main.getDataPermMap().keySet()));
        assertTrue(main.getDataPermMap().get("1020").getRoleDimRelatDisableMap().containsKey("501"));
        assertEquals(Collections.singleton("g"), main.getDataPermMap().get("1010").getDimGroupMap().keySet());
    }
}
