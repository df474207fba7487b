package kd.hr.hrcs.bussiness.service.perm.init.roleinit.model;

/**
 * A dimension of a role as saved: the app, entity and property it applies to.
 */
public class RoleDimensionDetailVo {

    private String appId;
    private String entityNumber;
    /**
     * A plain holder with no checks; every field stays null until its setter is called.
     */
    private String filedPropKey;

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

    public String getFiledPropKey() {
        return filedPropKey;
    }

    public void setFiledPropKey(String filedPropKey) {
        this.filedPropKey = filedPropKey;
    }
}
