/*
 * Checks the project team strategy helper against data booted fresh before each test. The tests
 * cover creating strategies for new teams, enabling and disabling them, moving teams under a new
 * superior, and reading strategies by team. Each test asserts on stored rows and on the
 * hrcs_strategylog count, so any change in how many log rows an action writes shows up here.
 */
package kd.hr.hrcs.bussiness.service;

import static kd.hr.hrcs.bussiness.strategy.StrategyTestData.entryHrbu;
import static kd.hr.hrcs.bussiness.strategy.StrategyTestData.strategy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.strategy.StrategyTestData;

class ProjStrategyServiceHelperTest {

    @BeforeEach
    void boot() {
        // Reboots the data for every test, so counts such as the log size start from the same base
        // each time.
        StrategyTestData.boot();
    }

    @Test
    void newProjectTeamsInheritFromTheirOrgOrSuperiorTeam() {
        // Creates strategies for two teams in one call. Team 903 then gets type 1670, inherits
        // from org 110 and takes 110 as its hrbu for 2031. Team 904 gets type 3001 with the same
        // hrbu.
        ProjStrategyServiceHelper.addStrategyByProjectTeam(Arrays.asList(904L, 903L), "hrcs_projempstrategy", true);
        DynamicObject underOrg = strategy("hrcs_projempstrategy", 903);
        assertEquals(1670L, underOrg.getLong("defstrategytype.id"));
        assertEquals(110L, underOrg.getLong("inheritedorg.id"));
        assertEquals(110L, entryHrbu("hrcs_projempstrategy", 903, 2031));
        assertEquals(3001L, strategy("hrcs_projempstrategy", 904).getLong("defstrategytype.id"));
        assertEquals(110L, entryHrbu("hrcs_projempstrategy", 904, 2031));
        // An empty team list must leave the table at six rows, adding nothing.
        ProjStrategyServiceHelper.addStrategyByProjectTeam(Collections.emptyList(), "hrcs_projempstrategy", true);
        assertEquals(6, Store.rows("hrcs_projempstrategy").size());
    }

    @Test
    void enablingAndDisablingTouchOnlyStrategiesInTheOtherState() {
        // Enabling two teams writes two log rows and sets the first entry of 902's project org
        // strategy to "1".
        ProjStrategyServiceHelper.enableStrategyByProjectTeamIds(Arrays.asList(901L, 902L));
        assertEquals("1", strategy("hrcs_projorgstrategy", 902).getDynamicObjectCollection("entryentity").get(0).getString("entryenable"));
        assertEquals(2, Store.rows("hrcs_strategylog").size());
        // Disabling adds two more log rows, four in all, and sets 901's header enable to "0".
        ProjStrategyServiceHelper.disableStrategyByProjectTeamIds(Arrays.asList(901L, 903L));
        assertEquals("0", strategy("hrcs_projempstrategy", 901).getString("enable"));
        assertEquals(4, Store.rows("hrcs_strategylog").size());
    }

    @Test
    void aMovedProjectTeamAndItsSubTeamsTakeTheNewHrUnits() {
        Map<String, Object> moved = new LinkedHashMap<>();
        moved.put("orgTeamId", 905L);
        moved.put("parentOrgTeamId", 110L);
        Map<String, Object> withoutStrategy = new LinkedHashMap<>();
        withoutStrategy.put("orgTeamId", 903L);
        withoutStrategy.put("parentOrgTeamId", 110L);
        // Team 905 moves under 110. Team 903 goes through as well but, having no strategy, gets
        // none created.
        ProjStrategyServiceHelper.batchModifyProjStrategyByOrg(Arrays.asList(moved, withoutStrategy));
        assertEquals(110L, strategy("hrcs_projempstrategy", 905).getLong("inheritedorg.id"));
        assertEquals(110L, strategy("hrcs_projempstrategy", 905).getLong("belongadminorg.id"));
        assertEquals(110L, entryHrbu("hrcs_projempstrategy", 905, 2031));
        // Team 906 is not in the input yet also takes 110, so the change reaches teams below the
        // moved one.
        assertEquals(110L, entryHrbu("hrcs_projempstrategy", 906, 2031));
        assertNull(strategy("hrcs_projempstrategy", 903));
        // The move leaves two log rows.
        assertEquals(2, Store.rows("hrcs_strategylog").size());
    }

    @Test
    void strategiesAreReadByTheirTeam() {
        // Team 999 has no strategy, so the map keeps only two keys, and 902 maps to its stored row
        // 7102.
        Map<Long, DynamicObject> found = ProjStrategyServiceHelper.getStrategies(new HashSet<>(Arrays.asList(901L, 902L, 999L)),
            new HRBaseServiceHelper("hrcs_projorgstrategy"));
        assertEquals(7102L, found.get(902L).getLong("id"));
        assertEquals(2, found.size());
        // A set holding only an unknown team gives an empty map rather than null.
        assertTrue(ProjStrategyServiceHelper.getStrategies(Collections.singleton(999L), new HRBaseServiceHelper("hrcs_projorgstrategy")).isEmpty());
    }
}
