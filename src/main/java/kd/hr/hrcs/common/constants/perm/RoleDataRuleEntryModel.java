/*
 * Serializable record of one data rule applied to a business object for a list of permission
 * items. It is filled through either the full constructor or the no-arg constructor followed by
 * setters.
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.List;

/**
 * A data rule of a role on an entity (business object) for some permission items.
 */
public class RoleDataRuleEntryModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String businessObject;
    /**
     * The field is declared as a List, so serializing this model fails with
     * NotSerializableException if the list instance stored here is not itself serializable.
     */
    private List<String> permItem;
    private String dataRuleId;

    public RoleDataRuleEntryModel() {
    }

    /**
     * Keeps the caller's list itself, so later changes to that list also change this entry's
     * permission items.
     */
    public RoleDataRuleEntryModel(String businessObject, List<String> permItem, String dataRuleId) {
        this.businessObject = businessObject;
        this.permItem = permItem;
        this.dataRuleId = dataRuleId;
    }

    public String getBusinessObject() {
        return businessObject;
    }

    public void setBusinessObject(String businessObject) {
        this.businessObject = businessObject;
    }

    public List<String> getPermItem() {
        return permItem;
    }

    public void setPermItem(List<String> permItem) {
        this.permItem = permItem;
    }

    public String getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(String dataRuleId) {
        this.dataRuleId = dataRuleId;
    }
}
