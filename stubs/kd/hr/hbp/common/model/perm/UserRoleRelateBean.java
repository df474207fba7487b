// Stand-in for the HR base platform's user-role relation of a permission check: the role, its relations and their custom flags.
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UserRoleRelateBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String roleId;
    private final Map<Long, Boolean> userRoleCustomInfo = new HashMap<>();
    private String property;
    private String isIntersection;

    public UserRoleRelateBean(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleId() {
        return roleId;
    }

    public Map<Long, Boolean> getUserRoleCustomInfo() {
        return userRoleCustomInfo;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getIsIntersection() {
        return isIntersection;
    }

    public void setIsIntersection(String isIntersection) {
        this.isIntersection = isIntersection;
    }
}
