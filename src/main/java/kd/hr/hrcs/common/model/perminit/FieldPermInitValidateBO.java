package kd.hr.hrcs.common.model.perminit;

import java.util.Map;
import java.util.Set;

/**
 * Result of the role field permission sheet check: messages by row and the roles that failed.
 */
public class FieldPermInitValidateBO {

    /**
     * Keys are sheet row numbers.
     */
    private Map<Integer, String> errMsgMap;
    /**
     * PermRoleInitValidateBO counts this set as the field tab's error count. A null set counts as
     * zero.
     */
    private Set<String> allErrorRoleNumSet;

    public Map<Integer, String> getErrMsgMap() {
        return errMsgMap;
    }

    public void setErrMsgMap(Map<Integer, String> errMsgMap) {
        this.errMsgMap = errMsgMap;
    }

    public Set<String> getAllErrorRoleNumSet() {
        return allErrorRoleNumSet;
    }

    public void setAllErrorRoleNumSet(Set<String> allErrorRoleNumSet) {
        this.allErrorRoleNumSet = allErrorRoleNumSet;
    }
}
