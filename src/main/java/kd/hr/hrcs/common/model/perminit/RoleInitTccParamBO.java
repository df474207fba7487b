package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What the two-phase role creation hands to each phase: the import record row and the generated role id of each role number.
 */
public class RoleInitTccParamBO implements Serializable {

    /**
     * Both phases must read the same serialised form, so keep this value unchanged.
     */
    private static final long serialVersionUID = 1L;

    private DynamicObject dynamicObject;
    /**
     * Role number to generated role id, both as text. Null until set.
     */
    private Map<String, String> roleNumberKeyMap;

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public Map<String, String> getRoleNumberKeyMap() {
        return roleNumberKeyMap;
    }

    public void setRoleNumberKeyMap(Map<String, String> roleNumberKeyMap) {
        this.roleNumberKeyMap = roleNumberKeyMap;
    }
}
