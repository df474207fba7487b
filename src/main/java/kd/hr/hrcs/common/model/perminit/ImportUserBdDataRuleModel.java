/*
 * Holds one row of the user base-data rule sheet: the user, the permission file organisation, the
 * role, the app and entity, a property key with its entity number, and the data rule id.
 * PermInitRecord gathers these rows in its userBdDataRuleModelList.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * A row of the user base-data rule sheet: a data rule on a base-data property of an entity for a user's role.
 */
public class ImportUserBdDataRuleModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive int, so 0 until setRowNum is called, whereas the role sheet rows use a nullable
     * Integer.
     */
    private int rowNum;
    private Long userId;
    private Long fileOrgId;
    /**
     * Role and app ids are kept as strings while user, file organisation and data rule ids are
     * Long.
     */
    private String roleId;
    private String appId;
    private String entityNumber;
    private String propKey;
    private String propEntNum;
    private Long dataRuleId;
    private String errorMsg;

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getFileOrgId() {
        return fileOrgId;
    }

    public void setFileOrgId(Long fileOrgId) {
        this.fileOrgId = fileOrgId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public String getPropEntNum() {
        return propEntNum;
    }

    public void setPropEntNum(String propEntNum) {
        this.propEntNum = propEntNum;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
