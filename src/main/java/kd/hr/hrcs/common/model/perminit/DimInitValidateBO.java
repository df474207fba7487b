/*
 * Carries the result of checking the role dimension sheet; each field stays null until its setter
 * is called. PermRoleInitValidateBO counts this object's allErrorRoleNumSet for the dimension tab,
 * treating null as zero, and reads errorRoleNumSet not at all.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.Map;
import java.util.Set;

/**
 * Result of the role dimension sheet check: messages by row, missing dimensions by role, and the roles that failed.
 */
public class DimInitValidateBO {

    /**
     * Keyed by sheet row number, holding one message per row number.
     */
    private Map<Integer, String> errMsgMap;
    /**
     * Keyed by the row model itself; neither DimAndDataRangeBaseModel nor PermInitBaseModel
     * overrides equals or hashCode, so keys match by object identity.
     */
    private Map<DimAndDataRangeBaseModel, String> lackMsgMap;
    private Set<String> errorRoleNumSet;
    private Set<String> allErrorRoleNumSet;

    public Map<Integer, String> getErrMsgMap() {
        return errMsgMap;
    }

    public void setErrMsgMap(Map<Integer, String> errMsgMap) {
        this.errMsgMap = errMsgMap;
    }

    public Map<DimAndDataRangeBaseModel, String> getLackMsgMap() {
        return lackMsgMap;
    }

    public void setLackMsgMap(Map<DimAndDataRangeBaseModel, String> lackMsgMap) {
        this.lackMsgMap = lackMsgMap;
    }

    public Set<String> getErrorRoleNumSet() {
        return errorRoleNumSet;
    }

    public void setErrorRoleNumSet(Set<String> errorRoleNumSet) {
        this.errorRoleNumSet = errorRoleNumSet;
    }

    public Set<String> getAllErrorRoleNumSet() {
        return allErrorRoleNumSet;
    }

    public void setAllErrorRoleNumSet(Set<String> allErrorRoleNumSet) {
        this.allErrorRoleNumSet = allErrorRoleNumSet;
    }
}
