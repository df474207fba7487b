// Stand-in for the rule engine's expression entry: a condition name and the logic after it.
package kd.bos.ext.hr.ruleengine.infos;

public class ConditionExpressInfo {
    private String name;
    private String logical;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogical() {
        return logical;
    }

    public void setLogical(String logical) {
        this.logical = logical;
    }
}
