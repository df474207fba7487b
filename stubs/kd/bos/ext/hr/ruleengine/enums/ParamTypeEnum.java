// Stand-in for the rule engine's types of scene parameters.
package kd.bos.ext.hr.ruleengine.enums;

public enum ParamTypeEnum {
    STRING("string"), INTEGER("int"), DECIMAL("decimal"), BOOLEAN("boolean"), DATE("date"), BASEDATA("basedata"),
    ENUM("enum");

    private final String value;

    ParamTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
