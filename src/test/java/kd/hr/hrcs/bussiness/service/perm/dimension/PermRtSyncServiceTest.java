/*
 * Tests three static steps of PermRtSyncService against a host booted from fixture files: finding
 * which roles lack a related permission, writing dimension entries for those roles, and writing
 * operation log rows. Each test boots the host with its own fixtures before calling the service,
 * and reads the results back from the returned map or from the host's stored rows. calcRtPermRole
 * also changes the main list it is given, so the first test checks that list after the call.
 */
package kd.hr.hrcs.bussiness.service.perm.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.bussiness.HostTestSupport;
import kd.hr.hrcs.common.model.RelatePermInfo;

class PermRtSyncServiceTest {

    @Test
    void rolesMissingARelatedPermissionComeNewestFirst() {
        HostTestSupport.boot("perm/tree/relateperm.json", "perm/tree/relateperm.sql");
        List<RelatePermInfo> related = new ArrayList<>();
        related.add(new RelatePermInfo("hrpi_contact", "APP_HRPI", "view", "hrpi_employee", "APP_HRPI", "view"));
        related.add(new RelatePermInfo("hrpi_family", "APP_HRPI", "edit", "hrpi_employee", "APP_HRPI", "view"));
        List<RelatePermInfo> main = new ArrayList<>();
        // Main permissions carry only the main entity, app and permission item, so the three
        // related fields are null.
        main.add(new RelatePermInfo(null, null, null, "hrpi_employee", "APP_HRPI", "view"));
        main.add(new RelatePermInfo(null, null, null, "hrpi_employee", "APP_HRPI", "approve"));

        // The result maps a role id to the related permissions that role lacks.
        Map<String, List<RelatePermInfo>> result = PermRtSyncService.calcRtPermRole(related, main);

        // Comparing the key set as a list checks iteration order as well as content: R2 comes
        // before R1.
        assertEquals(Arrays.asList("R2", "R1"), new ArrayList<>(result.keySet()));
        // R2 lacks both related permissions, listed in the order they were passed in.
        assertEquals(Arrays.asList("hrpi_contact", "hrpi_family"),
            result.get("R2").stream().map(RelatePermInfo::getEntityNum).collect(Collectors.toList()));
        // R1 lacks only the family permission, so the contact permission it already holds is left
        // out.
        assertEquals(Arrays.asList("hrpi_family"),
            result.get("R1").stream().map(RelatePermInfo::getEntityNum).collect(Collectors.toList()));
        // the main permission without a permission item is dropped from the caller's list
        assertEquals(1, main.size());
    }

    @Test
    void everyRoleLackingTheSameRelatedPermissionGetsItsDimensions() {
        // No SQL fixture here: the roles come only from the map passed to syncRolePerms.
        HostTestSupport.boot("perm/tree/relateperm.json");
        Map<String, List<RelatePermInfo>> roles = new LinkedHashMap<>();
        roles.put("R1", Arrays.asList(new RelatePermInfo("hrpi_contact", "APP_HRPI", "edit", "hrpi_employee", "APP_HRPI", "view")));
        // Two roles lack the identical related permission, and each must get its own dimension
        // entries.
        roles.put("R3", Arrays.asList(new RelatePermInfo("hrpi_contact", "APP_HRPI", "edit", "hrpi_employee", "APP_HRPI", "view")));
        PermRtSyncService.syncRolePerms(roles);
        // The helper returns "entity:dimension" strings, and both roles get the same two entries
        // in the same order.
        assertEquals(Arrays.asList("hrpi_contact:org", "hrpi_contact:adminorg"), HRRelatePermTaskTest.dimensionEntries("R1", 501));
        assertEquals(Arrays.asList("hrpi_contact:org", "hrpi_contact:adminorg"), HRRelatePermTaskTest.dimensionEntries("R3", 501));
    }

    @Test
    void operationLogNamesTheAppByIdAndTheOutcome() {
        HostTestSupport.boot("perm/tree/relateperm.json");
        // The first call passes the app number "hrpi" with a true flag; the log row stores the app
        // id APP_HRPI and the success description.
        PermRtSyncService.writeOpLog(true, "hrpi", "hrpi_contact", "sync", "synced", "failed");
        // A false flag selects the last description, and an app id passed directly is stored as
        // given.
        PermRtSyncService.writeOpLog(false, "APP_HRPI", "hrpi_family", "sync", "synced", "failed");
        // Rows are indexed in write order: index 0 is the first call and index 1 the second.
        List<DynamicObject> logs = Store.rows("bos_log");
        assertEquals("APP_HRPI/hrpi_contact/synced", logs.get(0).getString("bizappid") + "/" + logs.get(0).getString("bizobjid")
            + "/" + logs.get(0).getString("opdescription"));
        assertEquals("APP_HRPI/hrpi_family/failed", logs.get(1).getString("bizappid") + "/" + logs.get(1).getString("bizobjid")
            + "/" + logs.get(1).getString("opdescription"));
    }
}
