/*
 * Adds a map of dimension cells to the shared role row; the full constructor fills the inherited
 * role fields through their setters, since those fields are private in the parent.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.Map;

/**
 * A row of the role dimension sheet: which dimensions the role checks for the business function.
 */
public class DimInitModel extends DimAndDataRangeBaseModel {

    private static final long serialVersionUID = 1L;

    private Map<String, DimInitCheckedBO> dimCheckedMap;

    public DimInitModel() {
    }

    public DimInitModel(String roleNumber, String roleName, String buCaFuncName, Map<String, DimInitCheckedBO> dimCheckedMap) {
        setRoleNumber(roleNumber);
        setRoleName(roleName);
        setBuCaFuncName(buCaFuncName);
        // The map is kept as passed, not copied, so later changes by the caller show here; this
        // constructor leaves rowNum null.
        this.dimCheckedMap = dimCheckedMap;
    }

    public Map<String, DimInitCheckedBO> getDimCheckedMap() {
        return dimCheckedMap;
    }

    public void setDimCheckedMap(Map<String, DimInitCheckedBO> dimCheckedMap) {
        this.dimCheckedMap = dimCheckedMap;
    }
}
