/*
 * Checks EntityCtrlViewHelper on a role page built from perm/rolepage/entityctrl-view.json, after
 * permissions and dimensions are booted for each test. fillEntryentity writes entity-field rows
 * per app into the page's entryentity. prepareData instead fills a map supplied by the caller,
 * keyed entity#field#app with string settings, and reads the cache of the view named main through
 * PermPageCacheUtil. A viewStatus of 1 in that cache makes prepareData use the role's own
 * dimension entities, which requires roledims.json to be booted too.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormPage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hrcs.bussiness.HostTestSupport;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

class EntityCtrlViewHelperTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/rolepage/perms.json", "perm/rolepage/dims.json");
    }

    @Test
    void entityFieldsOfTheDimensionAreListedPerApp() {
        FormPage page = HostTestSupport.page("perm/rolepage/entityctrl-view.json");
        EntityCtrlViewHelper.fillEntryentity(page);

        DynamicObjectCollection rows = page.getModel().getEntryEntity("entryentity");
        // APP-PAYX is listed before APP-PAY.
        assertEquals(Arrays.asList("APP-PAYX", "APP-PAY"), rows.stream().map(row -> row.getString("app")).collect(Collectors.toList()));
        DynamicObject row = rows.get(1);
        // Row 1 is the admin-organisation field of the salary file, with authrange 2.
        assertEquals("hsas_salaryfile", row.getString("entitytype.id"));
        assertEquals("Admin organisation", row.getString("propname"));
        assertEquals("2", row.getString("authrange"));
        // the row disabled for the role is off; struct projects in their preset order
        assertEquals(false, row.getBoolean("enable"));
        assertEquals(true, rows.get(0).getBoolean("enable"));
        assertEquals(Arrays.asList(901L, 902L), row.getDynamicObjectCollection("structproject").stream()
            .map(p -> p.getLong("fbasedataid_id")).collect(Collectors.toList()));
        // The enable field of row 1 is made editable on the page even though its value is false.
        assertEquals(Boolean.TRUE, page.enabled.get("enable#1"));
    }

    @Test
    void onlyEnabledRowDimensionsOfTheCurrentFunctionArePrepared() {
        FormPage page = HostTestSupport.page("perm/rolepage/entityctrl-view.json");
        // prepareData takes its cache from the view named main rather than from the page itself.
        PermPageCacheUtil main = new PermPageCacheUtil(page.getView("main").getPageCache());
        Map<String, Map<String, String>> entries = new LinkedHashMap<>();
        // Function 1010 with dimension 501 gives exactly one entry. Its settings are strings, so
        // ismust is "1" and crossot is "901".
        EntityCtrlViewHelper.prepareData(page, "1010", 501L, entries, main);
        assertEquals(Arrays.asList("hrpi_employee#adminorg#APP-CORE"), new java.util.ArrayList<>(entries.keySet()));
        assertEquals("1", entries.get("hrpi_employee#adminorg#APP-CORE").get("ismust"));
        assertEquals("901", entries.get("hrpi_employee#adminorg#APP-CORE").get("crossot"));

        // a disabled dimension gives nothing
        Map<String, Map<String, String>> none = new LinkedHashMap<>();
        EntityCtrlViewHelper.prepareData(page, "1010", 504L, none, main);
        assertTrue(none.isEmpty());

        // in view status the role's own dimension entities are used
        HostTestSupport.boot("perm/rolepage/perms.json", "perm/rolepage/dims.json", "perm/rolepage/roledims.json");
        // A fresh page and cache are built after the new boot.
        FormPage view = HostTestSupport.page("perm/rolepage/entityctrl-view.json");
        PermPageCacheUtil viewCache = new PermPageCacheUtil(view.getView("main").getPageCache());
        // Setting viewStatus before the call is what switches prepareData to the role's dimension
        // entities.
        viewCache.put("viewStatus", "1");
        List<String> keys = new java.util.ArrayList<>();
        Map<String, Map<String, String>> viewed = new LinkedHashMap<>();
        // Function 1020 with dimension 503 gives the payroll-group field once per app, APP-PAY
        // first.
        EntityCtrlViewHelper.prepareData(view, "1020", 503L, viewed, viewCache);
        keys.addAll(viewed.keySet());
        assertEquals(Arrays.asList("hsas_salaryfile#payrollgrp#APP-PAY", "hsas_salaryfile#payrollgrp#APP-PAYX"), keys);
    }
}
