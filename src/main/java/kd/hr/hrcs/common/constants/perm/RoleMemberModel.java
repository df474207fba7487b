/*
 * Bundles a role id with the member details to assign to it. The list is stored as given and is
 * null until set.
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.List;

/**
 * Members to assign to a role.
 */
public class RoleMemberModel {

    private String roleId;
    private List<RoleMemberDetailModel> details;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public List<RoleMemberDetailModel> getDetails() {
        return details;
    }

    public void setDetails(List<RoleMemberDetailModel> details) {
        this.details = details;
    }
}
