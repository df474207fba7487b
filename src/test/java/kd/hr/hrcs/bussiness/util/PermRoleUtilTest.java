/*
 * Checks PermRoleUtil's licence checks against perm/role/notify.json. Role 2001 and users 11 and
 * 12 are refused (false) for hrpi_person. Role 2999, an empty app-entity map or an empty user list
 * pass (true).
 */
package kd.hr.hrcs.bussiness.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.bussiness.HostTestSupport;

class PermRoleUtilTest {

    private final Map<String, List<String>> appEntity = Collections.singletonMap("83bfebc8000037ac", Arrays.asList("hrpi_person"));

    @Test
    void licencesAreRefusedForUsersAndNotAskedForWithoutUsers() {
        HostTestSupport.boot("perm/role/notify.json");
        assertFalse(PermRoleUtil.handleRoleLicense("2001", appEntity));
        assertFalse(PermRoleUtil.handleUserRoleLicense(Arrays.asList(11L, 12L), appEntity));
        assertTrue(PermRoleUtil.handleRoleLicense("2999", appEntity));
        // With no app entities to license, even role 2001 passes.
        assertTrue(PermRoleUtil.handleRoleLicense("2001", Collections.emptyMap()));
        assertTrue(PermRoleUtil.handleUserRoleLicense(Collections.emptyList(), appEntity));
    }
}
