/*
 * An immutable triple set once in the constructor and read only through getters. It defines no
 * equals or hashCode, so two instances with equal values still count as distinct keys in hash sets
 * and maps.
 */
package kd.hr.hrcs.common.model.perminit;

/**
 * A function permission of a role: app, entity and permission item.
 */
public class RoleFuncInfo {

    private String appId;
    private String entityNum;
    private String permItemId;

    public RoleFuncInfo(String appId, String entityNum, String permItemId) {
        this.appId = appId;
        this.entityNum = entityNum;
        this.permItemId = permItemId;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getPermItemId() {
        return permItemId;
    }
}
