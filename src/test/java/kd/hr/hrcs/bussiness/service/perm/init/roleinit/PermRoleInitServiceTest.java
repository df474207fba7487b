/*
 * Tests PermRoleInitService.initRole, which creates the roles held in an imported init record as
 * perm_role rows together with their HR role, business unit, dimension, dimension group and field
 * rows. It returns true when the roles are created. It returns false when the record holds no
 * roles or a role cannot be saved, and in the failure case the roles saved earlier in the same
 * call are deleted. The fixtures already hold the role HR_ADMIN, which is left alone in every
 * case.
 */
package kd.hr.hrcs.bussiness.service.perm.init.roleinit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.bussiness.HostTestSupport;

class PermRoleInitServiceTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/init/roles.json", "perm/init/roles-record.json");
    }

    @Test
    void theImportedRolesAreCreatedWithTheirFunctionsRangesAndFields() {
        // Record 951 holds the imported roles R_PAYADMIN and R_PAYVIEW.
        assertTrue(PermRoleInitService.getInstance().initRole(951L));

        List<String> roles = Store.rows("perm_role").stream().map(role -> role.getString("number")).collect(Collectors.toList());
        // HR_ADMIN comes first because it was stored before the init ran.
        assertEquals(java.util.Arrays.asList("HR_ADMIN", "R_PAYADMIN", "R_PAYVIEW"), roles);
        // perm_role ids are strings, while hrcs_role is looked up by the same id as a long.
        String adminId = Store.rows("perm_role").get(1).getString("id");
        DynamicObject hrRole = HostTestSupport.row("hrcs_role", Long.parseLong(adminId));
        assertEquals("1", hrRole.getString("property"));
        assertEquals(3, Store.rows("hrcs_rolebu").size());
        assertEquals(2, Store.rows("hrcs_roledimension").size());
        DynamicObject group = Store.rows("hrcs_roledimgrp").get(0);
        // The dimension group keeps the imported dimension value 71 as its first entry.
        assertEquals("71", group.getDynamicObjectCollection("entry").get(0).getString("dimval"));
        assertEquals(2, Store.rows("hrcs_rolefield").size());
    }

    @Test
    void aRoleThatCannotBeCreatedCancelsTheWholeInit() {
        // R_PAYVIEW was created meanwhile: its save fails, and the role saved before it is deleted again
        DynamicObject role = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("perm_role"));
        // A role with the number R_PAYVIEW is saved before the init, so the init's own R_PAYVIEW
        // cannot be saved.
        role.set("id", "1R09");
        role.set("number", "R_PAYVIEW");
        Store.save(role);

        assertFalse(PermRoleInitService.getInstance().initRole(951L));

        List<String> roles = Store.rows("perm_role").stream().map(row -> row.getString("number")).collect(Collectors.toList());
        // R_PAYADMIN, saved before the failure, is gone again, and only the two roles that existed
        // before the init remain.
        assertEquals(java.util.Arrays.asList("HR_ADMIN", "R_PAYVIEW"), roles);
        // No HR role rows remain for any of the roles.
        assertTrue(Store.rows("hrcs_role").isEmpty());
    }

    @Test
    void aRecordWithoutRolesCreatesNothing() {
        // Record 950 holds no roles, so the call returns false and the role count stays at 1.
        assertFalse(PermRoleInitService.getInstance().initRole(950L));
        assertEquals(1, Store.rows("perm_role").size());
    }
}
