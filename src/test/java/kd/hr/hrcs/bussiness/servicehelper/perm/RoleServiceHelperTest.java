/*
 * Checks two things in RoleServiceHelper against role.json: the duplicate name and number lookups,
 * and the completeness check on a role's data scopes. checkPermDataComplete returns true when
 * scopes are incomplete and reports through page messages. The prefix shows the kind of report:
 * "error: " for a role passed as "0", or for a "1" role with plain members, and "message: " asking
 * to complete or clear otherwise.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormPage;
import kd.bos.form.plugin.IFormPlugin;
import kd.hr.hrcs.bussiness.HostTestSupport;

class RoleServiceHelperTest {

    /**
     * An empty anonymous plugin, passed where the helpers take an IFormPlugin.
     */
    private final IFormPlugin plugin = new IFormPlugin() {
    };

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/role/role.json");
    }

    @Test
    void namesAndNumbersAreTakenUnlessByTheRoleItself() {
        // With no role id, "HR clerk" is reported free; with id 2001 it is reported taken. The
        // number "HR-CLERK" gives the opposite pair of results.
        assertFalse(RoleServiceHelper.checkNameExist(null, "HR clerk"));
        assertTrue(RoleServiceHelper.checkNameExist("2001", "HR clerk"));
        assertTrue(RoleServiceHelper.checkNameExist(null, "Payroll officer"));
        assertTrue(RoleServiceHelper.checkNumberExist(null, "HR-CLERK"));
        assertFalse(RoleServiceHelper.checkNumberExist("2001", "HR-CLERK"));
    }

    @Test
    void incompleteScopesAreAnErrorForFixedRolesAndAMessageForCustomOnes() {
        JSONObject json = JSON.parseObject(HostTestSupport.read("perm/role/scope-incomplete-page.json"));
        StringBuilder info = new StringBuilder();
        FormPage page = FormPage.fromJson(json);
        // The error message lists both function names whose scopes are incomplete.
        assertTrue(RoleServiceHelper.checkPermDataComplete(page, "0", true, info, plugin));
        assertEquals("error: Personnel，Payroll下的数据范围（包含组织范围、业务数据范围）录入不完整", page.messages.get(0));
        // a custom role with a plain member must still be complete
        info.setLength(0);
        assertTrue(RoleServiceHelper.checkPermDataComplete(page, "1", true, info, plugin));
        assertTrue(page.messages.get(1).startsWith("error: "));
        // without plain members a custom role only asks to complete or clear
        json.put("pageId", "draft");
        json.getJSONObject("params").put("roleId", "2003");
        page = FormPage.fromJson(json);
        info.setLength(0);
        assertTrue(RoleServiceHelper.checkPermDataComplete(page, "1", true, info, plugin));
        assertTrue(page.messages.get(0).startsWith("message: ") && page.messages.get(0).endsWith("；请补充完整，或者清空已录入的数据。"));
    }

    @Test
    void completeScopesPass() {
        FormPage page = SaveRoleServiceHelperTest.page("perm/role/newrole-page.json");
        // Complete scopes give false and post no message.
        assertFalse(RoleServiceHelper.checkPermDataComplete(page, "0", true, new StringBuilder(), plugin));
        assertTrue(page.messages.isEmpty());
    }
}
