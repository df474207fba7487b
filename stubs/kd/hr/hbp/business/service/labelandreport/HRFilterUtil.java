// Stand-in for the HR base platform's conversion of a saved HR filter condition into a query
// filter on a report's fields: a condition's param names a field as "<alias>.<field path>" (or by
// its alias); conditions on fields not among the given ones are left out.
package kd.hr.hbp.business.service.labelandreport;

import java.util.List;

import com.alibaba.fastjson.JSON;

import host.RuleConditions;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class HRFilterUtil {
    private HRFilterUtil() {
    }

    public static QFilter condition2QFilter4HRReport(String condition, String queryFieldBoJson) {
        List<QueryFieldCommonBo> fields = JSON.parseArray(queryFieldBoJson, QueryFieldCommonBo.class);
        return RuleConditions.toFilter(RuleConditions.parse(condition), c -> {
            for (QueryFieldCommonBo field : fields) {
                String alias = field.getFieldAlias();
                if (alias == null) {
                    continue;
                }
                if (alias.equals(c.getParam()) || (alias.split("\\.")[0] + "." + field.getFieldPath()).equals(c.getParam())) {
                    return alias;
                }
            }
            return null;
        });
    }
}
