/*
 * Checks how RoleDataPermHelper loads a role's stored data permissions from perm/role/role.json
 * into a page's PermPageCacheUtil. The loaded data covers org scopes, dimension groups with their
 * limits and values, data rules per app and entity, and disabled dimension links. loadPermData
 * fills the current and the original data-permission maps in the cache, keyed by function id such
 * as "1010" and "1020". loadDimData returns dimension data and leaves the page cache without
 * "roleDimensionGroup".
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormPage;
import kd.hr.hrcs.bussiness.HostTestSupport;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleMainModel;

class RoleDataPermHelperTest {

    /**
     * Every test starts from the role.json data.
     */
    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/role/role.json");
    }

    @Test
    void aRolesScopesDimensionsAndRulesAreLoadedIntoThePage() {
        // Reuses the page loader of SaveRoleServiceHelperTest, which parses the resource into a
        // FormPage.
        FormPage page = SaveRoleServiceHelperTest.page("perm/role/loadperm-page.json");
        PermPageCacheUtil cache = new PermPageCacheUtil(page.getPageCache());
        RoleDataPermHelper.loadPermData(page, cache);
        Map<String, RoleDataPermModel> perms = cache.getDataPermMap();
        // Right after loading, the current and original maps hold the same function keys.
        assertEquals(cache.getOriginalDataPermMap().keySet(), perms.keySet());
        RoleDataPermModel personnel = perms.get("1010");
        assertEquals("Head office", personnel.getOrgMap().get("100").get("name"));
        DimModel emptype = personnel.getDimGroupMap().get("71").getDimMap().get("emptype");
        assertEquals("0", emptype.getLimit());
        assertEquals("Part time", emptype.getDimValues().get("1002").get("name"));
        // Rule groups are keyed as app id, "#", entity number. Inside a group, data rules are
        // keyed by rule id and base-data rules by property.
        RoleDataRuleMainModel rules = personnel.getAppEntity2DataRules().get("83bfebc8000037ac#hrpi_person");
        // the rule's items are gathered under its first row
        assertEquals("[p1, p2]", rules.getDataRuleMap().get("811").getPermItem().toString());
        // The base-data rule under "org" points at the bos_org property.
        assertEquals("bos_org", rules.getBdDataRuleMap().get("org").getPropertyNum());
        // hrpi_depemp belongs to function 1020: empty rule entries are flagged, the disabled link is kept
        RoleDataPermModel payroll = perms.get("1020");
        assertTrue(payroll.getAppEntity2DataRules().get("83bfebc8000037ac#hrpi_depemp").getDataRuleMap().containsKey("emptyFlag"));
        // The same dimension emptype carries limit "0" under group 71 of 1010 and limit "1" under
        // group 72 of 1020.
        assertEquals("1", payroll.getDimGroupMap().get("72").getDimMap().get("emptype").getLimit());
        assertTrue(payroll.getRoleDimRelatDisableMap().get("92").contains("83bfebc8000037achrpi_depempemptype"));
        // The original map read through getOriginalHrBuCaDim holds two entries after loading.
        assertEquals(2, cache.getOriginalHrBuCaDim().size());
    }

    @Test
    void unitsWithoutOrgsAndRulesWithoutPropertiesLeaveEmptyModels() {
        FormPage page = FormPage.fromJson(JSON.parseObject(
            "{\"formId\": \"hrcs_modifyrole\", \"pageId\": \"draft\", \"params\": {\"roleId\": \"2003\"}}"));
        PermPageCacheUtil cache = new PermPageCacheUtil(page.getPageCache());
        cache.put("allAppBucaMap", "{}");
        RoleDataPermHelper.loadPermData(page, cache);
        RoleDataPermModel model = cache.getDataPermMap().get("1010");
        assertTrue(model.getOrgMap().isEmpty());
        RoleDataRuleMainModel rules = model.getAppEntity2DataRules().get("83bfebc8000037ac#hrpi_person");
        assertTrue(rules.getDataRuleMap().containsKey("emptyFlag"));
        assertTrue(rules.getBdDataRuleMap().isEmpty());
    }

    @Test
    void dimensionsAloneAreLoadedWithoutTouchingThePage() {
        FormPage page = SaveRoleServiceHelperTest.page("perm/role/loadperm-page.json");
        // Both emptype values of group 71 come back in the returned map.
        Map<String, RoleDataPermModel> dims = RoleDataPermHelper.loadDimData(page, new PermPageCacheUtil(page.getPageCache()));
        assertEquals(2, dims.get("1010").getDimGroupMap().get("71").getDimMap().get("emptype").getDimValues().size());
        // loadDimData leaves "roleDimensionGroup" unset in the page cache.
        assertEquals(null, page.getPageCache().get("roleDimensionGroup"));
    }
}
