// Stand-in for the platform's field control rule of one main org (business unit).
package kd.bos.permission.api;

import java.io.Serializable;

public class FieldControlRuleDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private FieldControlRule fieldControlRule;
    private Long mainOrgId;
    private String dimType;

    public FieldControlRule getFieldControlRule() {
        return fieldControlRule;
    }

    public void setFieldControlRule(FieldControlRule fieldControlRule) {
        this.fieldControlRule = fieldControlRule;
    }

    public Long getMainOrgId() {
        return mainOrgId;
    }

    public void setMainOrgId(Long mainOrgId) {
        this.mainOrgId = mainOrgId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }
}
