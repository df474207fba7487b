/*
 * Checks EntityCtrlServiceHelper on entity-control fixtures. It covers which HR apps, entities and
 * permission items are listed, and which roles use a dimension on an entity. It also covers how
 * deleting an entity range trims role-dimension, group and user group rows in the host Store, and
 * how a failed deletion cancels the operation and leaves the Store unchanged. Two local helpers
 * read stored keys in sorted order and build unsaved DynamicObject rows from alternating field and
 * value arguments.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.FormPage;
import host.HostMain;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.HostTestSupport;

class EntityCtrlServiceHelperTest {

    /**
     * Sorted into a TreeSet so that comparisons do not depend on the Store's row order.
     */
    private static Set<Object> ids(String entity) {
        return Store.rows(entity).stream().map(DynamicObject::getPkValue).collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Arguments alternate field name and value; for example, row("hrcs_dimension", "id", 501L)
     * sets id to 501. An odd count throws ArrayIndexOutOfBoundsException when the last name has no
     * value. The row is never saved.
     */
    private static DynamicObject row(String entity, Object... keyValues) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    @Test
    void hrAppsEntitiesAndPermissionItemsForTheSettingsPage() {
        HostTestSupport.boot("perm/rolepage/perms.json");
        // With true, APP-OLD is left out; with false, all four apps are returned.
        assertEquals(new TreeSet<>(Arrays.asList("APP-CORE", "APP-PAY", "APP-PAYX")), new TreeSet<>(EntityCtrlServiceHelper.getHRApps(true)));
        assertEquals(new TreeSet<>(Arrays.asList("APP-CORE", "APP-PAY", "APP-PAYX", "APP-OLD")), new TreeSet<>(EntityCtrlServiceHelper.getHRApps(false)));
        // The F7 filter keeps entities of the listed apps that are not templates, and excludes the
        // forbidden hrpi_secret.
        assertEquals("bizappid.id in [APP-CORE, APP-PAY, APP-PAYX] and (istemplate = '0') and (number not in [hrpi_secret])",
            EntityCtrlServiceHelper.buildFilterForF7(true).toString());

        Map<String, List<String>> appEntities = new HashMap<>();
        // The call fills the map passed in rather than returning one; here only APP-PAY gets
        // entities.
        EntityCtrlServiceHelper.queryEntityForBidInfo(null, null, appEntities);
        assertEquals(Collections.singleton("APP-PAY"), appEntities.keySet());
        Set<String> forbidden = new HashSet<>(Collections.singleton("hrpi_secret"));
        // The forbidden set is added to in place and keeps the entry it started with.
        EntityCtrlServiceHelper.getAllForBidEntityInApp(forbidden, appEntities, "APP-PAY");
        EntityCtrlServiceHelper.getAllForBidEntityInApp(forbidden, appEntities, "APP-CORE");
        assertEquals(new TreeSet<>(Arrays.asList("hrpi_secret", "hsas_calcresult", "hsas_calctable")), new TreeSet<>(forbidden));

        // an item on two function permissions keeps the last name; a row without an item is skipped
        Map<String, String> items = EntityCtrlServiceHelper.queryEntityPermItems("hrpi_employee");
        assertEquals("View (list)", items.get("view"));
        assertEquals(2, items.size());
        // Passing a bos_entityobject row instead of an entity number returns that entity's items.
        assertEquals(Collections.singletonMap("view", "View"),
            EntityCtrlServiceHelper.queryEntityPermItems(row("bos_entityobject", "number", "hsas_salaryfile")));
    }

    @Test
    void rolesOfTheSelectedDimensionsCountOnlyEnabledEntriesOfTheEntity() {
        HostTestSupport.boot("perm/rolepage/roledims.json");
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(row("hrcs_entityctrl", "dimension", row("hrcs_dimension", "id", 501L)));
        // This row has no dimension, only a property key; the index array below selects all three
        // rows.
        rows.add(row("hrcs_entityctrl", "propkey", "costcenter"));
        rows.add(row("hrcs_entityctrl", "dimension", row("hrcs_dimension", "id", 503L)));
        Map<Long, List<String>> dimRoles = new HashMap<>();
        // The list already present for 503 is still reflected in the result, which keeps R-OLD
        // next to the newly found R-PAY.
        dimRoles.put(503L, Collections.singletonList("R-OLD"));

        EntityCtrlServiceHelper.getDimRelRoles(row("bos_entityobject", "id", "hsas_salaryfile"), rows, new int[] {0, 1, 2}, dimRoles);

        // R-HR uses the dimension on the salary file only in a disabled entry
        assertEquals(new TreeSet<>(Arrays.asList("R-OTHER", "R-PAY")), new TreeSet<>(dimRoles.get(501L)));
        assertEquals(new TreeSet<>(Arrays.asList("R-OLD", "R-PAY")), new TreeSet<>(dimRoles.get(503L)));
    }

    @Test
    void deletingAnEntityRangeTrimsRoleAndUserDimensions() {
        HostTestSupport.boot("perm/rolepage/roledims.json");
        // A minimal page built from inline JSON, used only to collect messages.
        FormPage page = HostMain.page("{\"formId\": \"hrcs_entityctrl\", \"pageId\": \"ctrl\"}");
        // Deletes dimension 501's range on hsas_salaryfile for property org in function 1020. No
        // operation args are passed, and the call returns true.
        assertTrue(EntityCtrlServiceHelper.deleteRoleRange(new HRBaseServiceHelper("hrcs_roledimension"), 501L, "hsas_salaryfile", "org", 1020L, page, null));

        // Row 705 is removed, and row 706 is trimmed down to one entry.
        assertEquals(new TreeSet<>(Arrays.asList(701L, 702L, 703L, 704L, 706L)), ids("hrcs_roledimension"));
        assertEquals(1, HostTestSupport.row("hrcs_roledimension", 706L).getDynamicObjectCollection("entry").size());
        // groups and user groups of the roles that lost the dimension: trimmed, or deleted when empty
        assertEquals(new TreeSet<>(Arrays.asList(801L, 803L)), ids("hrcs_roledimgrp"));
        assertEquals(1, HostTestSupport.row("hrcs_roledimgrp", 801L).getDynamicObjectCollection("entry").size());
        // User group 901 is removed.
        assertEquals(new TreeSet<>(Arrays.asList(902L, 903L)), ids("hrcs_userroledimgrp"));
        // A successful deletion shows no message.
        assertTrue(page.messages.isEmpty());
    }

    @Test
    void aFailedDeletionIsReportedAndChangesNothing() {
        // The second fixture is layered on top so that this deletion fails.
        HostTestSupport.boot("perm/rolepage/roledims.json", "perm/rolepage/roledims-bad.json");
        FormPage page = HostMain.page("{\"formId\": \"hrcs_entityctrl\", \"pageId\": \"ctrl\"}");
        kd.bos.form.events.BeforeDoOperationEventArgs args = new kd.bos.form.events.BeforeDoOperationEventArgs(null);
        assertFalse(EntityCtrlServiceHelper.deleteRoleRange(new HRBaseServiceHelper("hrcs_roledimension"), 501L, "hsas_salaryfile", "org", 1020L, page, args));

        // On failure the args are cancelled and one error message is shown. Counts stay at 8
        // role-dimension rows and 3 user group rows, against 5 and 2 after the successful run
        // above.
        assertTrue(args.isCancel());
        assertEquals(Collections.singletonList("error: 删除维度映射失败。"), page.messages);
        assertEquals(8, Store.rows("hrcs_roledimension").size());
        assertEquals(3, Store.rows("hrcs_userroledimgrp").size());
    }
}
