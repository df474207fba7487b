/*
 * Tests HRBaseOrgServiceHelper on three things: the org team dimension values of roles and of a
 * user's own ranges, the expansion of org team values into org ids within an optional validity
 * window, and the cached cross-class configuration. Only the JSON fixture is loaded here.
 * rolesOfUser11 and ADMIN_ORG_DIM are shared with the other helper tests in this package.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostMain;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.HostTestSupport;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.UserRoleInfo;

class HRBaseOrgServiceHelperTest {

    /**
     * Admin org dimension id, passed to getRoleDimValue and getUserRoleDimValue here and to
     * getEntityDimValue by the business permission test.
     */
    static final long ADMIN_ORG_DIM = 1109486343509107712L;

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/check/world.json");
    }

    /**
     * User 11's two relations: 101 with R1, and 102 with R2. Only 102 gets true as the fourth
     * constructor argument and intersection "1", which the other tests treat as R2 combined with
     * the user's own range.
     */
    static List<UserRoleInfo> rolesOfUser11() {
        UserRoleInfo custom = new UserRoleInfo(102L, "R2", 11L, true);
        custom.setIntersection("1");
        return Arrays.asList(new UserRoleInfo(101L, "R1", 11L, false), custom);
    }

    /**
     * Builds an org team value of class 1010; sub decides whether the org's subordinates are
     * included.
     */
    private static DimValue value(long org, boolean sub) {
        DimValue value = new DimValue(false, String.valueOf(org), sub, false);
        value.setOtClassify(1010L);
        return value;
    }

    @Test
    void orgTeamValuesOfTheRolesAndOfTheUsersOwnRanges() {
        Map<String, List<DimValue>> roleValues = HRBaseOrgServiceHelper.getRoleDimValue(rolesOfUser11(), "HRPI", "hrpi_empposorgrel",
            ADMIN_ORG_DIM);
        // Compared as a list, so the order of the returned values matters as well as their
        // content.
        assertEquals(Arrays.asList("1002", "2001", "1003"), roleValues.get("R1").stream().map(DimValue::getDimVal)
            .collect(Collectors.toList()));
        assertEquals(Collections.singletonList("1001"), roleValues.get("R2").stream().map(DimValue::getDimVal)
            .collect(Collectors.toList()));
        Map<Long, List<DimValue>> userValues = HRBaseOrgServiceHelper.getUserRoleDimValue(rolesOfUser11(), "HRPI",
            "hrpi_empposorgrel", ADMIN_ORG_DIM);
        // Only relation 102 has values of the user's own; it holds three.
        assertEquals(Collections.singleton(102L), userValues.keySet());
        assertEquals(3, userValues.get(102L).size());
    }

    @Test
    void orgTeamsOfAClassWithinAValidityWindow() throws Exception {
        List<DimValue> values = Arrays.asList(value(1002, true), value(1005, false));
        // With both dates null no window applies, so the closed orgs 1005 and 1006 still count;
        // 1004 and 1006 come in as subordinates of 1002.
        assertEquals(new TreeSet<>(Arrays.asList(1002L, 1004L, 1005L, 1006L)), new TreeSet<>(HRBaseOrgServiceHelper.getAuthorizedOrgTeams(
            Collections.singletonList(1010L), values, null, null)));
        // the closed orgs 1005 and 1006 (under 1002) were valid until the end of 2023
        assertEquals(new TreeSet<>(Arrays.asList(1002L, 1004L, 1005L, 1006L)), new TreeSet<>(HRBaseOrgServiceHelper.getAuthorizedOrgTeams(
            Collections.singletonList(1010L), values, HRDateTimeUtils.parseDate("2022-03-01"), HRDateTimeUtils.parseDate("2022-04-01"))));
        // In a window after the closing, only the still-valid 1002 and 1004 remain.
        assertEquals(new TreeSet<>(Arrays.asList(1002L, 1004L)), new TreeSet<>(HRBaseOrgServiceHelper.getAuthorizedOrgTeams(
            Collections.singletonList(1010L), values, HRDateTimeUtils.parseDate("2025-03-01"), HRDateTimeUtils.parseDate("2025-04-01"))));
    }

    @Test
    void crossClassConfigIsCachedPerListOfClasses() {
        // Loads two cross-class rows, one for class 1010 and one for class 2000.
        HostMain.loadData("{\"hrcs_crossot\": [{\"id\": 1, \"otclass\": {\"id\": 1010}, \"crossotclass\": {\"id\": 3000}},"
            + " {\"id\": 2, \"otclass\": {\"id\": 2000}, \"crossotclass\": {\"id\": 1386267129346523136}}]}");
        // Each lookup runs twice, so the second call, which can be served from the cache, must
        // give the same per-list result as the first.
        for (int call = 0; call < 2; call++) {
            assertEquals("[{1010=3000}]", HRBaseOrgServiceHelper.getCroConfig4Cache(Collections.singletonList(1010L)).toString());
            assertEquals("[{2000=1386267129346523136}]", HRBaseOrgServiceHelper.getCroConfig4Cache(
                Collections.singletonList(2000L)).toString());
        }
    }
}
