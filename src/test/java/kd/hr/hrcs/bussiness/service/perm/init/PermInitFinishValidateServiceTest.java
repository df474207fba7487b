/*
 * Tests PermInitFinishValidateService.clickFinishValidate, which rechecks the entry sheets of
 * stored record 901. It returns the number of failed rows per sheet, and it writes each row's
 * message back onto the record. The first, second and fourth counts match the user role, data rule
 * and field entries. Messages are read through a fresh row lookup, so the tests see what the
 * service saved, not what they hold in memory.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hrcs.bussiness.HostTestSupport;

class PermInitFinishValidateServiceTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/init/userperm.json", "perm/init/userperm-records.json");
    }

    private static DynamicObject record() {
        // Reloads the record on each call instead of keeping one instance.
        return HostTestSupport.row("hrcs_perminitrecord", 901);
    }

    @Test
    void theFinishCheckCountsTheFailedRowsOfEachSheetAndKeepsTheirMessages() {
        int[] failed = new PermInitFinishValidateService().clickFinishValidate(901L);

        assertArrayEquals(new int[] {1, 2, 0, 1}, failed);
        DynamicObject record = record();
        DynamicObjectCollection users = record.getDynamicObjectCollection("userdimentry");
        // A row that passes keeps a single space as its message, not an empty string.
        assertEquals(" ", users.get(0).getString("dim_errormsg"));
        // Several reasons for one row are joined, each ending in a full-width semicolon.
        assertEquals("该用户已禁用，不允许分配角色；该用户没有HR管理组织的权限档案；", users.get(2).getString("dim_errormsg"));
        DynamicObjectCollection rules = record.getDynamicObjectCollection("userdataruleentry");
        assertEquals("数据规则方案已禁用，请检查数据", rules.get(1).getString("dr_errormsg"));
        // This rule row fails because its user role row failed, not because of the rule itself.
        assertEquals("【用户角色】不存在当前用户角色的记录，或者【用户角色】的数据校验失败", rules.get(2).getString("dr_errormsg"));
        assertEquals("角色无业务对象权限，请检查数据；", record.getDynamicObjectCollection("userfieldentry").get(1).getString("field_errormsg"));
    }

    @Test
    void customRangesMustFitTheRoleAndItsDimensions() {
        DynamicObject record = record();
        DynamicObjectCollection users = record.getDynamicObjectCollection("userdimentry");
        // the custom row without its dimension values, and a custom range on a role that allows none
        users.get(0).getDynamicObjectCollection("userdimvalueentry").clear();
        users.get(1).set("dim_customenable", "1");
        // Dropping row 2 removes the user that failed in the first test, so the new counts come
        // only from these edits.
        users.remove(2);
        Store.save(record);

        // the rule and field rows of user 1001's role now fail with it
        assertArrayEquals(new int[] {2, 2, 1, 2}, new PermInitFinishValidateService().clickFinishValidate(901L));
        users = record().getDynamicObjectCollection("userdimentry");
        assertEquals("该角色只需设置“用工类型”，无需设置其他角色维度", users.get(0).getString("dim_errormsg"));
        assertEquals("该角色的数据范围属性必须设置为【与角色范围一致】，请调整数据", users.get(1).getString("dim_errormsg"));
    }
}
