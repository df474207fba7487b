/*
 * Tests RoleDimRelatService.getRoleDimPropRelat, which maps each role id to its dimension rules on
 * an entity for a user, using the perm/check/world.json fixtures. Rules print as
 * "propkey/dimensionType/authRange" and are sorted, so the comparison ignores order.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hr.hrcs.bussiness.HostTestSupport;
import kd.hr.hrcs.common.model.RoleRuleInfo;

class RoleDimRelatServiceTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/check/world.json");
    }

    private static List<String> rules(Map<String, List<RoleRuleInfo>> relat, String role) {
        return relat.get(role).stream().map(rule -> rule.getPropkey() + "/" + rule.getDimensionType() + "/" + rule.getAuthRange())
            .sorted().collect(Collectors.toList());
    }

    @Test
    void dimensionsOfTheRolesOnAnEntity() {
        // R3 is asked for but has no entry in the returned map.
        Map<String, List<RoleRuleInfo>> relat = RoleDimRelatService.getRoleDimPropRelat(new HashSet<>(Arrays.asList("R1", "R2", "R3")),
            "HRPI", "hrpi_empposorgrel", 11L, null);
        assertEquals(new HashSet<>(Arrays.asList("R1", "R2")), relat.keySet());
        // the authorisation range comes from the entity control of the dimension and property
        assertEquals(Arrays.asList("adminorg/orgteam/0", "laborreltype/basedata/1"), rules(relat, "R1"));
        assertEquals(Arrays.asList("adminorg/orgteam/0", "jobfamily/basedata/0", "org/hrbu/0"), rules(relat, "R2"));
    }

    @Test
    void onePropertyAndAnotherAppGiveFewerRules() {
        // Passing "org" as the last argument keeps only that property's rule.
        assertEquals(Collections.singletonList("org/hrbu/0"), rules(RoleDimRelatService.getRoleDimPropRelat(
            new HashSet<>(Arrays.asList("R1", "R2")), "HRPI", "hrpi_empposorgrel", 11L, "org"), "R2"));
        // Under app HRXX the result is an empty map.
        assertEquals(Collections.emptyMap(), RoleDimRelatService.getRoleDimPropRelat(new HashSet<>(Arrays.asList("R1", "R2")), "HRXX",
            "hrpi_empposorgrel", 11L, null));
        // The admin org dimension id comes back as a Long and is compared by value.
        assertEquals(Long.valueOf(1109486343509107712L), RoleDimRelatService.getAdminOrgDimId());
    }
}
