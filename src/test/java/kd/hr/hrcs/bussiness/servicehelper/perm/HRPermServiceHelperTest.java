/*
 * Saves, queries and deletes user data rules, user-role relations and role data rules through
 * HRPermServiceHelper, then checks the stored tables. Input rows come from JSON arrays in which
 * each element names its entity under $entity and is turned into a DynamicObject of that type.
 * Each test boots perm/role/userrole.json first. Returned ids are sorted before comparison, so the
 * helpers' return order does not matter.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Json;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.hr.hrcs.bussiness.HostTestSupport;

class HRPermServiceHelperTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/role/userrole.json");
    }

    /**
     * Each element picks its own entity type, so one array may mix entities.
     */
    private static DynamicObjectCollection objects(String resource) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Object item : JSON.parseArray(HostTestSupport.read(resource))) {
            JSONObject json = (JSONObject) item;
            rows.add(Json.toObject(EntityMetadataCache.getDataEntityType(json.getString("$entity")), json));
        }
        return rows;
    }

    private static List<Long> ids(DynamicObjectCollection rows) {
        return rows.stream().map(it -> it.getLong("id")).sorted().collect(Collectors.toList());
    }

    @Test
    void userDataRulesAreSavedFoundAndDeletedWithTheirEntries() {
        // Rules, their entries and their base-data rule entries are saved in a single call.
        HRPermServiceHelper.saveUserDataRules(objects("perm/role/user-datarules.json"), objects("perm/role/user-datarule-entries.json"),
            objects("perm/role/user-bdrule-entries.json"));
        // Querying users 351 and 352 finds all four saved rules.
        assertEquals(Arrays.asList(381L, 382L, 385L, 386L),
            ids(HRPermServiceHelper.queryMultiUserDataRule(new HashSet<>(Arrays.asList(351L, 352L)))));
        // Deleting rules 381 and 385 also removes their entries.
        HRPermServiceHelper.deleteUserDataRuleAndEntry(Arrays.asList(381L, 385L));
        assertEquals(Arrays.asList(382L, 386L), ids(HRPermServiceHelper.queryMultiUserDataRule(new HashSet<>(Arrays.asList(351L, 352L)))));
        // Two data-rule entries remain and no base-data rule entry does.
        assertEquals(2, Store.rows("hrcs_userdataruleentry").size());
        assertEquals(0, Store.rows("hrcs_userbdruleentry").size());
    }

    @Test
    void relationsAndRoleRulesAreSavedAndFieldRulesFoundByRelation() {
        // Four relations are saved as four hrcs_userrolerelat rows.
        HRPermServiceHelper.saveUserRoleRelate(objects("perm/role/user-relations.json"));
        assertEquals(4, Store.rows("hrcs_userrolerelat").size());
        DynamicObjectCollection rules = new DynamicObjectCollection();
        DynamicObject rule = new DynamicObject(EntityMetadataCache.getDataEntityType("hrcs_roledatarule"));
        // The role is given as a String. A rule whose entry collections are empty still saves as
        // one row.
        rule.set("role", "2001");
        rules.add(rule);
        HRPermServiceHelper.saveRoleDataRules(rules, new DynamicObjectCollection(), new DynamicObjectCollection());
        assertEquals(1, Store.rows("hrcs_roledatarule").size());
        // Only 351 has a field permission, 391, and 399 adds none.
        assertEquals(Collections.singletonList(391L), ids(HRPermServiceHelper.queryMultiUserFieldPerm(new HashSet<>(Arrays.asList(351L, 399L)))));
    }
}
