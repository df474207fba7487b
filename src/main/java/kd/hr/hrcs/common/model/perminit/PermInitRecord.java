/*
 * Gathers the rows of one user permission import: the user role, data rule, base-data rule and
 * field sheets as lists of their row models, plus two maps the conversion fills. PermInitTccParam
 * wraps one of these to hand it to each phase. Every list and map is null until its setter is
 * called, and includeSub is false by default.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A user permission import record: the rows of its sheets and what the conversion works out for them.
 */
public class PermInitRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * One primitive flag for the whole record, default false; OrgRangeBean carries its own
     * includeSub for each organisation.
     */
    private boolean includeSub;
    private List<ImportUserDimModel> userDimModelList;
    private List<ImportUserDataRuleModel> userDataRuleModelList;
    private List<ImportUserBdDataRuleModel> userBdDataRuleModelList;
    private List<ImportUserFieldModel> userFieldModelList;
    /**
     * Key is a role string; each value lists the organisation ranges, as OrgRangeBean, for that
     * role's business functions.
     */
    private Map<String, List<OrgRangeBean>> roleOrgRangeMap;
    /**
     * A string-to-string map; like the other fields it is kept as passed, not copied.
     */
    private Map<String, String> sysUserRoleIdMap;

    public PermInitRecord() {
    }

    /**
     * Sets only the id; rows and maps must be supplied through their setters.
     */
    public PermInitRecord(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(boolean includeSub) {
        this.includeSub = includeSub;
    }

    public List<ImportUserDimModel> getUserDimModelList() {
        return userDimModelList;
    }

    public void setUserDimModelList(List<ImportUserDimModel> userDimModelList) {
        this.userDimModelList = userDimModelList;
    }

    public List<ImportUserDataRuleModel> getUserDataRuleModelList() {
        return userDataRuleModelList;
    }

    public void setUserDataRuleModelList(List<ImportUserDataRuleModel> userDataRuleModelList) {
        this.userDataRuleModelList = userDataRuleModelList;
    }

    public List<ImportUserBdDataRuleModel> getUserBdDataRuleModelList() {
        return userBdDataRuleModelList;
    }

    public void setUserBdDataRuleModelList(List<ImportUserBdDataRuleModel> userBdDataRuleModelList) {
        this.userBdDataRuleModelList = userBdDataRuleModelList;
    }

    public List<ImportUserFieldModel> getUserFieldModelList() {
        return userFieldModelList;
    }

    public void setUserFieldModelList(List<ImportUserFieldModel> userFieldModelList) {
        this.userFieldModelList = userFieldModelList;
    }

    public Map<String, List<OrgRangeBean>> getRoleOrgRangeMap() {
        return roleOrgRangeMap;
    }

    public void setRoleOrgRangeMap(Map<String, List<OrgRangeBean>> roleOrgRangeMap) {
        this.roleOrgRangeMap = roleOrgRangeMap;
    }

    public Map<String, String> getSysUserRoleIdMap() {
        return sysUserRoleIdMap;
    }

    public void setSysUserRoleIdMap(Map<String, String> sysUserRoleIdMap) {
        this.sysUserRoleIdMap = sysUserRoleIdMap;
    }
}
