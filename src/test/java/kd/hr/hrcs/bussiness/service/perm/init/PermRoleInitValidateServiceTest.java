/*
 * Tests WorkbookImport.roles, which reads a role workbook into record 950. The result holds
 * "saved", "errorRolesPerSheet", a PermRoleInitValidateBO with messages per sheet keyed by row
 * number, and the logs "emptyCells" and "badChecks". Progress goes into the page cache. Sheets
 * follow the order importRoleList, importRoleFunc, importRoleDim, importRoleDataRange,
 * importRoleFp, and the two count lists use the same order. A role whose function row fails also
 * gets messages on its dimension and data range rows, and good rows are saved as entries of the
 * record.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import static kd.hr.hrcs.bussiness.service.perm.init.PermInitTestRows.page;
import static kd.hr.hrcs.bussiness.service.perm.init.PermInitTestRows.row;
import static kd.hr.hrcs.bussiness.service.perm.init.PermInitTestRows.rows;
import static kd.hr.hrcs.bussiness.service.perm.init.PermInitTestRows.sheet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.WorkbookImport;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hrcs.bussiness.HostTestSupport;
import kd.hr.hrcs.common.model.perminit.PermRoleInitValidateBO;

class PermRoleInitValidateServiceTest {

    /**
     * The fixture sheet is read again before each test, so a test's changes with rows.set do not
     * leak into the next one.
     */
    private JSONArray sheet;

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/init/roles.json");
        sheet = sheet("perm/init/roles-rows.json");
    }

    private JSONObject values(int index) {
        return sheet.getJSONObject(index).getJSONObject("values");
    }

    /** The sheet's rows at these indexes, then the extra rows. */
    private JSONArray pick(int[] indexes, JSONObject... extra) {
        JSONArray rows = new JSONArray();
        // Rows are added in the order the indexes are given, with the extra rows after them.
        Arrays.stream(indexes).forEach(i -> rows.add(sheet.get(i)));
        rows.addAll(Arrays.asList(extra));
        return rows;
    }

    private static PermRoleInitValidateBO checks(Map<String, Object> result) {
        return (PermRoleInitValidateBO) result.get("checks");
    }

    @Test
    void theRoleWorkbookIsCheckedAndItsGoodRowsSaved() {
        Map<String, Object> result = WorkbookImport.roles(rows(sheet), 950L, page());

        assertEquals(Boolean.TRUE, result.get("saved"));
        assertEquals(Arrays.asList(1, 1, 0, 0, 1), result.get("errorRolesPerSheet"));
        PermRoleInitValidateBO checks = checks(result);
        // Role messages end with a newline, so several can be joined into one cell.
        assertEquals("系统已存在角色“角色编码”，请检查\n", checks.getRoleErrMsgMap().get(5));
        // Function item messages are keyed by row, then by an inner int key (0, 11 or 12 in these
        // tests), so one row can hold several messages.
        assertEquals("\n【角色基本信息】中不存在当前角色，或导入失败，请检查", checks.getFunctionItemErrMsgMap().get(4).get(12));
        assertEquals("业务对象无“bonus”字段属性\n", checks.getFieldPermInitValidateBO().getErrMsgMap().get(4));

        DynamicObject record = HostTestSupport.row("hrcs_perminitrecord", 950);
        assertEquals(2, record.getInt("initnumber"));
        DynamicObject admin = record.getDynamicObjectCollection("rolebaseentry").get(0);
        assertEquals("R_PAYADMIN", admin.getString("rbase_number"));
        // Property and use scope are stored as codes, not as the sheet's text.
        assertEquals("1", admin.getString("rbase_property"));
        assertEquals("1", admin.getString("rbase_usescope"));
        // The view open scope keeps both groups given in the cell.
        assertEquals(2, admin.getDynamicObjectCollection("rbase_openscopeview").size());
        assertEquals(3, record.getDynamicObjectCollection("rolefuncentry").size());
        assertEquals(2, record.getDynamicObjectCollection("roledimentry").size());
        DynamicObjectCollection ranges = record.getDynamicObjectCollection("roledataentry");
        assertEquals(2, ranges.get(0).getDynamicObjectCollection("rdata_orgrange").size());
        assertEquals(2, ranges.get(1).getDynamicObjectCollection("roledatavalentry").size());
        DynamicObjectCollection fields = record.getDynamicObjectCollection("rolefieldentry");
        assertEquals(1, fields.size());
        // Write permission is stored as the code "0".
        assertEquals("0", fields.get(0).getString("rfield_canwrite"));
    }

    @Test
    void theRoleImportLeavesItsProgressAndEachSheetsCountsOnThePage() {
        host.FormPage page = page();
        WorkbookImport.roles(rows(sheet), 950L, page);

        // Progress is a JSON string under the page cache key Cached_Import_Logger.
        JSONObject progress = JSONObject.parseObject(page.getPageCache().get("Cached_Import_Logger"));
        assertEquals(100, progress.getIntValue("progress"));
        // Row totals per sheet, in sheet order.
        assertEquals(Arrays.asList(2, 1, 2, 2, 1), Arrays.asList(progress.getInteger("importRoleList"), progress.getInteger("importRoleFunc"),
            progress.getInteger("importRoleDim"), progress.getInteger("importRoleDataRange"), progress.getInteger("importRoleFp")));
        // The keys ending in F give failed counts, which equal the errorRolesPerSheet of the first
        // test.
        assertEquals(Arrays.asList(1, 1, 0, 0, 1), Arrays.asList(progress.getInteger("importRoleListF"), progress.getInteger("importRoleFuncF"),
            progress.getInteger("importRoleDimF"), progress.getInteger("importRoleDataRangeF"), progress.getInteger("importRoleFpF")));
    }

    @Test
    void roleRowsMustBeNewUniqueAndConsistent() {
        JSONArray rows = new JSONArray();
        rows.add(row("importRoleList", 3, values(0), "roleNumber", "R_DUP"));
        // Two rows with the same role number both fail, not just the second.
        rows.add(row("importRoleList", 4, values(1), "roleNumber", "R_DUP"));
        // A flag value given where the role needs none fails.
        rows.add(row("importRoleList", 5, values(1), "roleNumber", "R_X1", "roleName_zh_CN", "X1", "roleCBisIntersection", "自定义范围受角色限制"));
        // AG01 exists and AG09 does not; only the unknown value is named.
        rows.add(row("importRoleList", 6, values(0), "roleNumber", "R_X2", "roleName_zh_CN", "X2", "openRangeWithView", "AG01;AG09"));
        // A private role must not name any open range.
        rows.add(row("importRoleList", 7, values(1), "roleNumber", "R_X3", "roleName_zh_CN", "X3", "useScope", "私有", "openRangeWithEdit", "AG01"));
        // Removing the Chinese name leaves a required cell empty; it is logged while the rows are
        // read, not in the role message map.
        rows.add(row("importRoleList", 8, values(1), "roleNumber", "R_X4", "roleName_zh_CN", null));
        Map<String, Object> result = WorkbookImport.roles(rows(rows), 950L, page());

        Map<Integer, String> errors = checks(result).getRoleErrMsgMap();
        assertEquals("“角色编码”重复，请检查\n", errors.get(3));
        assertEquals("“角色编码”重复，请检查\n", errors.get(4));
        assertEquals("“自定义范围是否受限于角色范围”无需设值，请检查\n", errors.get(5));
        assertEquals("“角色公开范围（查看)”的值“AG09”不存在，请检查\n", errors.get(6));
        assertEquals("公开状态值为“私有”时无需设置“角色公开范围(查看)”和“角色公开范围(编辑)”\n", errors.get(7));
        // an empty required cell is logged while the rows are read
        @SuppressWarnings("unchecked")
        Map<String, Map<Integer, String>> empty = (Map<String, Map<Integer, String>>) result.get("emptyCells");
        assertEquals("角色名称为必填项，不允许为空；", empty.get("importRoleList").get(8));
        // Every role row failed, so no role base entry is saved.
        assertTrue(HostTestSupport.row("hrcs_perminitrecord", 950).getDynamicObjectCollection("rolebaseentry").isEmpty());
    }

    @Test
    void aBadCheckMarkDropsTheItemAndLeavesItsRoleWithoutFunctions() {
        // Sheet index 2 is left out, so the third picked row is sheet index 3, which rows.set then
        // replaces.
        JSONArray rows = pick(new int[] {0, 1, 3, 4, 5, 6, 7, 8});
        // The R_PAYVIEW column holds "x" instead of a check mark, so the item is dropped.
        rows.set(2, row("importRoleFunc", 4, values(3), "R_PAYVIEW", "x"));
        Map<String, Object> result = WorkbookImport.roles(rows(rows), 950L, page());

        @SuppressWarnings("unchecked")
        Map<Integer, java.util.List<?>> badChecks = (Map<Integer, java.util.List<?>>) result.get("badChecks");
        // Each bad check is logged under its row as a pair of a column number and a message.
        assertEquals("(11,存在错误数据，请按要求打√选择权限项)", badChecks.get(4).get(0).toString());
        PermRoleInitValidateBO checks = checks(result);
        // with its only row dropped, the sheet starts with an empty placeholder item on row 4
        assertEquals("以下值错误，请检查“应用编码”“业务对象编码”“权限项”", checks.getFunctionItemErrMsgMap().get(4).get(0));
        // The role whose only item was dropped has no function item left.
        assertEquals("\n角色未勾选功能权限项", checks.getFunctionItemErrMsgMap().get(4).get(11));
        // The dimension and data range rows of that role report the failed function sheet instead
        // of their own checks.
        assertEquals("【角色功能权限】页签导入失败，请检查", checks.getDimErrMsgBO().getErrMsgMap().get(4));
        assertEquals("【角色功能权限】页签导入失败，请检查", checks.getDataRangeInitValidateBO().getErrMsgMap().get(4));
    }

    @Test
    void twoRolesMaySetTheSameFieldButOneRoleOnlyOnce() {
        // Sheet index 10 with its field changed to salary gives the same field to a different
        // role, which is allowed.
        JSONObject otherRole = row("importRoleFp", 4, values(10), "fieldNumber", "salary");
        // A copy of sheet index 9 for the same role and field, with edit allowed, repeats a field
        // for one role.
        JSONObject sameRole = row("importRoleFp", 5, values(9), "edit", "允许");
        Map<String, Object> result = WorkbookImport.roles(rows(pick(new int[] {0, 1, 3, 4, 5, 6, 7, 8, 9}, otherRole)), 950L, page());
        assertTrue(checks(result).getFieldPermInitValidateBO().getErrMsgMap().isEmpty());
        // Both roles' field rows are saved.
        assertEquals(2, HostTestSupport.row("hrcs_perminitrecord", 950).getDynamicObjectCollection("rolefieldentry").size());

        result = WorkbookImport.roles(rows(pick(new int[] {0, 1, 3, 4, 5, 6, 7, 8, 9}, sameRole)), 950L, page());
        Map<Integer, String> errors = checks(result).getFieldPermInitValidateBO().getErrMsgMap();
        // The duplicate is logged on both rows, 3 and 5, with the same message naming the entity.
        assertEquals("角色在“hrpi_employee”业务对象下，存在相同字段属性，请检查数据", errors.get(3));
        assertEquals(errors.get(3), errors.get(5));
    }

    @Test
    void dataRangesMustAgreeNameKnownValuesAndExistWhereTheRoleNeedsThem() {
        // A second range row for the same role function with other orgs makes both range rows
        // fail.
        JSONObject otherOrgs = row("importRoleDataRange", 5, values(7), "orgRange", "ORG201");
        // EG01 exists and EG09 does not, so only EG09 is named.
        JSONObject unknownValue = row("importRoleDataRange", 4, values(8), "EMPGROUP", "EG01;EG09");
        Map<String, Object> result = WorkbookImport.roles(rows(pick(new int[] {0, 1, 3, 4, 5, 6, 7}, otherOrgs, unknownValue)), 950L, page());

        Map<Integer, String> errors = checks(result).getDataRangeInitValidateBO().getErrMsgMap();
        assertEquals("当前角色职能下，业务组织范围不一致", errors.get(3));
        assertEquals("当前角色职能下，业务组织范围不一致", errors.get(5));
        assertEquals("“用工类型”的“EG09”值不存在，请检查数据\n", errors.get(4));

        // a role that allows no custom range has to bring its own range
        result = WorkbookImport.roles(rows(pick(new int[] {0, 1, 3, 4, 5, 6, 7})), 950L, page());
        // The lack message is kept apart from the row messages, and there is exactly one.
        assertEquals(Arrays.asList("当前角色在《角色基本信息》中设置了“不允许自定义范围”，必须设置数据范围；"),
            new java.util.ArrayList<>(checks(result).getDataRangeInitValidateBO().getLackMsgMap().values()));
    }
}
