/*
 * Tests WorkbookImport.userPermissions, which reads user-permission workbook rows into record 900.
 * Rows come from the sheet fixture, or are copies made with PermInitTestRows.row. The result map
 * holds "saved", a "logs" map per sheet keyed by spreadsheet row number, and "progress". Sheets
 * are importUserR for user roles, importUserDr for data rules, importUserBD for basedata rules and
 * importUserFp for fields. Good rows are saved on the record's entries, and a user role that fails
 * takes its rule and field rows down with it.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import static kd.hr.hrcs.bussiness.service.perm.init.PermInitTestRows.log;
import static kd.hr.hrcs.bussiness.service.perm.init.PermInitTestRows.page;
import static kd.hr.hrcs.bussiness.service.perm.init.PermInitTestRows.row;
import static kd.hr.hrcs.bussiness.service.perm.init.PermInitTestRows.rows;
import static kd.hr.hrcs.bussiness.service.perm.init.PermInitTestRows.sheet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.WorkbookImport;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hrcs.bussiness.HostTestSupport;

class PermInitImportValidateServiceTest {

    /**
     * The fixture sheet is read again before each test; indexes 0 and 1 are user-role rows (custom
     * and role scope), 3 is a data rule row and 6 is a field row.
     */
    private JSONArray sheet;

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/init/userperm.json");
        sheet = sheet("perm/init/userperm-rows.json");
    }

    private JSONObject values(int index) {
        // Gives the values of one fixture row, used as the base for altered copies.
        return sheet.getJSONObject(index).getJSONObject("values");
    }

    private Map<String, Object> importRows(JSONArray rows) throws Exception {
        // Every import targets record 900, using a page on the record form.
        return WorkbookImport.userPermissions(rows(rows), 900L, page());
    }

    @Test
    void theWorkbookIsCheckedAndItsGoodRowsSavedOnTheRecord() throws Exception {
        Map<String, Object> result = importRows(sheet);

        assertEquals(Boolean.TRUE, result.get("saved"));
        // The keys of the log map are the rows' rowNum values, and each value lists that row's
        // messages.
        assertEquals(Arrays.asList("该用户已禁用，不允许分配角色"), log(result, "importUserR").get(5));
        assertEquals(Arrays.asList("数据规则方案已禁用，请检查数据"), log(result, "importUserDr").get(4));
        assertTrue(log(result, "importUserBD").isEmpty());
        assertEquals(Arrays.asList("不允许查看时，只能设置不允许编辑"), log(result, "importUserFp").get(4));
        // Progress holds counts per sheet, next to the overall percentage, which is 100 when the
        // import is done.
        JSONObject progress = (JSONObject) result.get("progress");
        assertEquals(2, progress.getIntValue("importUserR"));
        assertEquals(1, progress.getIntValue("importUserRF"));
        assertEquals(100, progress.getIntValue("progress"));

        DynamicObject record = HostTestSupport.row("hrcs_perminitrecord", 900);
        assertEquals(2, record.getInt("initnumber"));
        DynamicObjectCollection users = record.getDynamicObjectCollection("userdimentry");
        DynamicObject custom = users.get(0);
        assertEquals(1001L, custom.getLong("dim_user.id"));
        // The custom row's org range keeps both orgs, in sheet order.
        assertEquals(Arrays.asList(201L, 202L), custom.getDynamicObjectCollection("dim_orgrange").stream()
            .map(org -> org.getLong("fbasedataid_id")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("71", "72"), custom.getDynamicObjectCollection("userdimvalueentry").stream()
            .map(dim -> dim.getString("dim_dimval")).collect(Collectors.toList()));
        // the role-scope row keeps no range of its own
        assertTrue(users.get(1).getDynamicObjectCollection("dim_orgrange").isEmpty());
        DynamicObject rule = record.getDynamicObjectCollection("userdataruleentry").get(0);
        assertEquals(501L, rule.getLong("dr_datarule.id"));
        // The rule row keeps its permission items as a multi-value list, here the single item
        // PI_VIEW.
        assertEquals("PI_VIEW", rule.getDynamicObjectCollection("dr_permitemmulti").get(0).getString("fbasedataid_id"));
        assertEquals("bos_adminorg", record.getDynamicObjectCollection("userbdentry").get(0).getString("bd_propentnum"));
        DynamicObject field = record.getDynamicObjectCollection("userfieldentry").get(0);
        // The field row allows reading but not writing.
        assertTrue(field.getBoolean("field_canread"));
        assertFalse(field.getBoolean("field_canwrite"));
    }

    @Test
    void aUserRoleThatFailsTakesItsRulesAndFieldsWithIt() throws Exception {
        // the same user, org and role once with each data scope: both rows fail, and so do the
        // rule and field rows of that user role
        JSONArray rows = new JSONArray();
        rows.add(sheet.get(0));
        // Row 6 repeats row 3's user, org and role, but uses role scope, no org range and no
        // dimensions, so the two rows disagree on data scope.
        rows.add(row("importUserR", 6, values(0), "datascope", "与角色范围一致", "buorg", null, "hasDim", "N"));
        rows.add(sheet.get(3));
        rows.add(sheet.get(6));
        Map<String, Object> result = importRows(rows);

        assertEquals(Arrays.asList("用户在相同角色上的数据范围属性需保持一致"), log(result, "importUserR").get(3));
        assertEquals(Arrays.asList("用户在相同角色上的数据范围属性需保持一致"), log(result, "importUserR").get(6));
        // The rule row at row 3 fails only because its user role no longer exists after the
        // conflict.
        assertTrue(log(result, "importUserDr").get(3).get(0).startsWith("【用户角色】不存在用户角色记录"));
        assertTrue(log(result, "importUserFp").get(3).get(0).startsWith("【用户角色】不存在用户角色记录"));
        // nothing passed, so nothing is written on the record
        assertEquals(Boolean.TRUE, result.get("saved"));
        assertTrue(HostTestSupport.row("hrcs_perminitrecord", 900).getDynamicObjectCollection("userdimentry").isEmpty());
    }

    @Test
    void rangesDimensionsAndDatesOfUserRolesAreChecked() throws Exception {
        JSONArray rows = new JSONArray();
        // ORG201 exists but ORG999 does not, and the message quotes only the unknown value.
        rows.add(row("importUserR", 3, values(0), "buorg", "ORG201;ORG999"));
        // A role-scope row that still names an org range is rejected.
        rows.add(row("importUserR", 4, values(1), "buorg", "ORG201"));
        // EG09 is an unknown value of the EMPGROUP dimension on the custom row.
        rows.add(row("importUserR", 6, values(0), "usernum", "U002", "EMPGROUP", "EG01;EG09"));
        // A start date after the row's end date is rejected.
        rows.add(row("importUserR", 7, values(1), "usernum", "U001", "starttime", "2028-01-01"));
        // A role number that does not exist fails with its own message.
        rows.add(row("importUserR", 8, values(1), "usernum", "U001", "orgnum", "HR100", "rolenum", "NO_ROLE"));
        Map<String, Object> result = importRows(rows);

        Map<Integer, List<String>> log = log(result, "importUserR");
        assertEquals(Arrays.asList("【组织范围】的值“ORG999“不存在，请检查数据"), log.get(3));
        assertEquals(Arrays.asList("数据范围属性为【与角色范围一致】，无需设置【组织范围】和【角色维度】，请检查数据"), log.get(4));
        assertEquals(Arrays.asList("【用工类型】的值“EG09“不存在，请检查数据"), log.get(6));
        assertEquals(Arrays.asList("有效结束时间不能早于有效开始时间，请检查数据"), log.get(7));
        assertEquals(Arrays.asList("该角色不存在，请检查数据"), log.get(8));
    }

    @Test
    void repeatedAndUnknownPermissionsOfRulesAndFieldsAreLoggedOnEveryRow() throws Exception {
        JSONArray rows = new JSONArray();
        rows.add(sheet.get(0));
        rows.add(sheet.get(3));
        // Row 4 asks for the view item again plus delete, split on a full-width semicolon: delete
        // is not a permission the role holds, and view now has two rules.
        rows.add(row("importUserDr", 4, values(3), "perm", "查看；删除"));
        rows.add(sheet.get(6));
        // An unchanged copy of the field row at row 4 duplicates row 3, so both rows are logged.
        rows.add(row("importUserFp", 4, values(6)));
        // An unknown field property is reported with the name as given.
        rows.add(row("importUserFp", 5, values(6), "fieldprop", "nosuch"));
        Map<String, Object> result = importRows(rows);

        Map<Integer, List<String>> rules = log(result, "importUserDr");
        assertEquals(Arrays.asList("存在多条“查看”权限项的数据规则方案"), rules.get(3));
        // For one row, the unknown-item message comes before the duplicate message.
        assertEquals(Arrays.asList("角色无业务对象的”删除“权限项", "存在多条“查看”权限项的数据规则方案"), rules.get(4));
        Map<Integer, List<String>> fields = log(result, "importUserFp");
        assertEquals(Arrays.asList("字段属性重复"), fields.get(3));
        assertEquals(Arrays.asList("字段属性重复"), fields.get(4));
        assertEquals(Arrays.asList("业务对象无“nosuch”字段属性，请检查数据"), fields.get(5));
        DynamicObject record = HostTestSupport.row("hrcs_perminitrecord", 900);
        // Every rule and field row failed, so neither entry gets a row.
        assertTrue(record.getDynamicObjectCollection("userdataruleentry").isEmpty());
        assertTrue(record.getDynamicObjectCollection("userfieldentry").isEmpty());
    }
}
