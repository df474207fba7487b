/*
 * Runs InitStrategyServiceHelper.startInitStrategy on FormPage objects and checks three things:
 * the message the page receives, the page cache left behind and the strategies stored per
 * organisation and business type. The org data comes from StrategyTestData.boot before each test.
 * Results are read back through StrategyTestData.strategy and entryHrbu, which give null or 0 when
 * nothing is stored. An expected 0 or null therefore means no row or no entry.
 */
package kd.hr.hrcs.bussiness.strategy;

import static kd.hr.hrcs.bussiness.strategy.StrategyTestData.entryHrbu;
import static kd.hr.hrcs.bussiness.strategy.StrategyTestData.strategy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormPage;
import kd.bos.exception.KDBizException;

class InitStrategyServiceHelperTest {

    @BeforeEach
    void boot() {
        // Every test starts again from strategy/orgs.json and orgs.sql, so strategies written by
        // one test don't reach the next.
        StrategyTestData.boot();
    }

    @Test
    void initialisingGivesEveryEnabledOrgAStrategyAndCompletesTheLackingOnes() {
        FormPage page = new FormPage("hrcs_orgstrategy", "init-org");
        InitStrategyServiceHelper.startInitStrategy(page, "hrcs_orgstrategy");
        assertEquals("success: 初始化完成！", page.messages.get(0));
        // An empty cache after completion shows that no busy marker outlives a finished run, so a
        // later run on this page is not refused.
        assertTrue(page.getPageCache().getAll().isEmpty());
        assertEquals(110L, entryHrbu("hrcs_orgstrategy", 111, 2021));
        assertEquals(100L, entryHrbu("hrcs_orgstrategy", 112, 2022));
        // 122 lacked the entry of 2022; it takes its superior 121's
        assertEquals(120L, entryHrbu("hrcs_orgstrategy", 122, 2022));
        // The count guards against duplicate entries: after completion, 122 must hold exactly two.
        assertEquals(2, strategy("hrcs_orgstrategy", 122).getDynamicObjectCollection("entryentity").size());
        // The same entry point serves another strategy entity; the entity name passed selects
        // which service initialises it.
        InitStrategyServiceHelper.startInitStrategy(new FormPage("hrcs_empstrategy", "init-emp"), "hrcs_empstrategy");
        assertEquals(100L, entryHrbu("hrcs_empstrategy", 111, 2012));
    }

    @Test
    void anInitialisationRunningOnThePageBlocksAnother() {
        FormPage page = new FormPage("hrcs_orgstrategy", "init-busy");
        // A cache value under this key marks an initialisation in progress on the page, even
        // though this run is for the organisation entity.
        page.getPageCache().put("InitEmpStrategyService", "doing");
        InitStrategyServiceHelper.startInitStrategy(page, "hrcs_orgstrategy");
        assertEquals("success: 已有员工或组织管理关系策略初始化中，请 10 分钟后重试或查看列表！", page.messages.get(0));
        // Being refused means nothing is written, so org 111 still has no strategy at all.
        assertNull(strategy("hrcs_orgstrategy", 111));
    }

    @Test
    void projectTeamsGetTheirStrategiesFromTheirSuperiors() {
        InitStrategyServiceHelper.startInitStrategy(new FormPage("hrcs_projorgstrategy", "init-proj"), "hrcs_projorgstrategy");
        // 903 is under the administrative organisation 110, 904 under 903
        assertEquals(110L, strategy("hrcs_projorgstrategy", 903).getLong("inheritedorg.id"));
        assertEquals(1680L, strategy("hrcs_projorgstrategy", 903).getLong("defstrategytype.id"));
        assertEquals(110L, entryHrbu("hrcs_projorgstrategy", 904, 2041));
        assertEquals(903L, strategy("hrcs_projorgstrategy", 904).getLong("inheritedorg.id"));
        // An entity without an initialisation service is refused with KDBizException, not answered
        // with null.
        assertThrows(KDBizException.class, () -> InitStrategyServiceHelper.getInitStrategyService("hrcs_lblstrategy"));
    }
}
