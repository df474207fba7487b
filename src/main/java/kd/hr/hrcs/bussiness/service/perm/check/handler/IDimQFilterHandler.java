/*
 * Contract for turning a dimension's granted values into a filter on an entity property; the shown
 * handlers return null when no restriction applies.
 */
package kd.hr.hrcs.bussiness.service.perm.check.handler;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;

public interface IDimQFilterHandler {
    QFilter buildDimValueQFilter(String entityNum, String propKey, String propType, List<DimValue> dimValues,
                                        RoleRuleInfo roleRuleInfo, Map<String, Object> customParam);

}
