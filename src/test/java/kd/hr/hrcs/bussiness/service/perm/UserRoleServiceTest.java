/*
 * Tests UserRoleService assigning and deleting user roles against perm/role/userrole.json. It
 * checks the API response code and message and the rows left in perm_userrole, hrcs_userrolerelat,
 * hrcs_userrole and the custom-scope tables. Every test uses one service instance and the same
 * 2024 start and end dates. A code of "200" means success; on a rejection, every failed check
 * appears in one message, joined by "；".
 */
package kd.hr.hrcs.bussiness.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hrcs.bussiness.HostTestSupport;

class UserRoleServiceTest {

    private final UserRoleService service = new UserRoleService();
    private final Date start = Values.toDate("2024-01-01 00:00:00");
    private final Date end = Values.toDate("2024-12-31 23:59:59");

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/role/userrole.json");
    }

    /**
     * Parses custom-scope JSON into a map from buca id to UserBucaPermDataParam, which
     * userAssignRole takes as its custom scope.
     */
    private static Map<Long, UserBucaPermDataParam> scope(String json) {
        return JSON.parseObject(json, new TypeReference<Map<Long, UserBucaPermDataParam>>() {
        });
    }

    /**
     * Finds the entity rows whose field equals the given value.
     */
    private static List<DynamicObject> rows(String entity, String field, Object value) {
        return Store.find(entity, new QFilter[] {new QFilter(field, "=", value)}, null, -1);
    }

    @Test
    void aUserGetsTheRolesOrgsThroughItsOldestPermissionFile() {
        // A non-custom assignment (false and an empty scope) goes through permission file 802 and
        // writes two perm_userrole rows.
        HrApiResponse<?> response = service.userAssignRole(11L, "HR-CLERK", start, end, false, Collections.emptyMap(), 1L);
        assertEquals("200", response.getCode());
        List<DynamicObject> members = rows("perm_userrole", "user", 11L);
        assertEquals(2, members.size());
        // The given end date is stored unchanged as endtime.
        assertEquals(end, members.get(0).getDate("endtime"));
        DynamicObject relation = rows("hrcs_userrolerelat", "user", 11L).get(0);
        assertEquals(802L, relation.getLong("permfile"));
        // customenable "0" marks a relation without a custom scope.
        assertEquals("0", relation.getString("customenable"));
        assertEquals(2, rows("hrcs_userrole", "userrolerealt", relation.getLong("id")).size());
    }

    @Test
    void aCustomScopeKeepsItsOwnOrgsAndDimensionValues() {
        // custom-scope.json supplies the orgs and dimension values; the relation gets customenable
        // "1" and one dimension group with three entries.
        HrApiResponse<?> response = service.userAssignRole(11L, "HR-SCOPE", start, end, true,
            scope(HostTestSupport.read("perm/role/custom-scope.json")), 1L);
        assertEquals("200", response.getCode());
        DynamicObject relation = rows("hrcs_userrolerelat", "user", 11L).get(0);
        assertEquals("1", relation.getString("customenable"));
        DynamicObject group = rows("hrcs_userroledimgrp", "userrolerelat", relation.getLong("id")).get(0);
        assertEquals(3, group.getDynamicObjectCollection("entry").size());
        // the team dimension keeps "admin org contains sub"; the others keep "all"
        assertTrue(group.getDynamicObjectCollection("entry").get(0).getBoolean("admincontainssub"));
        assertEquals(2, rows("perm_userrole", "user", 11L).size());
    }

    @Test
    void everyRejectionIsReportedTogether() {
        // A disabled user, a disabled role, a role that does not allow custom scope and an end
        // date before the start all come back in one message.
        HrApiResponse<?> response = service.userAssignRole(12L, "HR-OLD", end, start, true, Collections.emptyMap(), 1L);
        assertEquals("500", response.getCode());
        assertEquals("当前用户为禁用状态，不允许分配角色；当前角色为禁用状态，不允许分配用户；该角色不允许自定义；有效结束日期不能早于有效开始日期",
            response.getErrorMessage());
        // A null start date is reported together with the missing permission file and the unknown
        // role.
        response = service.userAssignRole(13L, "HR-NONE", null, end, false, Collections.emptyMap(), 1L);
        assertEquals("当前用户无可用的权限档案；角色不存在；有效开始日期不能为空", response.getErrorMessage());
        // the same day is not "before"
        response = service.userAssignRole(11L, "HR-CLERK", Values.toDate("2024-01-01 10:00:00"), start, false, Collections.emptyMap(), 1L);
        assertEquals("200", response.getCode());
    }

    @Test
    void aCustomScopeMustMatchTheRolesFunctionsDimensionsAndOrgs() {
        // HR-SCOPE without a custom scope fails because the role's data range is empty.
        assertEquals("角色数据范围空，不能设置不允许自定义",
            service.userAssignRole(11L, "HR-SCOPE", start, end, false, Collections.emptyMap(), 1L).getErrorMessage());
        // Functions are compared both ways: 1020 is in the scope but not on the role, and 1010 is
        // on the role but missing from the scope.
        assertEquals("角色无以下职能:1020；用户角色缺少以下职能:1010", service.userAssignRole(11L, "HR-SCOPE", start, end, true,
            scope("{\"1020\": {\"bucaId\": 1020, \"orgInfos\": {\"100\": true}}}"), 1L).getErrorMessage());
        // Dimensions within a function are compared the same way: 93 is extra and 92 is missing.
        assertEquals("职能1010下无以下维度:93；职能1010下缺少以下维度:92", service.userAssignRole(11L, "HR-SCOPE", start, end, true,
            scope("{\"1010\": {\"bucaId\": 1010, \"orgInfos\": {\"100\": true}, \"userDimGroupData\": [{\"dimValuesMap\": {\"91\": [], \"93\": []}}]}}"),
            1L).getErrorMessage());
        // With the functions and dimensions right, an org that the function does not have is
        // rejected.
        assertEquals("职能1010的组织:199不存在", service.userAssignRole(11L, "HR-SCOPE", start, end, true,
            scope("{\"1010\": {\"bucaId\": 1010, \"orgInfos\": {\"199\": true}, \"userDimGroupData\": [{\"dimValuesMap\": {\"91\": [], \"92\": []}}]}}"),
            1L).getErrorMessage());
        // None of the rejected calls left a perm_userrole row for user 11.
        assertTrue(rows("perm_userrole", "user", 11L).isEmpty());
    }

    @Test
    void deletingAUserRoleRemovesItsRelationsAndCustomData() {
        // Deleting HR-CLERK from user 13 removes relation 351 with its hrcs_userrole rows and
        // dimension groups, and leaves one row each in perm_userrole, hrcs_userdatarule and
        // hrcs_userfield.
        assertEquals("200", service.deleteUserRole(13L, "HR-CLERK").getCode());
        assertEquals(1, Store.rows("perm_userrole").size());
        assertTrue(rows("hrcs_userrolerelat", "id", 351L).isEmpty());
        assertTrue(rows("hrcs_userrole", "userrolerealt", 351L).isEmpty());
        assertTrue(Store.rows("hrcs_userroledimgrp").isEmpty());
        assertEquals(1, Store.rows("hrcs_userdatarule").size());
        assertEquals(1, Store.rows("hrcs_userfield").size());
        // An unknown user and an unknown role are both reported in one message.
        assertEquals("用户不存在；角色不存在", service.deleteUserRole(99L, "HR-NONE").getErrorMessage());
    }
}
