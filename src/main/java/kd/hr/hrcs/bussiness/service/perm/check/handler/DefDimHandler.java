/*
 * Builds the filter for plain dimensions. The granted values are used directly as the allowed ids,
 * as strings or as longs depending on propType. When the role rule uses the history model, the
 * values are taken as boids and replaced by the ids of matching rows in the dimension entity.
 */
package kd.hr.hrcs.bussiness.service.perm.check.handler;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;

public class DefDimHandler extends AbstractDimQFilterHandler {

    @Override
    public QFilter buildDimValueQFilter(String entityNum, String propKey, String propType, List<DimValue> dimValues,
        RoleRuleInfo roleRuleInfo, Map<String, Object> customParam) {

        if (isContainAll(dimValues)) {
            return null;
        }

        Set<String> strValues = dimValueToStringList(dimValues);
        String qfilterPropKey = buildQfilterPropKey(entityNum, propKey, customParam);
        if (isNotFilterProperty(qfilterPropKey)) {
            return null;
        }
        if (HRStringUtils.equalsIgnoreCase(propType, "string")) {
            // Under the history model the string lookup also requires initstatus 2, unlike the
            // long lookup below.
            if (roleRuleInfo.isHisModel()) {
                strValues = convertBoIdToFidsString(roleRuleInfo.getDimEntityNumber(), strValues);
            }
            return new QFilter(qfilterPropKey, "in", strValues);
        }
        // The numeric path converts the value strings to longs before any boid lookup.
        Set<Long> ids = PermRoleUtil.str2LongSet(strValues);
        if (roleRuleInfo.isHisModel()) {
            ids = convertBoIdToFidsLong(roleRuleInfo.getDimEntityNumber(), ids);
        }
        return new QFilter(qfilterPropKey, "in", ids);
    }

}
