/*
 * Reads two lookup tables as maps from string ids to sets of string ids: function type to its
 * business fields, and business field to its app. Both queries hand their flat rows to one
 * grouping step, which merges rows that share a key and keeps the order in which keys first
 * appear.
 */
package kd.hr.hrcs.bussiness.formula;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 公式数据查询：函数分类原有的业务领域、业务领域所属的应用
 */
public class FormulaDBHelper {

    private static final String ENTITY_FUNCTION_TYPE = "hrcs_functiontype";

    private static final String ENTITY_BUSINESS_FIELD = "hrcs_businessfield";

    private FormulaDBHelper() {
    }

    /**
     * 函数分类 映射 业务领域：key 函数分类ID，value 其业务领域ID
     */
    public static Map<String, Set<String>> queryFunctiontypeMapBusinessfield() {
        // Rows with no business field are filtered out, so a function type without one is absent
        // from the map rather than mapped to a set holding null.
        DynamicObject[] rows = new HRBaseServiceHelper(ENTITY_FUNCTION_TYPE).queryOriginalArray(
                "id,businessfield.fbasedataid.id businessfieldid",
                new QFilter[]{new QFilter("businessfield.fbasedataid.id", "is not null", null)});
        return group(rows, "id", "businessfieldid");
    }

    /**
     * 业务领域 映射 应用：key 业务领域ID，value 其应用ID
     */
    public static Map<String, Set<String>> queryBusinessFieldMapApp() {
        // Business fields with no app are excluded the same way, so a missing key means the field
        // has no app.
        DynamicObject[] rows = new HRBaseServiceHelper(ENTITY_BUSINESS_FIELD).queryOriginalArray(
                "id,bizapp.id bizappid", new QFilter[]{new QFilter("bizapp.id", "is not null", null)});
        return group(rows, "id", "bizappid");
    }

    private static Map<String, Set<String>> group(DynamicObject[] rows, String keyField, String valueField) {
        // The row count is an upper bound on the number of distinct keys, so it serves as the
        // initial capacity.
        Map<String, Set<String>> result = new LinkedHashMap<>(rows.length);
        for (DynamicObject row : rows) {
            // computeIfAbsent creates the set when a key is first seen, and later rows add to it,
            // with repeats dropped. Rows (1,a), (1,b), (2,a), (1,a) give {1=[a,b], 2=[a]}.
            result.computeIfAbsent(row.getString(keyField), k -> new LinkedHashSet<>()).add(row.getString(valueField));
        }
        return result;
    }
}
