/*
 * Tests HisEDTaskService, which looks for records that are linked to history versions not in
 * effect, and HisEntityDependentService, which builds dependency chains. Both run over metadata
 * and rows booted from the dependents resource before each test. The tests change the template of
 * an entity's metadata or the type of an item, then check which entities are reported and with
 * which record ids and messages.
 */
package kd.hr.hrcs.bussiness.service.hismodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.hr.hbp.business.domain.model.newhismodel.task.bo.HisEntitySyncStatusValidateResultBo;
import kd.hr.hbp.business.domain.model.newhismodel.task.bo.HisEntityValidateErrorMsgBo;
import kd.hr.hrcs.bussiness.HostTestSupport;
import kd.hr.hrcs.common.model.hismodel.HisEntityDependentVO;

class HisEDTaskServiceTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot("hismodel/dependents.json");
    }

    /**
     * Fails unless the entity has exactly one error and returns that error. A missing entity in
     * the results throws a NullPointerException.
     */
    private static HisEntityValidateErrorMsgBo onlyError(Map<String, HisEntitySyncStatusValidateResultBo> results, String entity) {
        List<HisEntityValidateErrorMsgBo> errors = results.get(entity).getHisEntityValidateErrorMsgBoList();
        assertEquals(1, errors.size());
        return errors.get(0);
    }

    @Test
    void recordsLinkedToVersionsNotInEffectAreReportedAndLogged() {
        Map<String, HisEntitySyncStatusValidateResultBo> results = HisEDTaskService.execute();
        assertEquals(2, results.size());
        HisEntityValidateErrorMsgBo assignment = onlyError(results, "hrpi_empposorgrel");
        assertEquals(Long.valueOf(710), assignment.getBoId());
        assertEquals("所关联602的V002版本未生效。", assignment.getErrorMsg());
        HisEntityValidateErrorMsgBo position = onlyError(results, "hbjm_position");
        assertEquals(Long.valueOf(610), position.getBoId());
        assertEquals("所关联811未生效。", position.getErrorMsg());
        assertEquals(2, Store.rows("host_hissyncerrorlog").size());
    }

    @Test
    void joinsOnCommonTemplateEntitiesAreNotChecked() {
        Store.rows("host_entitymeta").stream().filter(meta -> "hbjm_job".equals(meta.getString("number")))
            .forEach(meta -> meta.set("template", "hbp_commontpl"));
        Map<String, HisEntitySyncStatusValidateResultBo> results = HisEDTaskService.execute();
        assertNull(results.get("hbjm_position"));
        assertEquals(1, results.size());
    }

    @Test
    void everyEdgeOfAnEntityIsCheckedAndAllItsErrorsAreKept() {
        Store.rows("host_entitymeta").forEach(meta -> {
            if ("bos_adminorg".equals(meta.getString("number"))) {
                meta.set("template", "hbp_histimeseqtpl");
            }
            meta.getDynamicObjectCollection("items").stream().filter(item -> "adminorg".equals(item.getString("key")))
                .forEach(item -> item.set("type", "hisbasedata"));
        });
        List<HisEntityValidateErrorMsgBo> errors = HisEDTaskService.execute().get("hrpi_empposorgrel").getHisEntityValidateErrorMsgBoList();
        assertEquals(3, errors.size());
        assertEquals(2, errors.stream().filter(error -> "所关联50未生效。".equals(error.getErrorMsg())).count());
    }

    @Test
    void dependencyRowsAreChainsInIndexOrder() {
        List<HisEntityDependentVO> rows = new HisEntityDependentService().loadData(1L);
        assertEquals(2, rows.size());
        assertEquals("1", rows.get(0).getRow());
        assertEquals("hbjm_job", rows.get(0).getEdEntityList().get(2).getEntityNum());
        assertEquals("hbjm_position", rows.get(0).getEdEntityList().get(2).getEdEntityRel().getLeftEntityNum());
        assertNull(rows.get(0).getEdEntityList().get(1).getEdEntityRel());
        assertTrue(new HisEntityDependentService().loadData(0L).isEmpty());
        assertTrue(new HisEntityDependentService().loadData(null).isEmpty());
    }
}
