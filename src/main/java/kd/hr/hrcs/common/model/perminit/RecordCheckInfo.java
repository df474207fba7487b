/*
 * Holds the lookup data that the user permission import checks its rows against. It is filled
 * through the setters before the checks read it through the getters. All four fields stay null
 * until set. The getters return the stored collections themselves, so a change made through one
 * reader is seen by every other reader.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the user permission import checks rows against: the roles' data, the users' permission files and the user-role-org combinations.
 */
public class RecordCheckInfo {

    private Map<String, RoleInfoData> roleExcelData;
    private Map<String, List<ObjStatus>> userPermFile;
    private Map<String, String> userRoleOrgDataScopeMap;
    private Set<String> userRoleOrgSet;

    public Map<String, RoleInfoData> getRoleExcelData() {
        return roleExcelData;
    }

    public void setRoleExcelData(Map<String, RoleInfoData> roleExcelData) {
        this.roleExcelData = roleExcelData;
    }

    public Map<String, List<ObjStatus>> getUserPermFile() {
        return userPermFile;
    }

    public void setUserPermFile(Map<String, List<ObjStatus>> userPermFile) {
        this.userPermFile = userPermFile;
    }

    public Map<String, String> getUserRoleOrgDataScopeMap() {
        return userRoleOrgDataScopeMap;
    }

    public void setUserRoleOrgDataScopeMap(Map<String, String> userRoleOrgDataScopeMap) {
        this.userRoleOrgDataScopeMap = userRoleOrgDataScopeMap;
    }

    public Set<String> getUserRoleOrgSet() {
        return userRoleOrgSet;
    }

    public void setUserRoleOrgSet(Set<String> userRoleOrgSet) {
        this.userRoleOrgSet = userRoleOrgSet;
    }
}
