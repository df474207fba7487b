/*
 * Builds the filter for the business-unit dimension. It parses each granted value as an org id.
 * For values flagged to contain subordinates, it adds every subordinate org from the org view
 * taken from the role rule. The result is restricted with an "in" filter on the resolved property.
 */
package kd.hr.hrcs.bussiness.service.perm.check.handler;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;

public class BuDimHandler extends AbstractDimQFilterHandler {

    @Override
    public QFilter buildDimValueQFilter(String entityNum, String propKey, String propType, List<DimValue> dimValues,
                                        RoleRuleInfo roleRuleInfo, Map<String, Object> customParam) {
        if (isContainAll(dimValues)) {
            return null;
        }
        // Every dimVal must parse as a long, or a NumberFormatException is thrown before any
        // filter is built.
        Set<Long> allocatedOrgIds =
                dimValues.stream().map(dimValue -> Long.parseLong(dimValue.getDimVal())).collect(Collectors.toSet());
        List<Long> containsSubIds = dimValues.stream().filter(DimValue::isContainsSub)
                .map(dimValue -> Long.parseLong(dimValue.getDimVal())).collect(Collectors.toList());
        String qfilterPropKey = buildQfilterPropKey(entityNum, propKey, customParam);
        if (isNotFilterProperty(qfilterPropKey)) {
            return null;
        }
        // With no value flagged for subordinates, the granted ids are used as they stand and no
        // org service call is made.
        if (CollectionUtils.isEmpty(containsSubIds)) {
            return new QFilter(qfilterPropKey, "in", allocatedOrgIds);
        }
        // The org view used for the subordinate lookup is the role rule's org function id; it must
        // be non-null here.
        String viewId = roleRuleInfo.getOrgFuncId().toString();
        List<Long> subList = OrgServiceHelper.getAllSubordinateOrgs(viewId, containsSubIds, true);
        allocatedOrgIds.addAll(subList);
        return new QFilter(qfilterPropKey, "in", allocatedOrgIds);
    }
}
