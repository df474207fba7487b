/*
 * Holds one row of the user field permission sheet: a user's role in a permission file
 * organisation, the app and entity, the property key of the field, and read and write flags.
 * PermInitRecord collects these in userFieldModelList. Unlike the role field sheet row, which
 * keeps view and edit as text, this row holds them as booleans.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * A row of the user field permission sheet: whether a user's role may read and write a field of an entity.
 */
public class ImportUserFieldModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive int, so 0 until setRowNum is called.
     */
    private int rowNum;
    private Long userId;
    private Long fileOrgId;
    private String roleId;
    private String appId;
    private String entityNumber;
    private String propKey;
    /**
     * Both flags are primitive and default to false, so a row built without setCanRead or
     * setCanWrite reads as false for both.
     */
    private boolean canRead;
    private boolean canWrite;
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

    public boolean isCanRead() {
        return canRead;
    }

    public void setCanRead(boolean canRead) {
        this.canRead = canRead;
    }

    public boolean isCanWrite() {
        return canWrite;
    }

    public void setCanWrite(boolean canWrite) {
        this.canWrite = canWrite;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
