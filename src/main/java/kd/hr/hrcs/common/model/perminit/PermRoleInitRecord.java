/*
 * Gathers the rows of one role import: the role, function, dimension, data range and field sheets,
 * each as a list of its row model, plus the roles already found in error. PermRoleInitValidateBO
 * reports on the same five sheets in that order. Every field is null until its setter is called,
 * and each list and the set are kept as passed, not copied.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * A role import record: the rows of its five sheets and the roles already found in error.
 */
public class PermRoleInitRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private List<RoleInitModel> roleInitModelList;
    private List<FunctionItemInitModel> functionItemInitModelList;
    private List<DimInitModel> dimInitModelList;
    private List<DataRangeInitModel> dataRangeInitModelList;
    private List<FieldPermInitModel> fieldPermInitModelList;
    /**
     * Roles as strings; the per-sheet results in DimInitValidateBO, DataRangeInitValidateBO and
     * FieldPermInitValidateBO also hold failed roles as string sets, though nothing here merges
     * them.
     */
    private Set<String> errorRoleSet;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<RoleInitModel> getRoleInitModelList() {
        return roleInitModelList;
    }

    public void setRoleInitModelList(List<RoleInitModel> roleInitModelList) {
        this.roleInitModelList = roleInitModelList;
    }

    public List<FunctionItemInitModel> getFunctionItemInitModelList() {
        return functionItemInitModelList;
    }

    public void setFunctionItemInitModelList(List<FunctionItemInitModel> functionItemInitModelList) {
        this.functionItemInitModelList = functionItemInitModelList;
    }

    public List<DimInitModel> getDimInitModelList() {
        return dimInitModelList;
    }

    public void setDimInitModelList(List<DimInitModel> dimInitModelList) {
        this.dimInitModelList = dimInitModelList;
    }

    public List<DataRangeInitModel> getDataRangeInitModelList() {
        return dataRangeInitModelList;
    }

    public void setDataRangeInitModelList(List<DataRangeInitModel> dataRangeInitModelList) {
        this.dataRangeInitModelList = dataRangeInitModelList;
    }

    public List<FieldPermInitModel> getFieldPermInitModelList() {
        return fieldPermInitModelList;
    }

    public void setFieldPermInitModelList(List<FieldPermInitModel> fieldPermInitModelList) {
        this.fieldPermInitModelList = fieldPermInitModelList;
    }

    public Set<String> getErrorRoleSet() {
        return errorRoleSet;
    }

    public void setErrorRoleSet(Set<String> errorRoleSet) {
        this.errorRoleSet = errorRoleSet;
    }
}
