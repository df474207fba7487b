/*
 * Tests which users RoleModifyNotifyService queues for form and data rights cache clearing,
 * reading the host_formrightscancel rows as "kind:userid" in write order.
 */
package kd.hr.hrcs.bussiness.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.hr.hrcs.bussiness.HostTestSupport;

class RoleModifyNotifyServiceTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/role/notify.json");
    }

    /**
     * Unlike the helper in PermNotifyServiceTest, this one does not sort, so the asserts also
     * check the write order.
     */
    private static List<String> cancelled() {
        return Store.rows("host_formrightscancel").stream().map(it -> it.getString("kind") + ":" + it.getLong("userid"))
            .collect(Collectors.toList());
    }

    @Test
    void formAndDataRightsOfTheRolesUsersAreDropped() {
        // Roles are walked in the order given, 2002 then 2001, and all form rows are written
        // before any data row.
        RoleModifyNotifyService.clearShowFormCacheByRoleId(new LinkedHashSet<>(Arrays.asList("2002", "2001")));
        assertEquals(Arrays.asList("form:13", "form:14", "form:11", "form:12", "data:13", "data:14", "data:11", "data:12"), cancelled());
    }

    @Test
    void noRoleNoUserAndUnknownFilesClearNothing() {
        // An empty string, an empty set, user 0 and the unknown file 799 each write nothing.
        RoleModifyNotifyService.clearShowFormCacheByRoleId("");
        RoleModifyNotifyService.clearShowFormCacheByRoleId(Collections.<String>emptySet());
        RoleModifyNotifyService.clearShowFormCacheByUserId(0L);
        RoleModifyNotifyService.clearShowFormCacheByPermFileId(799L);
        assertEquals(Collections.emptyList(), cancelled());
        // In a list, the unknown file 799 is passed over while file 702 still clears user 12.
        RoleModifyNotifyService.clearShowFormCacheByPermFileIdList(Arrays.asList(702L, 799L));
        assertEquals(Arrays.asList("form:12", "data:12"), cancelled());
    }
}
