package kd.hr.hrcs.bussiness.service.perm.check;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.MethodSource;
import kd.hr.hrcs.common.model.RoleRuleInfo;

/**
 * Checks on the dimension data of the permission checks.
 */
public class PermDimDataCheckService {

    private PermDimDataCheckService() {
    }

    /**
     * Keeps, in place, only the role rules whose dimension the entity control authorises for this
     * method source: those authorised for all sources or for this one. A role keeps its (possibly
     * empty) rule list.
     */
    public static void filterDimAuthRange(Map<String, List<RoleRuleInfo>> roleDimPropRelat, String methodSource) {
        // The lists are changed in place, so they must be mutable. A role whose rules all drop
        // stays as a key with an empty list, which groupsFilter reads as no condition.
        roleDimPropRelat.values().forEach(rules -> rules.removeIf(rule ->
            !HRStringUtils.equals(rule.getAuthRange(), MethodSource.METHOD_ALL.getCode())
                && !HRStringUtils.equals(rule.getAuthRange(), methodSource)));
    }
}
