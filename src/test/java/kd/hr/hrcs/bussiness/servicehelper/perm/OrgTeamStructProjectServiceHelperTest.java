/*
 * Checks how OrgTeamStructProjectServiceHelper attaches structure-project data to role rules, and
 * how it looks up project dependencies and root orgs, using the data that HostTestSupport.boot
 * loads from perm/tree/orgteam.json. The first test runs setStructProjectConfig over one role's
 * rule list twice. The first run uses an empty parameter map. The second passes a list of project
 * ids under "hr_dataperm_structprojectid". After each run the test reads the maps stored on each
 * RoleRuleInfo. The second test calls the three query methods directly. Each test boots its data
 * first.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.bussiness.HostTestSupport;
import kd.hr.hrcs.common.model.RoleRuleInfo;

class OrgTeamStructProjectServiceHelperTest {

    /**
     * Builds a rule on role R1 and entity hrpi_empposorgrel, with propKey used for both of the
     * string arguments after 501L. Rules in a test therefore differ only by propKey and dimension
     * type.
     */
    private static RoleRuleInfo rule(String propKey, String type) {
        RoleRuleInfo rule = new RoleRuleInfo("R1", "hrpi_empposorgrel", 501L, propKey, propKey, true);
        rule.setDimensionType(type);
        return rule;
    }

    @Test
    void orgTeamRulesGetTheirStructProjectsWithDependencyAndRoot() {
        HostTestSupport.boot("perm/tree/orgteam.json");
        RoleRuleInfo admin = rule("adminorg", "orgteam");
        RoleRuleInfo project = rule("projteam", "orgteam");
        RoleRuleInfo unconfigured = rule("position", "orgteam");
        RoleRuleInfo bizOrg = rule("org", "bizorg");
        Map<String, List<RoleRuleInfo>> rules = Collections.singletonMap("R1", Arrays.asList(admin, project, unconfigured, bizOrg));
        OrgTeamStructProjectServiceHelper.setStructProjectConfig(rules, new HashMap<>());
        // In admin's project map, 1001 is paired with 0 and 1002 with 1001, matching what
        // queryDependStructProject returns in the second test.
        assertEquals(map(1001L, 0L, 1002L, 1001L), admin.getStructProjectMap());
        // 1002 relies on 1001, so its root is 1001's root; 1009 is no struct project
        assertEquals(map(1001L, 100L, 1002L, 100L), admin.getStructRootMap());
        assertEquals(map(1002L, 100L, 1009L, 0L), project.getStructRootMap());
        // A rule of type orgteam whose property has no projects is left with a null map, not an
        // empty one. So is a rule of another dimension type.
        assertNull(unconfigured.getStructProjectMap());
        assertNull(bizOrg.getStructProjectMap());

        Map<String, Object> param = new HashMap<>();
        param.put("hr_dataperm_structprojectid", Collections.singletonList(1002L));
        // Passing id 1002 in the parameter narrows admin's project map to that single entry,
        // replacing the earlier result on the same rule object.
        OrgTeamStructProjectServiceHelper.setStructProjectConfig(rules, param);
        assertEquals(map(1002L, 1001L), admin.getStructProjectMap());
    }

    @Test
    void dependenciesAndRootsOfStructProjects() {
        HostTestSupport.boot("perm/tree/orgteam.json");
        assertEquals(map(1001L, 0L, 1002L, 1001L, 1009L, 0L),
            new LinkedHashMap<>(OrgTeamStructProjectServiceHelper.queryDependStructProject(Arrays.asList(1001L, 1002L, 1009L))));
        assertEquals(map(1001L, 100L, 1002L, 130L), OrgTeamStructProjectServiceHelper.queryStructRootOrg(Arrays.asList(1001L, 1002L, 1009L)));
        // The projteam property of hrpi_empposorgrel yields 1002 and 1009 in that order, compared
        // as a List.
        assertEquals(Arrays.asList(1002L, 1009L), OrgTeamStructProjectServiceHelper.queryStructIdsFromHaos("hrpi_empposorgrel", "projteam"));
    }

    /**
     * Expects an even number of arguments, read as key, value pairs. Insertion order is kept,
     * although Map.equals ignores it.
     */
    private static Map<Long, Long> map(Long... keysAndValues) {
        Map<Long, Long> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
