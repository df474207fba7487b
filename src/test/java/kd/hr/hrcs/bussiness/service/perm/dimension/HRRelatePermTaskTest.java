/*
 * Tests HRRelatePermTask, run through execute with a parameter map. With syncAll, roles get the
 * function permissions and dimension entries related to the ones they already hold. With selRow
 * and roleInfo, the listed permissions are added to the named roles and the selected config rows
 * are reset. perms and dimensionEntries read the resulting perm_roleperm and hrcs_roledimension
 * rows back from the host store.
 */
package kd.hr.hrcs.bussiness.service.perm.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.bussiness.HostTestSupport;

class HRRelatePermTaskTest {

    /** "entity:permitem number" of each function permission the role holds. */
    static List<String> perms(String roleId) {
        // The perm_roleperm row id is the number after the role id's first character plus 100, so
        // R3 maps to row 103.
        DynamicObject rolePerm = HostTestSupport.row("perm_roleperm", Long.parseLong(roleId.substring(1)) + 100);
        return rolePerm.getDynamicObjectCollection("roleperm").stream()
            .map(it -> it.getString("entity.id") + ":" + it.getString("permitem.number")).collect(Collectors.toList());
    }

    /**
     * Flattens the entry rows of every role dimension row for this role and dimension into
     * "entitytype:propkey" strings.
     */
    static List<String> dimensionEntries(String roleId, long dimension) {
        return host.Store.rows("hrcs_roledimension").stream()
            .filter(it -> roleId.equals(it.getString("role")) && it.getLong("dimension") == dimension)
            .flatMap(it -> it.getDynamicObjectCollection("entry").stream())
            .map(it -> it.getString("entitytype") + ":" + it.getString("propkey")).collect(Collectors.toList());
    }

    /**
     * A new task for each run; it is returned so a test can read its feedback.
     */
    private static HRRelatePermTask run(Map<String, Object> params) {
        HRRelatePermTask task = new HRRelatePermTask();
        task.execute(RequestContext.get(), params);
        return task;
    }

    @Test
    void syncAllGivesRolesTheRelatedPermissionsAndDimensions() {
        HostTestSupport.boot("perm/tree/relateperm.json", "perm/tree/relateperm.sql");
        Map<String, Object> params = new HashMap<>();
        params.put("syncAll", "true");
        run(params);
        assertEquals(Arrays.asList("hrpi_employee:view", "hrpi_contact:view", "hrpi_family:view", "hrpi_family:edit"), perms("R1"));
        // the "approve" relation names no permission item: R2 gets no contact edit
        assertEquals(Arrays.asList("hrpi_employee:view", "hrpi_contact:view", "hrpi_family:view", "hrpi_family:edit"), perms("R2"));
        // R3 lacks the main permission, R9 is no HR role
        assertEquals(Arrays.asList("hrpi_contact:view"), perms("R3"));
        assertEquals(Arrays.asList("hrpi_contact:org", "hrpi_contact:adminorg"), dimensionEntries("R2", 501));
        assertEquals(Arrays.asList("hrpi_employee:emp", "hrpi_family:emp"), dimensionEntries("R2", 502));
        assertEquals(Arrays.asList(), dimensionEntries("R1", 501));

        // A second sync must not add duplicates: R1 still has four permissions and R2's dimension
        // entries are unchanged.
        run(params);
        assertEquals(4, perms("R1").size());
        assertEquals(Arrays.asList("hrpi_contact:org", "hrpi_contact:adminorg"), dimensionEntries("R2", 501));
    }

    @Test
    void selectedRolePermissionsAreAddedOnceAndTheConfigRowsReset() {
        HostTestSupport.boot("perm/tree/relateperm.json");
        Map<String, Object> params = new HashMap<>();
        params.put("selRow", Arrays.asList(11L, 13L));
        params.put("roleInfo", "{\"R3\":[{\"entityNum\":\"hrpi_family\",\"appId\":\"APP_HRPI\",\"permId\":\"view\"},"
            + "{\"entityNum\":\"hrpi_contact\",\"appId\":\"APP_HRPI\",\"permId\":\"view\"}]}");
        HRRelatePermTask task = run(params);
        // customData in the task's feedback carries the counts of the run.
        Map<?, ?> feedback = (Map<?, ?>) task.feedback().get("customData");
        assertEquals(1, feedback.get("updateCount"));
        // roleCount comes back as the string "null", not as a null value.
        assertEquals("null", feedback.get("roleCount"));
        // Selected row 11 is reset to isassign "0"; row 12 was not selected and keeps "1".
        assertEquals("0", HostTestSupport.row("hrcs_permrelatcfg", 11).getString("isassign"));
        assertEquals("1", HostTestSupport.row("hrcs_permrelatcfg", 12).getString("isassign"));
        // R3 now has both permissions from roleInfo, each once, in the order contact then family.
        assertEquals(Arrays.asList("hrpi_contact:view", "hrpi_family:view"), perms("R3"));
    }
}
