package kd.hr.hrcs.common.model.perminit;

import java.util.Map;
import java.util.Set;

/**
 * Result of the role data range sheet check: messages by row, missing ranges by role, and the roles that failed.
 */
public class DataRangeInitValidateBO {

    /**
     * Keys are sheet row numbers, and each value is that row's message.
     */
    private Map<Integer, String> errMsgMap;
    private Map<DimAndDataRangeBaseModel, String> lackMsgMap;
    /**
     * PermRoleInitValidateBO counts this set as the data range tab's error count. A null set
     * counts as zero.
     */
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

    public Set<String> getAllErrorRoleNumSet() {
        return allErrorRoleNumSet;
    }

    public void setAllErrorRoleNumSet(Set<String> allErrorRoleNumSet) {
        this.allErrorRoleNumSet = allErrorRoleNumSet;
    }
}
