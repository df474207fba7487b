/*
 * Tests how UserRoleServiceHelper finds a user's role relations for an entity and permission item,
 * and the roles that hold a permission item. roles() renders each relation as "relation:role",
 * with "&" when data intersection is set, and keeps the returned order.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.hr.hrcs.bussiness.HostTestSupport;
import kd.hr.hrcs.common.model.UserRoleInfo;

class UserRoleServiceHelperTest {

    static final String VIEW = "47150e89000000ac";

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/check/world.json", "perm/check/world.sql");
    }

    private static List<String> roles(long user, String item) {
        return UserRoleServiceHelper.queryUserRoleSet(user, "HRPI", "hrpi_empposorgrel", item).stream()
            .map(info -> info.getRelatId() + ":" + info.getRoleId() + (info.isDataIntersection() ? "&" : ""))
            .collect(Collectors.toList());
    }

    @Test
    void rolesOfAUserWithTheFunction() {
        // 4715a0df000000ac is a second permission item that only R1 holds.
        assertEquals(Arrays.asList("101:R1", "102:R2&"), roles(11, VIEW));
        // only R1 may edit
        assertEquals(Collections.singletonList("101:R1"), roles(11, "4715a0df000000ac"));
        // disabled permission file
        assertEquals(Collections.emptyList(), roles(13, VIEW));
    }

    @Test
    void validityIsCheckedOnlyWhenSwitchedOnAndDisabledRolesNeverCount() {
        assertEquals(Collections.emptyList(), roles(14, VIEW));
        // Setting the first host_appparam row to false turns off the validity check, so the
        // expired relation 105 of R2 now counts.
        Store.rows("host_appparam").get(0).set("value", false);
        assertEquals(Collections.singletonList("105:R2&"), roles(14, VIEW));
    }

    @Test
    void rolesOfPermissionItems() {
        // With a null permission item, user 12's first relation still comes back, with role R1.
        UserRoleInfo info = UserRoleServiceHelper.queryUserRoleSet(12L, "HRPI", "hrpi_empposorgrel", null).get(0);
        assertEquals("R1", info.getRoleId());
        // An empty set is passed as the last argument; R1 and R2 hold the VIEW item.
        assertEquals(new java.util.HashSet<>(Arrays.asList("R1", "R2")),
            UserRoleServiceHelper.queryRoleIdSetByPermItem("HRPI", "hrpi_empposorgrel", VIEW, Collections.emptySet()));
    }
}
