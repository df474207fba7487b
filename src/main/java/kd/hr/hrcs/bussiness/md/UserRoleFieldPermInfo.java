package kd.hr.hrcs.bussiness.md;

import java.util.List;

/**
 * The field rules of a role or member on one entity of an app.
 */
public class UserRoleFieldPermInfo {

    /**
     * Null until set. The list is stored as given, so later changes to it show here.
     */
    private List<FieldPermModel> fieldPermModelList;

    public List<FieldPermModel> getFieldPermModelList() {
        return fieldPermModelList;
    }

    public void setFieldPermModelList(List<FieldPermModel> fieldPermModelList) {
        this.fieldPermModelList = fieldPermModelList;
    }
}
