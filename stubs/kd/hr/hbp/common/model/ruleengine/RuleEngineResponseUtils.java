// Stand-in for the HR base platform's reader of rule-engine answers: a map of one scene answer
// ({serialNumber, responseCode, errorMsg, policyResults: [{policyNumber, ruleResults:
// [{ruleNumber, matchResults}]}]}) as a SceneResult.
package kd.hr.hbp.common.model.ruleengine;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RuleEngineResponseUtils {
    private RuleEngineResponseUtils() {
    }

    @SuppressWarnings("unchecked")
    public static SceneResult transferToSceneResult(Map<String, Object> map) {
        SceneResult scene = new SceneResult();
        scene.setSerialNumber(text(map.get("serialNumber")));
        scene.setResponseCode(text(map.get("responseCode")));
        scene.setErrorMsg(text(map.get("errorMsg")));
        for (Map<String, Object> policyMap : list(map.get("policyResults"))) {
            PolicyResult policy = new PolicyResult();
            policy.setPolicyNumber(text(policyMap.get("policyNumber")));
            for (Map<String, Object> ruleMap : list(policyMap.get("ruleResults"))) {
                RuleResult rule = new RuleResult();
                rule.setRuleNumber(text(ruleMap.get("ruleNumber")));
                Object matches = ruleMap.get("matchResults");
                if (matches instanceof Map) {
                    rule.getMatchResults().putAll((Map<String, Object>) matches);
                }
                policy.getRuleResults().add(rule);
            }
            scene.getPolicyResults().add(policy);
        }
        return scene;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return value instanceof List ? (List<Map<String, Object>>) value : Collections.emptyList();
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
