/*
 * Checks how SaveRoleServiceHelper creates and modifies roles from page JSON against the Store
 * booted from role.json. newRole writes the role with its function permissions, business units,
 * open scopes, dimension groups, dimensions, data rules and fields, then shows hrcs_modifyrole and
 * closes the page. modifyRole syncs functions, units and the member rows of custom and plain
 * members. The failing paths are checked for what they put back: a new role with an incomplete
 * rule is removed again, and a failed modify restores the functions, role info, property and
 * member rows. checkDimDisable is tested on one entity-control entry.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormPage;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.HostTestSupport;

class SaveRoleServiceHelperTest {

    private final IFormPlugin plugin = new IFormPlugin() {
    };

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/role/role.json");
    }

    /**
     * Package-visible so that other test classes in this package can build pages from JSON
     * resources.
     */
    static FormPage page(String resource) {
        return FormPage.fromJson(JSON.parseObject(HostTestSupport.read(resource)));
    }

    private static List<DynamicObject> rows(String entity, String field, Object value) {
        return Store.find(entity, new QFilter[] {new QFilter(field, "=", value)}, null, -1);
    }

    /**
     * Lists a role's function permissions as sorted "entity|permitem" strings, taken from the
     * "roleperm" entries of its first perm_roleperm row. Sorting makes comparisons ignore stored
     * order.
     */
    private static List<String> funcPerms(String roleId) {
        return rows("perm_roleperm", "roleid", roleId).get(0).getDynamicObjectCollection("roleperm").stream()
            .map(it -> it.getString("entity") + "|" + it.getString("permitem")).sorted().collect(Collectors.toList());
    }

    @Test
    void aNewRoleIsSavedWithItsPermissionsScopesAndRulesThenOpenedForModifying() {
        FormPage page = page("perm/role/newrole-page.json");
        SaveRoleServiceHelper.newRole(page, plugin);
        // The new role is found by its number, because its id is only known after saving.
        DynamicObject role = rows("perm_role", "number", "HR-PAYROLL").get(0);
        String roleId = role.getString("id");
        assertEquals("hrcs_modifyrole", page.shownForms.get(0).getFormId());
        assertEquals(roleId, page.shownForms.get(0).getCustomParam("roleId"));
        assertTrue(page.closed);
        assertEquals("[hrpi_depemp|p1, hrpi_person|p1, hrpi_person|p2]", funcPerms(roleId).toString());
        // The new role gets two business-unit rows, two open scopes, and one dimension group with
        // one entry.
        assertEquals(2, rows("hrcs_rolebu", "role", roleId).size());
        assertEquals(2, rows("hrcs_roleopenscope", "roleid", roleId).size());
        assertEquals(1, rows("hrcs_roledimgrp", "role", roleId).get(0).getDynamicObjectCollection("entry").size());
        // the disabled dimension of hrpi_person is left out
        List<DynamicObject> dims = rows("hrcs_roledimension", "role", roleId);
        // One dimension row remains, holding two entries.
        assertEquals(1, dims.size());
        assertEquals(2, dims.get(0).getDynamicObjectCollection("entry").size());
        DynamicObject rule = rows("hrcs_roledatarule", "role", roleId).get(0);
        // The data rule has two rule entries and one base-data entry. The field row below has two
        // field entries.
        assertEquals(2, rule.getDynamicObjectCollection("roledataruleentry").size());
        assertEquals(1, rule.getDynamicObjectCollection("hrcs_rolebdruleentry").size());
        assertEquals(2, rows("hrcs_rolefield", "role", roleId).get(0).getDynamicObjectCollection("fieldpermentry").size());
    }

    @Test
    void aNewRoleWithAnIncompleteRuleIsRemovedAgain() {
        FormPage page = page("perm/role/newrole-mistake-page.json");
        SaveRoleServiceHelper.newRole(page, plugin);
        // The tip names the function and the entity whose rule is incomplete. Afterwards
        // perm_roleperm holds one row and hrcs_roledatarule three, and the page stays open.
        assertEquals("tip: Personnel下“hrpi_person”的数据规则或基础资料范围未完整配置，请检查", page.messages.get(0));
        assertTrue(rows("perm_role", "number", "HR-AUDIT").isEmpty());
        assertTrue(Store.rows("perm_roleperm").size() == 1 && Store.rows("hrcs_roledatarule").size() == 3);
        assertFalse(page.closed);
    }

    @Test
    void aTakenNumberAndAnEmptyFunctionListStopANewRole() {
        JSONObject json = JSON.parseObject(HostTestSupport.read("perm/role/newrole-page.json"));
        // Setting number to HR-CLERK, which role 2001 already uses, stops the save with a tip
        // naming the number.
        json.getJSONObject("data").put("number", "HR-CLERK");
        FormPage page = FormPage.fromJson(json);
        SaveRoleServiceHelper.newRole(page, plugin);
        assertEquals("tip: role number HR-CLERK already exists", page.messages.get(0));
        // A new page id gives a fresh page. Removing "funcPermDataList" from its cache leads to
        // the tip about function authorisation.
        json.put("pageId", "empty");
        json.getJSONObject("cache").remove("funcPermDataList");
        page = FormPage.fromJson(json);
        SaveRoleServiceHelper.newRole(page, plugin);
        assertEquals("tip: 还未完成功能权限授权，无法进入下一步操作！", page.messages.get(0));
        // perm_role still holds three rows after both attempts.
        assertEquals(3, Store.rows("perm_role").size());
    }

    @Test
    void modifyingARoleSyncsItsFunctionsUnitsAndMembers() {
        FormPage page = page("perm/role/modifyrole-page.json");
        assertTrue(SaveRoleServiceHelper.modifyRole(page, plugin));
        // modifyRole returns true and posts the success message. Role 2002 is renamed, its
        // functions are cut to depemp p1 and person p1, and it keeps one hrcs_rolebucafunc row.
        assertEquals("success: 保存成功", page.messages.get(0));
        assertEquals("HR scope officer", Store.findById("perm_role", "2002").getString("name"));
        assertEquals("[hrpi_depemp|p1, hrpi_person|p1]", funcPerms("2002").toString());
        assertEquals(1, rows("hrcs_rolebucafunc", "role", "2002").size());
        // the custom member loses its rows of the dropped unit 1020, its emptied dimension group
        // and its own rule on hrpi_person (item p2 was taken away)
        assertNull(Store.findById("perm_userrole", "u13b"));
        // Relation 351 keeps one org row, and one dimension-group row is left in the Store.
        assertEquals(1, rows("hrcs_userrole", "userrolerealt", 351L).size());
        assertEquals(1, Store.rows("hrcs_userroledimgrp").size());
        assertEquals("hrpi_depemp", Store.rows("hrcs_userdatarule").get(0).getString("entitytype"));
        // the plain member's rows are rebuilt from the role's orgs
        assertNull(Store.findById("perm_userrole", "u14a"));
        // Plain member u14a is replaced: user 14 gets two member rows and relation 352 two org
        // rows. Two host_formrightscancel rows are written.
        assertEquals(2, rows("perm_userrole", "user", 14L).size());
        assertEquals(2, rows("hrcs_userrole", "userrolerealt", 352L).size());
        assertEquals(2, Store.rows("host_formrightscancel").size());
    }

    @Test
    void aFailedModifyPutsBackTheFunctionsAndTheRoleInfo() {
        FormPage page = page("perm/role/modifyrole-mistake-page.json");
        assertFalse(SaveRoleServiceHelper.modifyRole(page, plugin));
        // modifyRole returns false. Role 2002 gets back its person p1 and p2 functions, its old
        // name and its stored modifytime, and all three perm_userrole rows remain.
        assertEquals("[hrpi_person|p1, hrpi_person|p2]", funcPerms("2002").toString());
        DynamicObject role = Store.findById("perm_role", "2002");
        assertEquals("HR scope role", role.getString("name"));
        assertEquals(1714528800000L, role.getDate("modifytime").getTime());
        assertEquals(3, Store.rows("perm_userrole").size());
    }

    @Test
    void aRoleMadeNonCustomRebuildsItsMembersUntilTheLicenceIsRefused() {
        JSONObject json = JSON.parseObject(HostTestSupport.read("perm/role/modifyrole-page.json"));
        // Sets roleproperty to "0" and passes bos_org as the control entity parameter. The save
        // then fails, and hrcs_role keeps property "1".
        json.getJSONObject("data").put("roleproperty", "0");
        json.getJSONObject("params").put("FormShowParam_CtrlType_EntityNum", "bos_org");
        assertFalse(SaveRoleServiceHelper.modifyRole(FormPage.fromJson(json), plugin));
        assertEquals("1", Store.findById("hrcs_role", "2002").getString("property"));
        // the refused licence fails the save: the member rows (the custom member's too), the role
        // info and the property are put back
        assertEquals("HR scope role", Store.findById("perm_role", "2002").getString("name"));
        assertEquals(3, Store.rows("perm_userrole").size());
        // Relation 351 keeps customenable "1".
        assertEquals("1", rows("hrcs_userrolerelat", "id", 351L).get(0).getString("customenable"));
    }

    @Test
    void onlyEnabledRowAuthorisedDimensionsCount() {
        // The first entry of entity control 41 is not disabled. Setting its dimension's authtype
        // to "col", or setting enable to "0" while authtype is "row", makes checkDimDisable return
        // true.
        DynamicObject entry = Store.findById("hrcs_entityctrl", 41L).getDynamicObjectCollection("entryentity").get(0);
        assertFalse(SaveRoleServiceHelper.checkDimDisable(entry));
        entry.getDynamicObject("dimension").set("authtype", "col");
        assertTrue(SaveRoleServiceHelper.checkDimDisable(entry));
        entry.getDynamicObject("dimension").set("authtype", "row");
        entry.getDynamicObject("dimension").set("enable", "0");
        assertTrue(SaveRoleServiceHelper.checkDimDisable(entry));
    }
}
