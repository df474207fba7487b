/*
 * Checks how RoleMemberAssignSaveService writes and deletes role membership rows in the Store
 * booted from perm/role/userrole.json. It covers relation rows per role and permission file in
 * hrcs_userrolerelat, org rows in hrcs_userrole linked to perm_userrole member rows, and the rule,
 * field and dimension-group rows kept for custom members. The last test boots role.json instead
 * and checks the validation of member scopes done by checkSaveRoleMember. Results are read from
 * Store by entity, or by one field equal to a value.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormPage;
import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.HostTestSupport;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

class RoleMemberAssignSaveServiceTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/role/userrole.json");
    }

    /**
     * Finds the rows of an entity whose field equals the value, using a single QFilter, with null
     * and -1 passed as the last two arguments of Store.find.
     */
    private static List<DynamicObject> rows(String entity, String field, Object value) {
        return Store.find(entity, new QFilter[] {new QFilter(field, "=", value)}, null, -1);
    }

    @Test
    void membersGetOneOrgRowPerBusinessUnitOfTheRoleWithDayBoundValidity() {
        // Files 801 and 803 are added to role 2001, with a start and an end that both carry a time
        // of day.
        RoleMemberAssignSaveService.saveRoleMember(new Long[] {801L, 803L}, "2001",
            Values.toDate("2024-02-01 10:30:00"), Values.toDate("2024-11-30 08:00:00"));
        List<DynamicObject> relations = rows("hrcs_userrolerelat", "role", "2001");
        assertEquals(3, relations.size());
        // The second relation belongs to file 801. Its validity is widened to whole days: the
        // 10:30 start becomes 00:00:00 and the 08:00 end becomes 23:59:59.
        DynamicObject relation = relations.get(1);
        assertEquals(801L, relation.getLong("permfile"));
        assertEquals("2024-02-01 00:00:00", Values.toText(relation.getDate("validstart")));
        assertEquals("2024-11-30 23:59:59", Values.toText(relation.getDate("validend")));
        List<DynamicObject> orgRows = rows("hrcs_userrole", "userrolerealt", relation.getLong("id"));
        // The relation gets two org rows. The first links through "userrolepf" to the
        // perm_userrole row of user 11, whose end time equals the relation's validend.
        assertEquals(2, orgRows.size());
        DynamicObject member = Store.findById("perm_userrole", orgRows.get(0).getString("userrolepf"));
        assertEquals(11L, member.getLong("user"));
        assertEquals(relation.getDate("validend"), member.getDate("endtime"));
        // the users of the permission files are told their permissions changed
        assertEquals(2, Store.rows("host_formrightscancel").size());
    }

    @Test
    void oneFileGetsSeveralRolesAndNoRoleSavesNothing() {
        // An empty role array leaves file 801 without relations, even with null dates.
        RoleMemberAssignSaveService.saveUserRole(new String[0], 801L, null, null);
        assertTrue(rows("hrcs_userrolerelat", "permfile", 801L).isEmpty());
        // Adding roles 2001 and 2002 gives file 801 two relations. User 11 then has three
        // perm_userrole rows across them.
        RoleMemberAssignSaveService.saveUserRole(new String[] {"2001", "2002"}, 801L,
            Values.toDate("2024-02-01"), Values.toDate("2024-11-30"));
        assertEquals(2, rows("hrcs_userrolerelat", "permfile", 801L).size());
        assertEquals(3, rows("perm_userrole", "user", 11L).size());
    }

    @Test
    void deletingACustomMemberAlsoDeletesItsRulesFieldsAndDimensions() {
        // For role 2001 and file 804, deleteMemberRole with an empty map returns false.
        // deleteRoleMember, with relation 351 mapped to "1", returns true and clears that custom
        // member's rows.
        assertFalse(RoleMemberAssignSaveService.deleteMemberRole(new String[] {"2001"}, 804L, Collections.emptyMap()));
        assertTrue(RoleMemberAssignSaveService.deleteRoleMember("2001", new HashSet<>(Collections.singletonList(804L)),
            Collections.singletonMap(351L, "1")));
        // Afterwards only member u13b is left, with one relation, no dimension-group rows, and one
        // row each of data rule, rule entry and field.
        assertEquals(Collections.singletonList("u13b"), Arrays.asList(Store.rows("perm_userrole").get(0).getString("id")));
        assertEquals(1, Store.rows("hrcs_userrolerelat").size());
        assertTrue(Store.rows("hrcs_userroledimgrp").isEmpty());
        assertEquals(1, Store.rows("hrcs_userdatarule").size());
        assertEquals(1, Store.rows("hrcs_userdataruleentry").size());
        assertEquals(1, Store.rows("hrcs_userfield").size());
        // a plain member leaves the rules of the relation alone
        assertTrue(RoleMemberAssignSaveService.deleteMemberRole(new String[] {"2002"}, 804L, Collections.singletonMap(352L, "0")));
        // Deleting role 2002 from file 804, with relation 352 mapped to "0", returns true and
        // removes the last perm_userrole row.
        assertTrue(Store.rows("perm_userrole").isEmpty());
        assertEquals(1, Store.rows("hrcs_userdatarule").size());
    }

    @Test
    void memberScopesNeedOrgsAndValuesOfTheRestrictedDimensions() {
        // Reboots with role.json inside the test, replacing the userrole data loaded before each
        // test.
        HostTestSupport.boot("perm/role/role.json");
        FormPage page = FormPage.fromJson(JSON.parseObject(HostTestSupport.read("perm/role/newrole-page.json")));
        List<RoleDataPermModel> scopes = JSON.parseArray(HostTestSupport.read("perm/role/member-scopes.json"), RoleDataPermModel.class);
        StringBuilder info = new StringBuilder();
        // With the scopes as read, the check returns false and finds nothing missing.
        assertFalse(RoleMemberAssignSaveService.checkSaveRoleMember(page, info, scopes));
        scopes.get(0).getDimGroupMap().get("g1").getDimMap().get("emptype").setDimValues(Collections.<String, Map<String, Object>>emptyMap());
        scopes.get(1).setOrgMap(Collections.emptyMap());
        // With the emptype values of scope 0 and the orgs of scope 1 emptied, the check returns
        // true. It writes a heading into info followed by both function names.
        assertTrue(RoleMemberAssignSaveService.checkSaveRoleMember(page, info, scopes));
        assertTrue(info.toString().startsWith("以下组织范围或业务数据范围未配置，请检查："));
        assertTrue(info.toString().contains("Personnel") && info.toString().contains("Payroll"));
        // an unrestricted dimension needs no values
        info.setLength(0);
        // With limit "1" on emptype and the second scope removed, the remaining scope passes even
        // with no emptype values.
        scopes.get(0).getDimGroupMap().get("g1").getDimMap().get("emptype").setLimit("1");
        scopes.remove(1);
        assertFalse(RoleMemberAssignSaveService.checkSaveRoleMember(page, info, scopes));
    }
}
