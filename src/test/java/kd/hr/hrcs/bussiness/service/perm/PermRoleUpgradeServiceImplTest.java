/*
 * Checks that the role upgrade step gives the HR roles group to seeded roles without an admin
 * group: 2001 and 2002 get 9001 and 9002 while their scopes stay as seeded.
 */
package kd.hr.hrcs.bussiness.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.bussiness.HostTestSupport;

class PermRoleUpgradeServiceImplTest {

    @Test
    void rolesWithoutAnAdminGroupTakeTheHrRolesGroup() {
        HostTestSupport.boot("perm/role/upgrade.sql");
        assertTrue(new PermRoleUpgradeServiceImpl().afterExecuteSqlWithResult("1", "1", "hmp", "x.sql").isSuccess());
        // 2003 keeps its own group; 3001 has no HR role
        assertEquals("[2001:1:9001, 2002:1:9002, 2003:2:7000, 3001:1:0]", HRRoleUpgradeServiceImplTest.roles().toString());
    }
}
