/*
 * Tests HRFieldPermServiceHelper's field control rules for one user on one entity: combined over
 * all the user's relations, split per business unit, and for a single org. Fields banned for
 * reading or writing come back as sets of field names. The last test loads an extra hrcs_userrole
 * row that gives relation 103 unit 110 with its sub-units.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostMain;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.hr.hrcs.bussiness.HostTestSupport;

class HRFieldPermServiceHelperTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/check/world.json", "perm/check/world.sql");
    }

    /**
     * String overload of set; the Long overload below is used for org ids.
     */
    private static Set<String> set(String... fields) {
        return new HashSet<>(Arrays.asList(fields));
    }

    @Test
    void fieldsBannedByEveryRelationOfTheUser() {
        // The combined rule keeps only fields that every relation bans, which here is laborreltype
        // alone.
        FieldControlRule rule = HRFieldPermServiceHelper.getFieldRulesWithoutMainOrg(11L, "HRPI", "hrpi_empposorgrel");
        // relation 101 (R1) and relation 102 (own bans added to R2's) both ban laborreltype
        assertEquals(set("laborreltype"), rule.getCanNotReadFields());
        assertEquals(set("laborreltype"), rule.getCanNotWriteFields());
        // For user 12, name is banned for writing as well.
        rule = HRFieldPermServiceHelper.getFieldRulesWithoutMainOrg(12L, "HRPI", "hrpi_empposorgrel");
        assertEquals(set("laborreltype", "name"), rule.getCanNotWriteFields());
    }

    @Test
    void fieldRulesPerBusinessUnit() {
        Map<Long, FieldControlRule> rules = new TreeMap<>();
        // Collects each DTO's rule by main org id; if one org id came twice, the later DTO would
        // replace the earlier.
        for (FieldControlRuleDto dto : HRFieldPermServiceHelper.getFieldControlRules(11L, "HRPI", "hrpi_empposorgrel")
            .getFieldControlRuleDtos()) {
            rules.put(dto.getMainOrgId(), dto.getFieldControlRule());
        }
        // unit 100 holds relation 101 with its sub-units, so 100 and 110 count only 101; 200 only 102
        assertEquals(set(100L, 110L, 200L), rules.keySet());
        assertEquals(set("laborreltype", "name"), rules.get(110L).getCanNotWriteFields());
        assertEquals(set("isprimary", "laborreltype", "number"), rules.get(200L).getCanNotWriteFields());
        assertEquals(set("isprimary", "laborreltype"), rules.get(200L).getCanNotReadFields());
    }

    @Test
    void fieldRuleOfOneOrg() {
        FieldControlRule rule = HRFieldPermServiceHelper.getFieldControlRule("HRPI", "hrpi_empposorgrel", 11L, 110L);
        assertEquals(set("laborreltype"), rule.getCanNotReadFields());
        assertEquals(set("laborreltype", "name"), rule.getCanNotWriteFields());
        // no relation of the user reaches org 999
        assertTrue(HRFieldPermServiceHelper.getFieldControlRule("HRPI", "hrpi_empposorgrel", 11L, 999L).getCanNotWriteFields()
            .isEmpty());
        // User 13 has no valid relation, so the result is an empty set rather than null.
        assertEquals(Collections.emptySet(), HRFieldPermServiceHelper.getFieldRulesWithoutMainOrg(13L, "HRPI", "hrpi_empposorgrel")
            .getCanNotReadFields());
    }

    @Test
    void subOrgsOfARelationAreOnlyThoseUnderItsOrg() {
        // relation 103 of user 12 (R1) on unit 110 with its sub-units: unit 200 is no sub-unit of 110
        HostMain.loadData("{\"hrcs_userrole\": [{\"id\": 1104, \"userrolerealt\": {\"id\": 103}, \"org\": {\"id\": 110},"
            + " \"includesuborg\": \"1\", \"bucafunc\": 11}]}");
        assertEquals(set("laborreltype", "name"), HRFieldPermServiceHelper.getFieldControlRule("HRPI", "hrpi_empposorgrel", 12L, 110L)
            .getCanNotWriteFields());
        // Unit 200 is not under 110, so relation 103 does not reach it and nothing is banned.
        assertTrue(HRFieldPermServiceHelper.getFieldControlRule("HRPI", "hrpi_empposorgrel", 12L, 200L).getCanNotWriteFields().isEmpty());
    }

    private static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }
}
