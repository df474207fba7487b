/*
 * Tests static helpers of RoleService: operation logging into bos_log, the admin checks for the
 * current user, grouping a user's HR business units, and keeping the selected unit in a form page
 * cache. Each call that depends on the current user is preceded by setting it through
 * RequestContext. The fixtures come from roleservice.json or userbu.sql.
 */
package kd.hr.hrcs.bussiness.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.FormPage;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.IPageCache;
import kd.hr.hrcs.bussiness.HostTestSupport;

class RoleServiceTest {

    @Test
    void anOperationIsLoggedForTheCurrentUser() {
        HostTestSupport.boot("perm/role/roleservice.json");
        RequestContext.get().setCurrUserId(2L);
        // The failure log puts the operation name in its description and records the current user
        // 2.
        RoleService.commonWriteLog4Fail("delete", "perm_role", "83bfebc8000037ac");
        RoleService.commonWriteLogBeforeDoOp(new BeforeDoOperationEventArgs(new Object()));
        List<DynamicObject> logs = Store.rows("bos_log");
        // Each of the two calls adds one bos_log row, in call order.
        assertEquals(2, logs.size());
        assertEquals("delete操作执行失败", logs.get(0).getString("opdescription"));
        assertEquals(2L, logs.get(0).getLong("userid"));
        // a source that is not a form operation still logs a success, with empty names
        assertEquals("操作执行成功", logs.get(1).getString("opdescription"));
    }

    @Test
    void anAdminNeedsThePlatformAdminGroupOrSuperUserAndAnHrAdminGroup() {
        HostTestSupport.boot("perm/role/roleservice.json");
        // One row for each of users 1 to 4, holding {isAdmin, isHrAdmin}; user 2 is an HR admin
        // without being an admin, and users 3 and 4 are neither.
        boolean[][] expected = {{true, true}, {false, true}, {false, false}, {false, false}};
        for (int user = 1; user <= 4; user++) {
            RequestContext.get().setCurrUserId(user);
            assertEquals(expected[user - 1][0], RoleService.isAdmin(), "isAdmin of user " + user);
            assertEquals(expected[user - 1][1], RoleService.isHrAdmin(), "isHrAdmin of user " + user);
        }
    }

    @Test
    void businessUnitsOfARelationAreGroupedByFunction() {
        HostTestSupport.boot("perm/role/userbu.sql");
        // Keys take the form "1010@1010", and each row under a key repeats that key in its hrbuca
        // field.
        Map<String, List<Map<String, Object>>> units = RoleService.queryUserHrBu(301L);
        assertEquals(2, units.get("1010@1010").size());
        assertEquals(1, units.get("1020@1020").size());
        assertEquals("1010@1010", units.get("1010@1010").get(0).get("hrbuca"));
        // An id with no relations gives an empty map.
        assertTrue(RoleService.queryUserHrBu(399L).isEmpty());
    }

    @Test
    void theSelectedBusinessUnitIsKeptUntilItsLastKeyIsRemoved() {
        HostTestSupport.boot();
        IPageCache cache = new FormPage("hrcs_modifyrole", "bu").getPageCache();
        // An empty key leaves the cache untouched.
        RoleService.addHRBUCace("", cache);
        assertNull(cache.get("hrequalsebuid"));
        RoleService.addHRBUCace("1010@2001", cache);
        assertEquals(Collections.singleton("1010@2001"), RoleService.getSelectBuFunc(cache));
        assertEquals("1010@2001", cache.get("hr.businessType"));
        // Removing a key that was never added keeps the current selection.
        RoleService.removeHRBUCace("1020@2001", cache);
        assertEquals("1010@2001", cache.get("hr.businessType"));
        // Removing the last key clears hr.businessType and drops the hrequalsebuid entry.
        RoleService.removeHRBUCace("1010@2001", cache);
        assertNull(cache.get("hr.businessType"));
        assertFalse(cache.getAll().containsKey("hrequalsebuid"));
    }
}
