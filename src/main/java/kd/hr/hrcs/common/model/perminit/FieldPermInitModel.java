/*
 * Holds one row of the role field permission sheet; the row number comes from PermInitBaseModel.
 * Role, app, entity and field are each kept as a number or id alongside a name, and the view and
 * edit cells are kept as strings rather than booleans. Unlike the dimension and data range rows,
 * it declares its own roleNumber and roleName instead of inheriting them.
 */
package kd.hr.hrcs.common.model.perminit;

/**
 * A row of the role field permission sheet: whether the role may view and edit a field of an entity.
 */
public class FieldPermInitModel extends PermInitBaseModel {

    private static final long serialVersionUID = 1L;

    private String roleNumber;
    private String roleName;
    /**
     * The app id is held as a String, next to its number and name.
     */
    private String appId;
    private String appNum;
    private String appName;
    private String entityNum;
    private String entityName;
    private String fieldNumber;
    private String fieldName;
    /**
     * Raw cell text; turning it into a yes or no permission is left to the code that reads it.
     */
    private String view;
    private String edit;

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }

    public String getEdit() {
        return edit;
    }

    public void setEdit(String edit) {
        this.edit = edit;
    }
}
