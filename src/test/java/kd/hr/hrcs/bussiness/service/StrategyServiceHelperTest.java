/*
 * Exercises the organisation strategy helper on freshly booted data. The tests cover enabling
 * strategies for new and existing orgs, enable-twice and disable, moving an org under a new
 * superior, copying strategies when an org passes to another company, and reading the managing HR
 * unit. Assertions read stored headers and entries through StrategyTestData, pin hrcs_strategylog
 * counts and check each HRMServiceResult's success flag or exact message. A change to message
 * wording or to log volume therefore breaks these tests.
 */
package kd.hr.hrcs.bussiness.service;

import static kd.hr.hrcs.bussiness.strategy.StrategyTestData.entryHrbu;
import static kd.hr.hrcs.bussiness.strategy.StrategyTestData.strategy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hrcs.bussiness.strategy.StrategyTestData;

class StrategyServiceHelperTest {

    @BeforeEach
    void boot() {
        // Fresh data for each test keeps every log count independent of the other tests.
        StrategyTestData.boot();
    }

    /**
     * Builds an admin org object holding only its id, with a parent object holding only the
     * parent's id. That is all the helper calls below are given about an org.
     */
    private static DynamicObject org(long id, long parentId) {
        DynamicObject org = new DynamicObject(EntityMetadataCache.getDataEntityType("haos_adminorghr"));
        org.set("id", id);
        DynamicObject parent = new DynamicObject(EntityMetadataCache.getDataEntityType("haos_adminorghr"));
        parent.set("id", parentId);
        org.set("parent", parent);
        return org;
    }

    @Test
    void enablingGivesNewOrgsTheirSuperiorsStrategiesAndReenablesTheOthers() {
        // Sends org 111 under 110 and org 120 under 100 in one call. The asserts then show 111
        // receiving entries from its superiors and 120 ending with an enabled header.
        HRMServiceResult result = StrategyServiceHelper.enableOrgStrategyByOrg(Arrays.asList(org(111, 110), org(120, 100)));
        assertTrue(result.isSuccess());
        // 111 is no HR business unit: group 301 comes from 110, group 302 from 110's source 100
        assertEquals(110L, entryHrbu("hrcs_orgstrategy", 111, 2021));
        assertEquals(100L, entryHrbu("hrcs_orgstrategy", 111, 2022));
        assertEquals(110L, entryHrbu("hrcs_empstrategy", 111, 2011));
        assertEquals(110L, strategy("hrcs_orgstrategy", 111).getLong("inheritedorg.id"));
        assertEquals("1", strategy("hrcs_orgstrategy", 120).getString("enable"));
        // The single call produces two log rows.
        assertEquals(2, Store.rows("hrcs_strategylog").size());
    }

    @Test
    void aNewOrgThatIsTheHrUnitOfABusinessTypeManagesItItself() {
        // Saves an enabled haos_hrbu row linking org 111 to business type 301 before the strategy
        // is built.
        DynamicObject hrUnit = new DynamicObject(EntityMetadataCache.getDataEntityType("haos_hrbu"));
        hrUnit.set("org", 111L);
        hrUnit.set("bussinesstype", 301L);
        hrUnit.set("enable", "1");
        Store.save(hrUnit);
        StrategyServiceHelper.addStrategyByNewOrg(Collections.singletonList(org(111, 110)));
        DynamicObject created = strategy("hrcs_orgstrategy", 111);
        // The 2021 entry now points at 111 itself, while the 2022 entry still comes from 100.
        assertEquals(111L, entryHrbu("hrcs_orgstrategy", 111, 2021));
        assertEquals(100L, entryHrbu("hrcs_orgstrategy", 111, 2022));
        // with entries of both kinds the header keeps no inherited organisation of its own
        assertNull(created.get("inheritedorg"));
        // The header's hrbu is still 100.
        assertEquals(100L, created.getLong("hrbu.id"));
    }

    @Test
    void emptyInputsAreReportedWithoutChanges() {
        // An empty org list gives a failed result instead of throwing.
        assertFalse(StrategyServiceHelper.enableOrgStrategyByOrg(Collections.emptyList()).isSuccess());
        // Orgs 111 and 112 yield the message naming the empty list. The test compares the exact
        // text, so rewording it breaks the test.
        assertEquals("enableOrgStrategyByOrgTwice() hasSetOrgStrategyList is empty.",
            StrategyServiceHelper.enableOrgStrategyByOrgTwice(Arrays.asList(111L, 112L)).getMessage());
        assertEquals("disableStrategyByOrg() empStrategyByOrgList is empty.",
            StrategyServiceHelper.disableStrategyByOrg(Collections.singletonList(111L)).getMessage());
        assertFalse(StrategyServiceHelper.synStrategyAfterOrgChangedPassCompany(Collections.emptyList()).isSuccess());
        // None of the empty cases writes a log row.
        assertTrue(Store.rows("hrcs_strategylog").isEmpty());
    }

    @Test
    void enableTwiceAndDisableSwitchHeadersAndEntries() {
        // After enable-twice on 120 and 111, the second entry of 120's employee strategy is
        // enabled.
        StrategyServiceHelper.enableOrgStrategyByOrgTwice(Arrays.asList(120L, 111L));
        assertEquals("1", strategy("hrcs_empstrategy", 120).getDynamicObjectCollection("entryentity").get(1).getString("entryenable"));
        // Disabling 110 and 121 turns off both the header and the first entry of 121's org
        // strategy.
        StrategyServiceHelper.disableStrategyByOrg(Arrays.asList(110L, 121L));
        DynamicObject disabled = strategy("hrcs_orgstrategy", 121);
        assertEquals("0", disabled.getString("enable"));
        assertEquals("0", disabled.getDynamicObjectCollection("entryentity").get(0).getString("entryenable"));
        // After the disable, looking up 110's org strategy gives null.
        assertNull(StrategyServiceHelper.getOrgStrategyByOrg(110L));
    }

    @Test
    void movingAnOrgUnderANewSuperiorCarriesTheNewHrUnitsDown() {
        // Moves 121 under 110. Its header and its 2021 entry take 110, while its 2022 entry keeps
        // 100.
        assertTrue(StrategyServiceHelper.handleJuniorAdminOrgStragyByParentOrgId(121L, 110L).isSuccess());
        assertEquals(110L, strategy("hrcs_orgstrategy", 121).getLong("inheritedorg.id"));
        assertEquals(110L, entryHrbu("hrcs_orgstrategy", 121, 2021));
        assertEquals(100L, entryHrbu("hrcs_orgstrategy", 121, 2022));
        // the subordinate inheriting from 121 and the project teams below it follow
        assertEquals(110L, entryHrbu("hrcs_orgstrategy", 122, 2021));
        assertEquals(110L, entryHrbu("hrcs_projorgstrategy", 902, 2041));
        assertEquals(110L, entryHrbu("hrcs_empstrategy", 121, 2011));
        // The move also writes message center rows.
        assertFalse(Store.rows("hrcs_msgcenter").isEmpty());
    }

    @Test
    void aSuperiorWithoutStrategyChangesNothing() {
        // With 111 as the new superior, the call still succeeds, but 121's 2021 entry keeps 120
        // and no log row is written.
        assertTrue(StrategyServiceHelper.handleJuniorAdminOrgStragyByParentOrgId(121L, 111L).isSuccess());
        assertEquals(120L, entryHrbu("hrcs_orgstrategy", 121, 2021));
        assertTrue(Store.rows("hrcs_strategylog").isEmpty());
    }

    @Test
    void passingToAnotherCompanyCopiesTheStrategiesAndDisablesTheOldOnes() {
        // The new version of org 121 gets id 1210, parent and company 110, and an effective date.
        // The map keys it by the old org id.
        DynamicObject newVersion = new DynamicObject(EntityMetadataCache.getDataEntityType("haos_adminorghr"));
        newVersion.set("adminorg", 1210L);
        newVersion.set("parent", 110L);
        newVersion.set("company", 110L);
        newVersion.set("effectdate", "2024-07-01");
        Map<Long, DynamicObject> change = new HashMap<>();
        change.put(121L, newVersion);
        assertTrue(StrategyServiceHelper.synStrategyAfterOrgChangedPassCompany(Collections.singletonList(change)).isSuccess());
        // The old strategy is disabled, not deleted. A copy appears under 1210 that inherits from
        // 110 and has two entries, the first sourced from 110.
        assertEquals("0", strategy("hrcs_orgstrategy", 121).getString("enable"));
        DynamicObject copy = strategy("hrcs_orgstrategy", 1210);
        assertEquals(110L, copy.getLong("inheritedorg.id"));
        assertEquals(110L, copy.getDynamicObjectCollection("entryentity").get(0).getLong("entrysourceorg.id"));
        assertEquals(2, copy.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void theManagingHrUnitIsReadFromTheEnabledEntryOfTheBusinessType() {
        // For org 121 and 2021, the enabled entry answers, so the type is "sourceentry" and the
        // hrbu is the org object with id 120.
        Map<String, Object> org = StrategyServiceHelper.getHRBUFromManageOrgStrategy(121L, 2021L);
        assertEquals("sourceentry", org.get("type"));
        assertEquals(120L, ((DynamicObject) org.get("hrbu")).getLong("id"));
        // The employee lookup returns hrbu 110 for org 110 with these arguments.
        assertEquals(110L, ((DynamicObject) StrategyServiceHelper.getHrbuFromManageEmpStrategy(110L, 7L, 2011L, 0L).get("hrbu")).getLong("id"));
        // When no entry matches, the result is an empty map, not null.
        assertTrue(StrategyServiceHelper.getHRBUFromManageOrgStrategy(122L, 2022L).isEmpty());
    }

    @Test
    void aStrategyTypeAnswersThroughTheClassItNames() {
        // Strategy type row 1010 names a class in its classname field, and the helper answers
        // through that class.
        DynamicObject type = Store.findById("hrcs_strategy", 1010L);
        List<Long> orgs = Arrays.asList(110L, 121L);
        Map<Long, Map<String, Object>> result = StrategyServiceHelper.getHrbuByStrategyType(type, orgs, "emp", true);
        // The hrbu value here is a plain Long equal to 120, not an org object.
        assertEquals(120L, result.get(121L).get("hrbu"));
        // An unknown class name makes the helper return null.
        type.set("classname", "host.NoSuchClass");
        assertNull(StrategyServiceHelper.getHrbuByStrategyType(type, orgs, "emp", true));
        // A blank class name gives an empty map instead, so callers must tell null apart from
        // empty.
        type.set("classname", "");
        assertTrue(StrategyServiceHelper.getHrbuByStrategyType(type, orgs, "emp", true).isEmpty());
    }
}
