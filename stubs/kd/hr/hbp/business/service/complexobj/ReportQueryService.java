// Stand-in for the HR base platform's query of a complex object: the rows of the main entity,
// each joined to the rows of the joined entities that pass the join conditions (an inner join
// drops a row without partner, any other join keeps it), filtered by the context's filters and
// given as maps of the selected fields by alias. A path starts with an entity alias or number
// ("emp.org.id"); a path without one reads the main entity ("id").
package kd.hr.hbp.business.service.complexobj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import host.Paths;
import host.RuleConditions;
import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

public class ReportQueryService {
    private static final String MAIN = "$main";
    private final HRComplexObjContext context;

    public ReportQueryService(HRComplexObjContext context) {
        if (context == null || context.getEntityNumber() == null) {
            throw new IllegalArgumentException("a complex object query needs a main entity");
        }
        this.context = context;
    }

    public List<Map<String, Object>> queryMap(int start, int limit) {
        List<Map<String, DynamicObject>> rows = new ArrayList<>();
        for (DynamicObject main : Store.find(context.getEntityNumber(), null, null, -1)) {
            Map<String, DynamicObject> binding = new HashMap<>();
            binding.put(MAIN, main);
            binding.put(context.getEntityNumber(), main);
            rows.add(binding);
        }
        for (HRComplexObjJoinRelation relation : context.getJoinRelationList()) {
            rows = join(rows, relation);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        int skipped = 0;
        for (Map<String, DynamicObject> binding : rows) {
            if (!passes(binding)) {
                continue;
            }
            if (skipped++ < start) {
                continue;
            }
            if (result.size() >= limit) {
                break;
            }
            Map<String, Object> row = new LinkedHashMap<>();
            for (HRComplexObjFieldInfo field : context.getComplexObjFieldInfoList()) {
                List<Object> values = values(binding, field.getFullPath());
                row.put(field.getAlias(), convert(values.isEmpty() ? null : Values.plain(values.get(0)), field.getDataType()));
            }
            result.add(row);
        }
        return result;
    }

    private boolean passes(Map<String, DynamicObject> binding) {
        if (context.getQfilterList() == null) {
            return true;
        }
        for (QFilter filter : context.getQfilterList()) {
            if (filter != null && !filter.test(path -> values(binding, path))) {
                return false;
            }
        }
        return true;
    }

    private static List<Map<String, DynamicObject>> join(List<Map<String, DynamicObject>> rows, HRComplexObjJoinRelation relation) {
        if (relation.getEntityAlias() != null) {
            for (Map<String, DynamicObject> binding : rows) {
                binding.putIfAbsent(relation.getEntityAlias(), binding.get(relation.getEntityNumber()));
            }
        }
        List<DynamicObject> partners = Store.find(relation.getJoinEntityNumber(), null, null, -1);
        boolean inner = relation.getJoinType() != null && relation.getJoinType().toLowerCase(Locale.ROOT).contains("inner");
        List<Map<String, DynamicObject>> joined = new ArrayList<>();
        for (Map<String, DynamicObject> binding : rows) {
            boolean found = false;
            for (DynamicObject partner : partners) {
                Map<String, DynamicObject> candidate = new HashMap<>(binding);
                candidate.put(relation.getJoinEntityAlias(), partner);
                candidate.putIfAbsent(relation.getJoinEntityNumber(), partner);
                if (on(candidate, relation.getCondition())) {
                    joined.add(candidate);
                    found = true;
                }
            }
            if (!found && !inner) {
                Map<String, DynamicObject> candidate = new HashMap<>(binding);
                candidate.put(relation.getJoinEntityAlias(), null);
                joined.add(candidate);
            }
        }
        return joined;
    }

    /** The conditions in order, each joined to those before it by its own logic ("and"/"or"). */
    private static boolean on(Map<String, DynamicObject> binding, List<HRComplexObjConditionRow> conditions) {
        Boolean result = null;
        for (HRComplexObjConditionRow condition : conditions) {
            List<Object> left = values(binding, condition.getLeftField());
            Object right = condition.isRightFieldItem() ? first(values(binding, condition.getRight())) : condition.getRight();
            boolean one = RuleConditions.compare(first(left), condition.getCompareOp(), right);
            result = result == null ? one : "or".equalsIgnoreCase(condition.getLogicOp()) ? result || one : result && one;
        }
        return result == null || result;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : Values.plain(values.get(0));
    }

    private static List<Object> values(Map<String, DynamicObject> binding, String path) {
        if (path == null) {
            return Collections.emptyList();
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        if (binding.containsKey(head) && !MAIN.equals(head)) {
            DynamicObject row = binding.get(head);
            if (row == null) {
                return Collections.emptyList();
            }
            return dot < 0 ? Collections.singletonList(row.getPkValue()) : Paths.values(row, path.substring(dot + 1), null);
        }
        return Paths.values(binding.get(MAIN), path, null);
    }

    private static Object convert(Object value, DataTypeEnum type) {
        if (value == null || type == null || (value instanceof String && ((String) value).isEmpty())) {
            return value;
        }
        switch (type) {
            case LONG:
                return Values.toLong(value);
            case INTEGER:
                return Values.toLong(value).intValue();
            case DECIMAL:
                return Values.toDecimal(value);
            case BOOLEAN:
                return Values.toBoolean(value);
            case DATE:
                return Values.toDate(value);
            default:
                return value;
        }
    }
}
