/*
 * Holds one row of the user role sheet: a user's role in a permission file organisation, the
 * validity window, a custom-enable flag, a business function, the organisations it reaches and its
 * dimension values as DimValueBean entries. PermInitRecord collects these rows in
 * userDimModelList, and the same record keeps organisation ranges as OrgRangeBean lists by role
 * key.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A row of the user role sheet: a user's role in a permission file with its validity, business function, organisation range and dimension values.
 */
public class ImportUserDimModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private int rowNum;
    private Long userId;
    private Long fileOrgId;
    private String roleId;
    /**
     * Both dates are stored as given and may be null.
     */
    private Date validStart;
    private Date validEnd;
    /**
     * Primitive, so false until set; read as a boolean through getCustomEnable or as text through
     * getCustomEnableStr.
     */
    private boolean customEnable;
    private Long bucaFuncId;
    /**
     * Organisation ids as Long; the include-subordinates choice is not held per row here but in
     * PermInitRecord and OrgRangeBean.
     */
    private List<Long> orgRangeList;
    private List<DimValueBean> dimValues;
    private String errorMsg;

    /** The custom-enable flag as the entity stores it, "1" or "0". */
    public String getCustomEnableStr() {
        // For example, setCustomEnable(true) makes this return "1", and the default false gives
        // "0".
        return customEnable ? "1" : "0";
    }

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

    public Date getValidStart() {
        return validStart;
    }

    public void setValidStart(Date validStart) {
        this.validStart = validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(Date validEnd) {
        this.validEnd = validEnd;
    }

    public boolean getCustomEnable() {
        return customEnable;
    }

    public void setCustomEnable(boolean customEnable) {
        this.customEnable = customEnable;
    }

    public Long getBucaFuncId() {
        return bucaFuncId;
    }

    public void setBucaFuncId(Long bucaFuncId) {
        this.bucaFuncId = bucaFuncId;
    }

    public List<Long> getOrgRangeList() {
        return orgRangeList;
    }

    public void setOrgRangeList(List<Long> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }

    public List<DimValueBean> getDimValues() {
        return dimValues;
    }

    public void setDimValues(List<DimValueBean> dimValues) {
        this.dimValues = dimValues;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
