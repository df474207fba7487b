/*
 * Serializable holder tying one data rule to a property of a business object, as a row of the base
 * data rule map kept per entity. All four fields are Strings, so the model itself does not check
 * their format.
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;

/**
 * A data rule of a role on a base data property (and its base data entity) of an entity.
 */
public class RoleBdDataRuleEntryModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String businessObject;
    private String dataRuleId;
    private String property;
    private String propertyNum;

    /**
     * Leaves every field null until the setters fill it.
     */
    public RoleBdDataRuleEntryModel() {
    }

    /**
     * The four parameters are all Strings in the order business object, data rule, property,
     * property number. Swapped arguments still compile, so callers must keep this order.
     */
    public RoleBdDataRuleEntryModel(String businessObject, String dataRuleId, String property, String propertyNum) {
        this.businessObject = businessObject;
        this.dataRuleId = dataRuleId;
        this.property = property;
        this.propertyNum = propertyNum;
    }

    public String getBusinessObject() {
        return businessObject;
    }

    public void setBusinessObject(String businessObject) {
        this.businessObject = businessObject;
    }

    public String getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(String dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getPropertyNum() {
        return propertyNum;
    }

    public void setPropertyNum(String propertyNum) {
        this.propertyNum = propertyNum;
    }
}
