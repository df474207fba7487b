// Stand-in for the HR base platform's scope types of a formula function type.
package kd.hr.hbp.business.service.formula.enums;

public enum ScopeTypeEnum {
    /** 通用 */
    GENERAL("1"),
    /** 自定义 */
    CUSTOMIZE("2");

    private final String value;

    ScopeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
