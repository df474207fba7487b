package kd.hr.hrcs.common.model.perminit;

/**
 * A row of the role dimension or role data range sheet: the role and the business function it is for.
 */
public class DimAndDataRangeBaseModel extends PermInitBaseModel {

    private static final long serialVersionUID = 1L;

    /**
     * Neither this class nor PermInitBaseModel overrides equals or hashCode, so lackMsgMap keys
     * built from these rows match only by identity.
     */
    private String roleNumber;
    private String roleName;
    private String buCaFuncName;
    /**
     * The name and the id are held side by side, and nothing here keeps them in step.
     */
    private Long buCaFuncId;

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getBuCaFuncName() {
        return buCaFuncName;
    }

    public void setBuCaFuncName(String buCaFuncName) {
        this.buCaFuncName = buCaFuncName;
    }

    public Long getBuCaFuncId() {
        return buCaFuncId;
    }

    public void setBuCaFuncId(Long buCaFuncId) {
        this.buCaFuncId = buCaFuncId;
    }
}
