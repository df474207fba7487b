/*
 * Reads a role's function permissions from data booted from perms.json and funcperm.sql: its
 * entities per app, its permission items, the related permissions and the business functions.
 * loadRolePermFromDB also writes the related permissions to the given page's cache under
 * AllRelatedPerms. HrbuCaControlHelper is checked here as well, mapping each business function to
 * its apps, as a single id in the list form and as a set in the full map.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormPage;
import host.HostMain;
import kd.hr.hrcs.bussiness.HostTestSupport;

class HRRoleFunctionPermHelperTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/rolepage/perms.json", "perm/rolepage/funcperm.sql");
    }

    @Test
    void assignedEntitiesOfARoleLeaveOutRelatedPermissions() {
        // A bare hrcs_role page supplies the cache that loadRolePermFromDB writes into.
        FormPage page = HostMain.page("{\"formId\": \"hrcs_role\", \"pageId\": \"role\"}");
        Map<String, List<String>> entities = HRRoleFunctionPermHelper.loadRolePermFromDB("R-PAY", page);

        // view of the employee and of payroll groups is related; the extension app counts as its
        // master; the undeployed app and the template are left out
        assertEquals(Collections.singletonList("hrpi_employee"), entities.get("APP-CORE"));
        assertEquals(Collections.singletonList("hsas_salaryfile"), entities.get("APP-PAY"));
        // Exactly two apps remain.
        assertEquals(2, entities.size());
        // The related hsas_payrollgrp stays out of the result but is still recorded in the cache.
        // An empty role number gives an empty map.
        assertTrue(page.getPageCache().get("AllRelatedPerms").contains("hsas_payrollgrp"));
        assertTrue(HRRoleFunctionPermHelper.loadRolePermFromDB("", page).isEmpty());
    }

    @Test
    void permissionItemsOfARoleNeedAnEntityAndAnItem() {
        // Items are compared as appId|entity|item strings in a fixed order. The payroll-group item
        // has no app, so string concatenation renders its appId as null.
        List<Map<String, String>> items = HRRoleFunctionPermHelper.getRoleAppPermItems("R-PAY");
        assertEquals(Arrays.asList("APP-CORE|hrpi_employee|PI-EDIT", "APP-PAYX|hsas_salaryfile|PI-VIEW", "null|hsas_payrollgrp|PI-VIEW"),
            items.stream().map(item -> item.get("appId") + "|" + item.get("entityNumber") + "|" + item.get("permItemId"))
                .collect(Collectors.toList()));
        // A role without items gives an empty list. getRoleAppEntityRelate maps app APP-FIN of
        // R-OTHER to htm_trip.
        assertTrue(HRRoleFunctionPermHelper.getRoleAppPermItems("R-NONE").isEmpty());
        assertEquals(Collections.singletonList("htm_trip"), HRRoleFunctionPermHelper.getRoleAppEntityRelate("R-OTHER").get("APP-FIN"));
    }

    @Test
    void relatedPermissionItemsAreCollectedByEntity() {
        // Maps each entity number to the names of its related items, so the employee gets export
        // and view.
        Map<String, java.util.Set<String>> related = HRRoleFunctionPermHelper.buildAllRelatedPerm();
        assertEquals(new TreeSet<>(Arrays.asList("export", "view")), new TreeSet<>(related.get("hrpi_employee")));
        assertEquals(Collections.singleton("view"), related.get("hsas_payrollgrp"));
    }

    @Test
    void businessFunctionsWithTheirApps() {
        // Functions are requested by app ids, and each returned map carries buCaFuncId and appId.
        List<Map<String, String>> list = HrbuCaControlHelper.getHRBuCaFuncList(new java.util.HashSet<>(Arrays.asList("APP-PAY", "APP-PAYX", "APP-FIN")));
        Map<String, Map<String, String>> byId = list.stream().collect(Collectors.toMap(it -> it.get("buCaFuncId"), it -> it));
        // the disabled function is left out; an unaudited business type links no app
        assertEquals(new TreeSet<>(Arrays.asList("1010", "1020", "1040")), new TreeSet<>(byId.keySet()));
        // 1020 links APP-PAY, while 1040 and 1010 come back with no appId.
        assertEquals("APP-PAY", byId.get("1020").get("appId"));
        assertNull(byId.get("1040").get("appId"));
        assertNull(byId.get("1010").get("appId"));

        // The full map holds appId as a set (two apps for 1020, APP-CORE for 1010) and also
        // carries a description. 1030 is absent.
        Map<String, Map<String, Object>> all = HrbuCaControlHelper.getAllHRBuCaFuncMap();
        assertEquals(new TreeSet<>(Arrays.asList("APP-PAY", "APP-PAYX")), new TreeSet<>((java.util.Set<?>) all.get("1020").get("appId")));
        assertEquals(Collections.singleton("APP-CORE"), all.get("1010").get("appId"));
        assertEquals("Business trips", all.get("1040").get("description"));
        assertNull(all.get("1030"));
    }
}
