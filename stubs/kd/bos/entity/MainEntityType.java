// Stand-in for the platform's type of a main (bill or base data) entity.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private String appId;
    private String alias;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The entity's table name. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
