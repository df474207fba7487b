/*
 * Builds the spreadsheet rows, pages and log lookups shared by the permission import tests. A
 * sheet is a JSON array of objects holding "sheet", "rowNum" and "values". row copies the values
 * of one fixture row and changes some of them, so a test can vary one cell without touching the
 * shared sheet. rows hands the array to HostMain.importRows to get ImportBillData. log reads one
 * sheet's messages out of an import result.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.FormPage;
import host.HostMain;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.hr.hrcs.bussiness.HostTestSupport;

/** Spreadsheet rows of the permission import tests, read as the start command reads them. */
final class PermInitTestRows {

    private PermInitTestRows() {
    }

    static JSONArray sheet(String resource) {
        return JSON.parseArray(HostTestSupport.read(resource));
    }

    /** A row of the sheet with some values replaced (null removes a value). */
    static JSONObject row(String sheet, int rowNum, JSONObject values, Object... keyValues) {
        // The clone copies the top-level map, so put and remove on the copy leave the fixture row
        // unchanged.
        JSONObject copy = (JSONObject) values.clone();
        // keyValues is read as key, value pairs; an odd length makes keyValues[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] == null) {
                copy.remove((String) keyValues[i]);
            } else {
                copy.put((String) keyValues[i], keyValues[i + 1]);
            }
        }
        // The new row has the same three keys as the fixture rows, so it can be mixed into a sheet
        // with them.
        JSONObject row = new JSONObject();
        row.put("sheet", sheet);
        row.put("rowNum", rowNum);
        row.put("values", copy);
        return row;
    }

    static List<ImportBillData> rows(JSONArray rows) {
        return HostMain.importRows(rows);
    }

    static FormPage page() {
        // The page names the init record form, as the import expects.
        return FormPage.fromJson(JSON.parseObject("{\"formId\": \"hrcs_perminitrecord\", \"pageId\": \"import\"}"));
    }

    @SuppressWarnings("unchecked")
    static Map<Integer, List<String>> log(Map<String, Object> result, String sheet) {
        // Goes from the result's "logs" map to one sheet's map of row number to messages; the
        // casts are unchecked.
        return (Map<Integer, List<String>>) ((Map<String, Object>) result.get("logs")).get(sheet);
    }
}
