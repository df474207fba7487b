/*
 * Tests which users PermNotifyService asks to drop their cached rights, by reading the rows it
 * writes to host_formrightscancel as sorted "kind:userid" strings. Each test starts from
 * perm/role/notify.json. The second test clears the table between calls, so each assert sees only
 * the rows from the call before it.
 */
package kd.hr.hrcs.bussiness.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.HostTestSupport;

class PermNotifyServiceTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/role/notify.json");
    }

    /**
     * Sorting makes the result independent of the order in which users are notified.
     */
    private static List<String> cancelled() {
        return Store.rows("host_formrightscancel").stream().map(it -> it.getString("kind") + ":" + it.getLong("userid"))
            .sorted().collect(Collectors.toList());
    }

    @Test
    void aDataRuleNotifiesItsUsersOnceThroughUserRulesAndRoleRules() {
        PermNotifyService.notifyByDataRule(501L);
        // user 15 by its own rule on item QXX0001; user 13 as the non-custom member of the
        // non-intersecting system role 2002; user 14's rule is on another item
        assertEquals(Arrays.asList("data:13", "data:15"), cancelled());
    }

    @Test
    void notifyingFollowsTheRoleTheDataPropertyAndTheSwitch() {
        // Notifying everything for role 2001 reaches its users 11 and 12.
        PermNotifyService.notifyAll("2001");
        assertEquals(Arrays.asList("data:11", "data:12"), cancelled());
        Store.rows("host_formrightscancel").clear();
        // Data property "1" of role 2002 reaches user 14; property "2" reaches nobody, and an
        // empty user list writes nothing.
        PermNotifyService.notifyByDataProperty("2002", "1");
        assertEquals(Collections.singletonList("data:14"), cancelled());
        Store.rows("host_formrightscancel").clear();
        PermNotifyService.notifyByDataProperty("2002", "2");
        PermNotifyService.notifyUsers(Collections.emptyList());
        assertEquals(Collections.emptyList(), cancelled());
        // Deleting the authoritychangenotice parameter turns notices off, so user 11 gets no row.
        Store.delete("host_appparam", new QFilter("name", "=", "authoritychangenotice"));
        PermNotifyService.notifyUser(11L);
        assertEquals(Collections.emptyList(), cancelled());
    }
}
