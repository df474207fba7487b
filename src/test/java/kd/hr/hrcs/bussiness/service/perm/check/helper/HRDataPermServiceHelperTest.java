package kd.hr.hrcs.bussiness.service.perm.check.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.HostTestSupport;

/**
 * Data rule filters are returned per user-role relation and keyed by relation id.
 */
class HRDataPermServiceHelperTest {

    static final String VIEW = "47150e89000000ac";

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/check/world.json", "perm/check/world.sql");
    }

    @Test
    void dataRulesOfEachRelationPickTheRows() {
        // Reuses the role set of user 11 from HRBaseOrgServiceHelperTest, so both tests see the
        // same relations.
        Map<Long, QFilter> filters = HRDataPermServiceHelper.assembleUserEntryDataRuleQFilter(11L, "HRPI", "hrpi_empposorgrel", VIEW,
            HRBaseOrgServiceHelperTest.rolesOfUser11());
        // R1's rule; the user's own rule of relation 102 and, as R2 intersects, R2's rule as well
        assertEquals("isprimary = '1'", filters.get(101L).toString());
        // The user's own rule and R2's rule are joined with "and" because relation 102 is
        // intersected.
        assertEquals("number like 'E%' and (laborreltype.number in [FT, PT])", filters.get(102L).toString());
        // Of the given keys, only 1, 2 and 5 pass; 3, 4 and 9 do not.
        assertEquals(Arrays.asList("1", "2", "5"), HRDataPermServiceHelper.queryUserDataRulePKValues(
            Arrays.asList(1L, 2L, 3L, 4L, 5L, 9L), "hrpi_empposorgrel", filters.get(102L)));
        // the filter of all the user's relations: any one of them
        QFilter userFilter = HRBizPermServiceHelper.assembleUserEntryDataRuleQFilter(11L, "HRPI", "hrpi_empposorgrel", VIEW);
        // Key 4 comes in only through relation 101's filter, which shows the relations are
        // combined with "or".
        assertEquals(Arrays.asList("1", "2", "4", "5"), HRDataPermServiceHelper.queryUserDataRulePKValues(
            Arrays.asList(1L, 2L, 3L, 4L, 5L), "hrpi_empposorgrel", userFilter));
    }

    @Test
    void baseDataRulesOfAPropertySkipDisabledRules() {
        Map<Long, QFilter> filters = HRDataPermServiceHelper.assembleUserBaseDataDataRuleQFilter(11L, "HRPI", "hrpi_empposorgrel",
            "haos_adminorghr", "adminorg", VIEW);
        assertEquals("enable = '1'", filters.get(101L).toString());
        // R2's rule on the property is disabled and the user has none of their own
        assertNull(filters.get(102L));
    }
}
