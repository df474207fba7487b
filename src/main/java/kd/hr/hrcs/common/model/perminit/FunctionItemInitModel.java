/*
 * Holds one row of the role function sheet, where each row is a permission item and each role is a
 * column. The roleCheckedMap gives, per role number, a pair of the column index and whether that
 * role's cell is checked, so one row carries the answers of every role on the sheet.
 * PermRoleInitValidateBO counts the distinct columns above zero in its function error map as the
 * roles in error on this sheet.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A row of the role function sheet: a permission item of an entity and, by role number, its column and whether the role has it.
 */
public class FunctionItemInitModel extends PermInitBaseModel {

    private static final long serialVersionUID = 1L;

    private String cloudNum;
    private String cloudName;
    private String appId;
    private String appNum;
    private String appName;
    private String entityNum;
    private String entityName;
    private String name;
    private String buCaFuncName;
    private String permItemId;
    private String permItemNum;
    /**
     * Key is the role number; Pair.getLeft is the column and Pair.getRight the checked flag. For
     * example, a role "R1" in column 5 with a ticked cell maps to Pair.of(5, true). The map is
     * kept as passed, not copied.
     */
    private Map<String, Pair<Integer, Boolean>> roleCheckedMap;

    public void setCloudNum(String cloudNum) {
        this.cloudNum = cloudNum;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBuCaFuncName(String buCaFuncName) {
        this.buCaFuncName = buCaFuncName;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemNum() {
        return permItemNum;
    }

    public void setPermItemNum(String permItemNum) {
        this.permItemNum = permItemNum;
    }

    public Map<String, Pair<Integer, Boolean>> getRoleCheckedMap() {
        return roleCheckedMap;
    }

    public void setRoleCheckedMap(Map<String, Pair<Integer, Boolean>> roleCheckedMap) {
        this.roleCheckedMap = roleCheckedMap;
    }
}
