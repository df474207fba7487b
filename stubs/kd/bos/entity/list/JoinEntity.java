// Stand-in for the platform's entity joined into a query entity type: its name and alias.
package kd.bos.entity.list;

import java.io.Serializable;

public class JoinEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private String entityName;
    private String alias;

    public JoinEntity() {
    }

    public JoinEntity(String entityName, String alias) {
        this.entityName = entityName;
        this.alias = alias;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
