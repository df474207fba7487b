/*
 * Tests StrategyApiServiceHelper's two lookups and its batch change of strategies. One lookup
 * finds the HR unit for each org and business type; the other finds which business types already
 * have a strategy naming each HR unit. The batch change takes org change rows built by change().
 * Results are read back through StrategyTestData and the hrcs_strategylog rows, on data reloaded
 * before each test.
 */
package kd.hr.hrcs.bussiness.strategy;

import static kd.hr.hrcs.bussiness.strategy.StrategyTestData.entryHrbu;
import static kd.hr.hrcs.bussiness.strategy.StrategyTestData.strategy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.mservice.HRMServiceResult;

class StrategyApiServiceHelperTest {

    @BeforeEach
    void boot() {
        StrategyTestData.boot();
    }

    /**
     * Builds one change row from alternating key and value arguments, kept in their order. An odd
     * count throws ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
     * ClassCastException.
     */
    private static Map<String, Object> change(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * A HashSet, so duplicate ids collapse and the order doesn't matter when a result set is
     * compared with assertEquals.
     */
    private static Set<Long> types(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    void hrUnitsAreFoundPerOrgAndBusinessTypeGroup() {
        Map<Long, Set<Long>> asked = new LinkedHashMap<>();
        asked.put(121L, types(301L, 302L));
        asked.put(110L, types(302L));
        List<Map<String, Long>> result = StrategyApiServiceHelper.getHrBuByBusinessType(asked, 1020L);
        // Three org and type pairs were asked in all (121 with 301 and 302, 110 with 302), and
        // three maps come back, each carrying adminOrgId and hrBuId.
        assertEquals(3, result.size());
        // m.get gives a Long, which == unboxes against the long literal, so values compare by
        // value; a map without the key would throw NullPointerException here.
        assertTrue(result.stream().anyMatch(m -> m.get("adminOrgId") == 110L && m.get("hrBuId") == 100L));
        // An empty request gives an empty list, whereas judgeStrategyExist4HrBu below gives null
        // for one.
        assertTrue(StrategyApiServiceHelper.getHrBuByBusinessType(Collections.emptyMap(), 1020L).isEmpty());
    }

    @Test
    void aStrategyExistsForAnHrUnitWhereAnEnabledEntryOfTheTypeNamesIt() {
        Map<Long, Set<Long>> asked = new LinkedHashMap<>();
        asked.put(110L, types(301L, 302L));
        asked.put(120L, types(302L));
        asked.put(999L, types(301L));
        Map<Long, Set<Long>> result = StrategyApiServiceHelper.judgeStrategyExist4HrBu(asked);
        // 110 was asked for 301 and 302 but only 301 comes back, so a type with no enabled entry
        // naming the unit is dropped from its set.
        assertEquals(types(301L), result.get(110L));
        assertEquals(types(302L), result.get(120L));
        // A unit with no match at all gets no key, not an empty set.
        assertFalse(result.containsKey(999L));
        assertNull(StrategyApiServiceHelper.judgeStrategyExist4HrBu(Collections.emptyMap()));
    }

    @Test
    void aBatchOfOrgChangesUpdatesTheMovedOrgAndItsSubordinates() {
        // Two changes in one batch: org 121 moves under 110, and org 112 changes type from 1030 to
        // 1020.
        HRMServiceResult result = StrategyApiServiceHelper.batchModifyStrategyByOrg(Arrays.asList(
            change("orgTeamId", 121L, "parentChange", true, "parentOrgTeamId", 110L),
            change("orgTeamId", 112L, "orgTypeChange", true, "orgTypeId", 1020L, "oldOrgTypeId", 1030L)));
        assertTrue(result.isSuccess());
        assertEquals(110L, strategy("hrcs_orgstrategy", 121).getLong("inheritedorg.id"));
        // The moved org itself is marked with change type "0", while its subordinate 122 below is
        // marked "1".
        assertEquals("0", strategy("hrcs_orgstrategy", 121).getString("changetype"));
        assertEquals(110L, entryHrbu("hrcs_orgstrategy", 121, 2021));
        // The move also updates 121's employee strategy, not just its org strategy.
        assertEquals(100L, entryHrbu("hrcs_empstrategy", 121, 2012));
        assertEquals("1", strategy("hrcs_orgstrategy", 122).getString("changetype"));
        assertEquals(110L, entryHrbu("hrcs_orgstrategy", 122, 2021));
        assertEquals(4, Store.rows("hrcs_strategylog").size());
    }

    @Test
    void anOrgWithoutACurrentStructureRowIsStillChanged() {
        // Removes every structure row of 121, so the change must be applied without one.
        Store.delete("haos_adminorgstruct", new QFilter("adminorg.id", "=", 121L));
        HRMServiceResult result = StrategyApiServiceHelper.batchModifyStrategyByOrg(Collections.singletonList(
            change("orgTeamId", 121L, "parentChange", true, "parentOrgTeamId", 110L)));
        assertTrue(result.isSuccess());
        assertEquals(110L, strategy("hrcs_orgstrategy", 121).getLong("inheritedorg.id"));
    }

    @Test
    void theFirstBadRowStopsTheBatchWithItsReason() {
        // Each rejected batch returns a failed result whose message names the check that failed.
        assertEquals("batchModifyStrategyByOrg() checkParam is fail. parentChange but parentOrgTeamId is null.",
            StrategyApiServiceHelper.batchModifyStrategyByOrg(Collections.singletonList(change("orgTeamId", 121L, "parentChange", true)))
                .getMessage());
        assertEquals("batchModifyStrategyByOrg() checkParam is fail. orgTypeChange but oldOrgTypeId is null.",
            StrategyApiServiceHelper.batchModifyStrategyByOrg(Collections.singletonList(
                change("orgTeamId", 121L, "orgTypeChange", true, "orgTypeId", 1020L))).getMessage());
        HRMServiceResult neither = StrategyApiServiceHelper.batchModifyStrategyByOrg(Arrays.asList(
            change("orgTeamId", 121L, "parentChange", true, "parentOrgTeamId", 110L), change("orgTeamId", 122L)));
        assertFalse(neither.isSuccess());
        assertEquals("batchModifyStrategyByOrg() checkParam is fail. not parentChange and not orgTypeChange.", neither.getMessage());
        // The valid first row was not applied either: 121 keeps unit 120 for 2021, where a
        // successful move gives 110, so every row is checked before anything is written.
        assertEquals(120L, entryHrbu("hrcs_orgstrategy", 121, 2021));
    }
}
