/*
 * Tests UserAdminOrgService.getUserListByAdminOrg, which lists the user ids whose admin org range
 * under a role covers a given org, using the perm/check world fixtures. The last test adds a
 * sibling org whose long number starts with the same text, to check that a shared prefix does not
 * count as a subordinate.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostMain;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hrcs.bussiness.HostTestSupport;

class UserAdminOrgServiceTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/check/world.json", "perm/check/world.sql");
    }

    /**
     * Takes the userIds entry out of the response data.
     */
    private static Object users(String role, long org) {
        return UserAdminOrgService.getUserListByAdminOrg("HRPI", "hrpi_empposorgrel", role, org).getData().get("userIds");
    }

    @Test
    void usersWhoseRangeCoversTheOrg() {
        // user 11 uses their own range (Research; Sales East with subordinates) within R2's group-wide range;
        // user 13's permission file is disabled and user 14's relation has expired
        assertEquals(Collections.singletonList(11L), users("ORG_GROUP", 1004));
        // Org 1003 is also covered for user 11, while org 1002 is outside every counted user's
        // range.
        assertEquals(Collections.singletonList(11L), users("ORG_GROUP", 1003));
        assertEquals(Collections.emptyList(), users("ORG_GROUP", 1002));
    }

    @Test
    void unknownRoleOrOrgWithoutStructureFails() {
        // ORG_OLD is unknown or disabled, so the call fails with code 500 and a message naming the
        // role.
        HrApiResponse<Map<String, Object>> response = UserAdminOrgService.getUserListByAdminOrg("HRPI", "hrpi_empposorgrel",
            "ORG_OLD", 1004L);
        assertFalse(response.isSuccess());
        assertEquals("role number:ORG_OLD not exist in bos or disabled.", response.getErrorMessage());
        // Org 1005 has no structure long number, and the call reports that as an error.
        assertEquals("target adminorgId:1005 structlongnumber is null.", UserAdminOrgService.getUserListByAdminOrg("HRPI",
            "hrpi_empposorgrel", "ORG_GROUP", 1005L).getErrorMessage());
        assertEquals(Arrays.asList("200", "500"), Arrays.asList(UserAdminOrgService.getUserListByAdminOrg("HRPI", "hrpi_empposorgrel",
            "ORG_GROUP", 1004L).getCode(), response.getCode()));
    }

    @Test
    void siblingWhoseLongNumberStartsWithTheRangesIsNotCovered() {
        // Sales East West "G!S!EW" lies beside Sales East "G!S!E", which user 11 has with subordinates
        HostMain.loadData("{\"haos_adminorgstructure\": [{\"id\": 7007, \"orgteam\": {\"id\": 1007}, "
            + "\"structlongnumber\": \"G!S!EW\", \"structproject\": {\"id\": 1010}, \"iscurrentversion\": \"1\"}]}");
        assertEquals(Collections.emptyList(), users("ORG_GROUP", 1007));
    }
}
