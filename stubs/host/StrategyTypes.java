// Host stand-in part: the implementation class that a strategy type names (hrcs_strategy.classname),
// as the applications owning strategy types provide one. For each organisation it answers the HR
// business unit that the organisation's enabled strategy gives: from the strategy header when all
// fields are asked for, else from the entry of the strategy type's business field.
package host;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class StrategyTypes {
    public Map<Long, Map<String, Object>> setResultMap(DynamicObject strategyType, List<?> orgIds, String objectType, Boolean isAllField) {
        boolean emp = "emp".equals(objectType);
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>();
        for (Object orgId : orgIds) {
            List<DynamicObject> rows = Boolean.TRUE.equals(isAllField)
                ? Store.find(emp ? "hrcs_empstrategy" : "hrcs_orgstrategy", new QFilter[] {new QFilter("orgteam", "=", orgId),
                    new QFilter("enable", "=", "1")}, null, 1)
                : Store.find(emp ? "hrcs_empstrentry" : "hrcs_orgstrentry", new QFilter[] {new QFilter("orgteam", "=", orgId),
                    new QFilter("bussinessfield", "=", strategyType.get("bussinessfield.id")), new QFilter("enable", "=", "1")}, null, 1);
            for (DynamicObject row : rows) {
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("hrbu", Values.plain(row.get("hrbu")));
                answer.put("sourceorg", Values.plain(row.get("sourceorg")));
                answer.put("strategy", Boolean.TRUE.equals(isAllField) ? row.getPkValue() : row.get("parent"));
                result.put(Values.toLong(orgId), answer);
            }
        }
        return result;
    }
}
