/*
 * Tests EntityOrgFieldBuQueryService, which maps the org property paths of an entity to integer
 * business function values. Paths can run through entries, base data, or the joined entities of a
 * query entity. Results are printed through a TreeMap so the key order is stable.
 */
package kd.hr.hrcs.bussiness.service.perm.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.property.OrgProp;
import kd.hr.hrcs.bussiness.HostTestSupport;

class EntityOrgFieldBuQueryServiceTest {

    @Test
    void orgFieldsOfTheEntityItsEntriesAndItsBaseDataGiveTheirFunctions() {
        HostTestSupport.boot();
        Map<String, Integer> buMap = new EntityOrgFieldBuQueryService().getPropBuMap("hrpi_empposorgrel");
        assertEquals("{org=10, position.adminorg=21, position.org=10, position.useorg=11, workorg=21}", new TreeMap<>(buMap).toString());
        // An unknown entity gives null, not an empty map.
        assertNull(new EntityOrgFieldBuQueryService().getPropBuMap("hrpi_nosuchentity"));
    }

    @Test
    void queryEntityAddsItsJoinedEntitiesUnderTheirNames() {
        HostTestSupport.boot();
        QueryEntityType query = new QueryEntityType("hrcs_empquery");
        query.addProperty(new OrgProp("hrorg", null));
        query.getJoinEntitys().add(new JoinEntity("hbpm_positionhr", "p"));
        Map<String, Integer> buMap = new EntityOrgFieldBuQueryService().parseProperty(query, false);
        // hrorg, built with a null second argument, maps to Integer.MAX_VALUE. The joined
        // properties are keyed by the entity number hbpm_positionhr, not by the alias "p".
        assertEquals("{hbpm_positionhr.adminorg=21, hbpm_positionhr.org=10, hrorg=2147483647, useorg=11}", new TreeMap<>(buMap).toString());
    }
}
