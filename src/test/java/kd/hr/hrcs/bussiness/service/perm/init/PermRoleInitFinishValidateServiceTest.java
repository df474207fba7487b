/*
 * Checks PermRoleInitFinishValidateService.clickFinishValidate, which validates the sheets of
 * permission-init record 951 and returns one failure count per sheet. Index 0 counts role base
 * errors, index 1 function errors and index 4 field errors; the baseline fixture fails only one
 * field row. The service writes each error message back onto the record's rows or onto the error
 * entries, and the tests read the record again afterwards. Each test edits and saves the record
 * before validating to cause one error.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hrcs.bussiness.HostTestSupport;

class PermRoleInitFinishValidateServiceTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/init/roles.json", "perm/init/roles-record.json");
    }

    private static DynamicObject record() {
        // Reloads the record on each call, so assertions see what the service saved, not the copy
        // the test edited.
        return HostTestSupport.row("hrcs_perminitrecord", 951);
    }

    @Test
    void theFinishCheckCountsTheRolesInErrorOfEachSheet() {
        assertArrayEquals(new int[] {0, 0, 0, 0, 1}, new PermRoleInitFinishValidateService().clickFinishValidate(951L));

        DynamicObjectCollection fields = record().getDynamicObjectCollection("rolefieldentry");
        assertNull(fields.get(0).getString("rfield_errormsg"));
        // The first field row is valid and keeps no message; the second names the missing bonus
        // field, and its message ends with a newline.
        assertEquals("业务对象无“bonus”字段属性\n", fields.get(1).getString("rfield_errormsg"));
    }

    @Test
    void aDimensionErrorIsWrittenOnItsOwnRow() {
        DynamicObject record = record();
        // Points the second dimension row at a role that is in no role sheet.
        record.getDynamicObjectCollection("roledimentry").get(1).set("rdim_rolenumber", "R_GONE");
        Store.save(record);

        new PermRoleInitFinishValidateService().clickFinishValidate(951L);

        DynamicObjectCollection dims = record().getDynamicObjectCollection("roledimentry");
        assertNull(dims.get(0).getString("rdim_errormsg"));
        // The message goes on the dimension row itself, while the first row stays clear.
        assertEquals("【角色基本信息】中不存在当前角色，或导入失败，请检查", dims.get(1).getString("rdim_errormsg"));
    }

    @Test
    void aFunctionRowOfARoleMissingFromTheRoleTabIsReportedOnThatRole() {
        DynamicObject record = record();
        record.getDynamicObjectCollection("rolefuncentry").get(2).set("rfunc_rolenumber", "R_GONE");
        Store.save(record);

        // A function row for an unknown role counts as one function failure.
        assertEquals(1, new PermRoleInitFinishValidateService().clickFinishValidate(951L)[1]);

        DynamicObject colError = record().getDynamicObjectCollection("rolefunccolerrorentry").get(0);
        assertEquals("R_GONE", colError.getString("rfunccol_rolenumber"));
        // Function errors are collected per role in rolefunccolerrorentry, and each message starts
        // with a newline.
        assertEquals("\n【角色基本信息】中不存在当前角色，或导入失败，请检查", colError.getString("rfunccol_errormsg"));
    }

    @Test
    void aRoleWithoutFunctionRowsIsReportedOnTheFunctionTab() {
        DynamicObject record = record();
        // Removing the second function row leaves R_PAYVIEW with no function row at all.
        record.getDynamicObjectCollection("rolefuncentry").remove(1);
        Store.save(record);

        assertEquals(1, new PermRoleInitFinishValidateService().clickFinishValidate(951L)[1]);

        DynamicObject colError = record().getDynamicObjectCollection("rolefunccolerrorentry").get(0);
        assertEquals("R_PAYVIEW", colError.getString("rfunccol_rolenumber"));
        assertEquals("\n角色未勾选功能权限项", colError.getString("rfunccol_errormsg"));
    }

    @Test
    void aRoleCreatedMeanwhileAndAMissingRangeAreFound() {
        // R_PAYADMIN now exists, and R_PAYVIEW (no custom range allowed) lost its data range
        DynamicObject role = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("perm_role"));
        // Saving a perm_role R_PAYADMIN makes it an existing role, which clashes with the record's
        // role of that number.
        role.set("id", "1R09");
        role.set("number", "R_PAYADMIN");
        Store.save(role);
        DynamicObject record = record();
        // Removing the second data entry leaves R_PAYVIEW without a data range.
        record.getDynamicObjectCollection("roledataentry").remove(1);
        Store.save(record);

        int[] failed = new PermRoleInitFinishValidateService().clickFinishValidate(951L);

        assertEquals(1, failed[0]);
        assertEquals("系统已存在角色“角色编码”，请检查\n", record().getDynamicObjectCollection("rolebaseentry").get(0).getString("rbase_errormsg"));
        DynamicObjectCollection lacks = record().getDynamicObjectCollection("roledatarowerrorentry");
        assertEquals(1, lacks.size());
        assertEquals("R_PAYVIEW", lacks.get(0).getString("rdatarow_rolenumber"));
        // Because R_PAYVIEW forbids a custom range, a missing data range is an error, reported in
        // its own entry with the role number.
        assertEquals("当前角色在《角色基本信息》中设置了“不允许自定义范围”，必须设置数据范围；", lacks.get(0).getString("rdatarow_errormsg"));
    }
}
