// Stand-in for the platform's query entity type: a data set of the selected names of its rows.
package kd.bos.entity;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QueryEntityType extends MainEntityType {
    public QueryEntityType(String name) {
        super(name);
    }

    public DataSet getQueryDataSet(String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(getName(), getName(), selectFields, filters, orderBy);
    }

    private String entityName;
    private final java.util.List<kd.bos.entity.list.JoinEntity> joinEntitys = new java.util.ArrayList<>();

    /** The main entity the query starts from (this type's name unless set). */
    public String getEntityName() {
        return entityName == null ? getName() : entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public java.util.List<kd.bos.entity.list.JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    /** The types of the joined entities. */
    public java.util.List<MainEntityType> getAllJoinEntityType() {
        java.util.List<MainEntityType> types = new java.util.ArrayList<>();
        for (kd.bos.entity.list.JoinEntity join : joinEntitys) {
            types.add(EntityMetadataCache.getDataEntityType(join.getEntityName()));
        }
        return types;
    }
}
