/*
 * Tests FuctionTypeHelper on function types booted from the functiontypes resource before each
 * test. It checks how dealHistoryData turns the business fields of old types into a scope type and
 * an app scope, and which type ids the two query methods return.
 */
package kd.hr.hrcs.bussiness.service.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.bussiness.HostTestSupport;

class FuctionTypeHelperTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot("formula/functiontypes.json");
    }

    /**
     * Reads the base-data id of each row in the named collection and sorts the ids, so assertions
     * do not depend on the stored order.
     */
    private static List<String> ids(DynamicObject type, String collection) {
        return type.getDynamicObjectCollection(collection).stream().map(row -> row.getString("fbasedataid_id")).sorted()
            .collect(Collectors.toList());
    }

    @Test
    void businessFieldsOfOldTypesBecomeTheirAppScope() {
        // Type 1 gets scope type "2", and its fields' apps hcdm and hsas become its app scope,
        // after which its business fields are emptied.
        FuctionTypeHelper.dealHistoryData();
        DynamicObject dates = HostTestSupport.row("hrcs_functiontype", 1);
        assertEquals("2", dates.getString("rgfscopetype"));
        assertEquals(Arrays.asList("hcdm", "hsas"), ids(dates, "appscope"));
        assertTrue(dates.getDynamicObjectCollection("businessfield").isEmpty());
        // a general type keeps its scope and gets no apps; a type whose fields have no app is left as it was
        DynamicObject math = HostTestSupport.row("hrcs_functiontype", 2);
        assertEquals("1", math.getString("rgfscopetype"));
        assertTrue(math.getDynamicObjectCollection("appscope").isEmpty());
        DynamicObject text = HostTestSupport.row("hrcs_functiontype", 3);
        assertEquals("0", text.getString("rgfscopetype"));
        assertEquals(Arrays.asList("103"), ids(text, "businessfield"));
    }

    @Test
    void onlyEnabledUninitialisedTypesNeedInit() {
        // Only types 1 and 3 need init, and type 2 alone is returned as the HR common type, each
        // as a list in ascending order.
        assertEquals(Arrays.asList(1L, 3L), FuctionTypeHelper.queryNeedInitFunctionTypeIds());
        assertEquals(Arrays.asList(2L), FuctionTypeHelper.queryHRComFunctionTypeIds());
    }

    @Test
    void withoutAnyBusinessFieldTheTypesBecomeGeneral() {
        Store.rows("hrcs_functiontype").forEach(type -> type.getDynamicObjectCollection("businessfield").clear());
        FuctionTypeHelper.dealHistoryData();
        assertEquals("1", HostTestSupport.row("hrcs_functiontype", 1).getString("rgfscopetype"));
        assertEquals("1", HostTestSupport.row("hrcs_functiontype", 3).getString("rgfscopetype"));
        assertEquals("0", HostTestSupport.row("hrcs_functiontype", 4).getString("rgfscopetype"));
    }
}
