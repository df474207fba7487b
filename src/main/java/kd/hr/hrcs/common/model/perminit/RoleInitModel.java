/*
 * Carries one role-sheet row through the import. The imported columns are stored as strings and
 * LocaleStrings through setters, and the checks set the looked-up group id, admin-group id and
 * resolved values next to them. The two open-range id lists are the only collections that start
 * non-null and have no setters. The checks add ids to the lists the getters return, while the
 * matching String fields keep the text as imported.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A row of the role sheet: the role's base information as imported, with the ids and values resolved by the checks.
 */
public class RoleInitModel extends PermInitBaseModel {

    /**
     * Fixed so that, under Java serialization, the class's version id does not change when fields
     * are added or removed.
     */
    private static final long serialVersionUID = 1L;

    private String roleNumber;
    /**
     * roleName and roleRemark are LocaleString values that hold text per language rather than one
     * string. mulLangMap is a separate plain string map kept alongside them.
     */
    private LocaleString roleName;
    private LocaleString roleRemark;
    private Map<String, String> mulLangMap;
    private String roleGroupNumber;
    private String roleGroupName;
    /**
     * The role group id is held as a String, while createAdminGrpId below is a Long, so code that
     * compares or looks them up must convert each one its own way.
     */
    private String roleGroupId;
    private String roleProperty;
    private String rolePropertyValue;
    private String roleCBisIntersection;
    private String roleCBisIntersectionValue;
    private String createAdminGrpNumber;
    private String createAdminGrpName;
    /**
     * A boxed Long that stays null until set, so unboxing it before the check has run throws a
     * NullPointerException.
     */
    private Long createAdminGrpId;
    private String useScope;
    private String useScopeValue;
    private String openRangeWithView;
    private String openRangeWithEdit;
    /**
     * Both id lists start empty rather than null, so a row with no open range yields an empty
     * list. Each list instance is shared with anyone holding the getter's result.
     */
    private List<Long> openRangeWithViewIds = new ArrayList<>();
    private List<Long> openRangeWithEditIds = new ArrayList<>();

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public LocaleString getRoleName() {
        return roleName;
    }

    public void setRoleName(LocaleString roleName) {
        this.roleName = roleName;
    }

    public void setRoleRemark(LocaleString roleRemark) {
        this.roleRemark = roleRemark;
    }

    public Map<String, String> getMulLangMap() {
        return mulLangMap;
    }

    public void setMulLangMap(Map<String, String> mulLangMap) {
        this.mulLangMap = mulLangMap;
    }

    public String getRoleGroupNumber() {
        return roleGroupNumber;
    }

    public void setRoleGroupNumber(String roleGroupNumber) {
        this.roleGroupNumber = roleGroupNumber;
    }

    public void setRoleGroupName(String roleGroupName) {
        this.roleGroupName = roleGroupName;
    }

    public String getRoleGroupId() {
        return roleGroupId;
    }

    public void setRoleGroupId(String roleGroupId) {
        this.roleGroupId = roleGroupId;
    }

    public String getRoleProperty() {
        return roleProperty;
    }

    public void setRoleProperty(String roleProperty) {
        this.roleProperty = roleProperty;
    }

    public String getRolePropertyValue() {
        return rolePropertyValue;
    }

    public void setRolePropertyValue(String rolePropertyValue) {
        this.rolePropertyValue = rolePropertyValue;
    }

    public String getRoleCBisIntersection() {
        return roleCBisIntersection;
    }

    public void setRoleCBisIntersection(String roleCBisIntersection) {
        this.roleCBisIntersection = roleCBisIntersection;
    }

    public void setRoleCBisIntersectionValue(String roleCBisIntersectionValue) {
        this.roleCBisIntersectionValue = roleCBisIntersectionValue;
    }

    public String getCreateAdminGrpNumber() {
        return createAdminGrpNumber;
    }

    public void setCreateAdminGrpNumber(String createAdminGrpNumber) {
        this.createAdminGrpNumber = createAdminGrpNumber;
    }

    public void setCreateAdminGrpName(String createAdminGrpName) {
        this.createAdminGrpName = createAdminGrpName;
    }

    public Long getCreateAdminGrpId() {
        return createAdminGrpId;
    }

    public void setCreateAdminGrpId(Long createAdminGrpId) {
        this.createAdminGrpId = createAdminGrpId;
    }

    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    public void setUseScopeValue(String useScopeValue) {
        this.useScopeValue = useScopeValue;
    }

    public String getOpenRangeWithView() {
        return openRangeWithView;
    }

    public void setOpenRangeWithView(String openRangeWithView) {
        this.openRangeWithView = openRangeWithView;
    }

    public String getOpenRangeWithEdit() {
        return openRangeWithEdit;
    }

    public void setOpenRangeWithEdit(String openRangeWithEdit) {
        this.openRangeWithEdit = openRangeWithEdit;
    }

    public List<Long> getOpenRangeWithViewIds() {
        return openRangeWithViewIds;
    }

    public List<Long> getOpenRangeWithEditIds() {
        return openRangeWithEditIds;
    }
}
