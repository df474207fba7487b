// Stand-in for the HR base platform's result of one matched rule: the rule's outputs by name.
package kd.hr.hbp.common.model.ruleengine;

import java.util.LinkedHashMap;
import java.util.Map;

public class RuleResult {
    private String ruleNumber;
    private Map<String, Object> matchResults = new LinkedHashMap<>();

    public String getRuleNumber() {
        return ruleNumber;
    }

    public void setRuleNumber(String ruleNumber) {
        this.ruleNumber = ruleNumber;
    }

    public Map<String, Object> getMatchResults() {
        return matchResults;
    }

    public void setMatchResults(Map<String, Object> matchResults) {
        this.matchResults = matchResults;
    }
}
