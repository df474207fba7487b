// Stand-in for the rule engine's check of a saved condition (see host.RuleConditions).
package kd.bos.ext.hr.ruleengine.utils;

import host.RuleConditions;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;

public class RuleValidateUtil {
    private RuleValidateUtil() {
    }

    public static RuleValidateInfo validCondition(String condition, boolean allowEmptyValue) {
        RuleValidateInfo info = new RuleValidateInfo();
        info.getMsgList().addAll(RuleConditions.problems(RuleConditions.parse(condition), allowEmptyValue));
        return info;
    }
}
