/*
 * Tests PermInitConvertService.convertRecord, which turns a stored permission-init record into
 * user role members, relations, dimension groups, data rules and field rows. The call returns true
 * when it converts, and false when the record was already converted or a step failed. On success
 * the record's dealstatus becomes "1". When a later step fails, the rows written by earlier steps
 * are removed and dealstatus stays "0". Each test boots the same fixtures first, so a record's
 * state does not depend on another test.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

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

class PermInitConvertServiceTest {

    /**
     * These are the entities a conversion writes; the failure test checks that every one is left
     * empty.
     */
    private static final String[] WRITTEN = {"perm_userrole", "hrcs_userrolerelat", "hrcs_userrole", "hrcs_userroledimgrp",
        "hrcs_userdatarule", "hrcs_userfield"};

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/init/userperm.json", "perm/init/userperm-records.json");
    }

    @Test
    void aRecordBecomesTheUsersRolesRangesRulesAndFields() {
        assertTrue(PermInitConvertService.convertRecord(902L));

        // the custom row gives one member row per org, the role-scope row takes the role's org 201
        List<String> members = Store.rows("perm_userrole").stream()
            .map(row -> row.getLong("user") + "/" + row.getString("role") + "/" + row.getLong("org") + "/" + row.getBoolean("includesuborg"))
            .collect(Collectors.toList());
        // Each member reads user/role/org/includesuborg; user 1001's custom row gives orgs 201 and
        // 202, and user 1002's role-scope row takes org 201.
        assertEquals(java.util.Arrays.asList("1001/1R01/201/true", "1001/1R01/202/true", "1002/1R02/201/true"), members);
        assertEquals(2, Store.rows("hrcs_userrolerelat").size());
        // Three user-role rows, one for each member row above.
        assertEquals(3, Store.rows("hrcs_userrole").size());
        DynamicObject dimGroup = Store.rows("hrcs_userroledimgrp").get(0);
        // The dimension group keeps both dimension values of the custom row as entries.
        assertEquals(2, dimGroup.getDynamicObjectCollection("entry").size());
        DynamicObject rule = Store.rows("hrcs_userdatarule").get(0);
        assertEquals(2, rule.getDynamicObjectCollection("dataruleentry").size());
        // The basedata rule entry keeps the property entity of the imported basedata rule.
        assertEquals("bos_adminorg", rule.getDynamicObjectCollection("bddataruleentry").get(0).getString("propentnum"));
        DynamicObject field = Store.rows("hrcs_userfield").get(0).getDynamicObjectCollection("entryentity").get(0);
        // The field row bans writing but allows reading.
        assertFalse(field.getBoolean("isbanread"));
        assertTrue(field.getBoolean("isbanwrite"));
        assertEquals("1", HostTestSupport.row("hrcs_perminitrecord", 902).getString("dealstatus"));
        // a record already converted is not converted again
        assertFalse(PermInitConvertService.convertRecord(902L));
        // The member count is still 3, so the second call wrote nothing.
        assertEquals(3, Store.rows("perm_userrole").size());
    }

    @Test
    void aUserWithoutPermissionFileCancelsBothSteps() {
        // record 901 has a user without a permission file: the second step fails after the first
        // wrote member rows, and both are cancelled
        assertFalse(PermInitConvertService.convertRecord(901L));

        // The entity name is passed as the assertion message, so a failure names the table that
        // kept rows.
        for (String entity : WRITTEN) {
            assertTrue(Store.rows(entity).isEmpty(), entity);
        }
        assertEquals("0", HostTestSupport.row("hrcs_perminitrecord", 901).getString("dealstatus"));
    }
}
