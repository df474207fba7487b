/*
 * Checks how DataRangeServiceHelper reads data rules and dimension value groups from the fixture
 * world. It covers rules keyed by role id, user rules keyed by relation id, base data rules per
 * role, and dimension value groups per role and business function. Each test boots the host from
 * the same JSON and SQL fixtures, then calls the static helper methods directly and asserts on key
 * sets, sizes and contents.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hr.hrcs.bussiness.HostTestSupport;
import kd.hr.hrcs.common.model.DimValueGroup;

class DataRangeServiceHelperTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/check/world.json", "perm/check/world.sql");
    }

    @Test
    void dataRulesOfRolesAndRelations() {
        // R3 is asked for but is not among the expected keys, so only roles holding a rule for
        // this entity and permission item appear as keys.
        Map<String, List<String>> roleRules = DataRangeServiceHelper.queryRoleDataRule(new HashSet<>(Arrays.asList("R1", "R2", "R3")),
            "HRPI", "hrpi_empposorgrel", "47150e89000000ac");
        assertEquals(new HashSet<>(Arrays.asList("R1", "R2")), roleRules.keySet());
        assertTrue(roleRules.get("R1").get(0).contains("isprimary"));
        // The user rule map is keyed by relation id; of relations 101 and 102, only 102 carries a
        // rule of its own.
        assertEquals(Collections.singleton(102L), DataRangeServiceHelper.queryUserDataRule(new HashSet<>(Arrays.asList(101L, 102L)),
            "HRPI", "hrpi_empposorgrel", "47150e89000000ac").keySet());
        // base data rules: every role has its list, the disabled rule of R2 is left out
        Map<String, List<String>> bdRules = DataRangeServiceHelper.getRoleBDDataRuleJson(new HashSet<>(Arrays.asList("R1", "R2", "R3")),
            "hrpi_empposorgrel", "adminorg", "HRPI");
        // Calling get(...).size() on every role also proves each key is present, since a missing
        // key would throw; R2 and R3 come back with empty lists.
        assertEquals(Arrays.asList(1, 0, 0), Arrays.asList(bdRules.get("R1").size(), bdRules.get("R2").size(), bdRules.get("R3").size()));
    }

    @Test
    void valuesWithoutValueAreDroppedButTheirDimensionStays() {
        // Asks for role R1 under business function 11, limited to dimensions 2001 and 2003;
        // getDimValuesMap of the first group is keyed by dimension id.
        Map<String, List<DimValueGroup>> groups = DataRangeServiceHelper.getRoleDimValGroup(Collections.singleton("R1"), 11L,
            new HashSet<>(Arrays.asList(2001L, 2003L)));
        Map<Long, ?> values = groups.get("R1").get(0).getDimValuesMap();
        assertEquals(1, ((List<?>) values.get(2001L)).size());
        // Dimension 2003 keeps its key with an empty list instead of being removed.
        assertTrue(((List<?>) values.get(2003L)).isEmpty());
        // another business function has no values
        assertTrue(DataRangeServiceHelper.getRoleDimValGroup(Collections.singleton("R1"), 12L, Collections.singleton(2001L)).isEmpty());
    }
}
