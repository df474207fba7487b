// Stand-in for the HR base platform's data helper of one entity: whole objects ("query", "load")
// and flat rows ("queryOriginal...") from the stand-in store, saves and deletes.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class HRBaseServiceHelper {
    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    private static QFilter[] byId(Object pk) {
        return new QFilter[] {new QFilter("id", "=", pk)};
    }

    private static QFilter[] one(QFilter filter) {
        return new QFilter[] {filter};
    }

    private static DynamicObject first(List<DynamicObject> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    // ------------------------------------------------------------ whole objects

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return query(selectFields, filters, orderBy, -1);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy, int top) {
        return Store.find(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query(null, filters);
    }

    public DynamicObject queryOne(Object pk) {
        return Store.findById(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return Store.findById(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, one(filter));
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return first(Store.find(entityName, filters, null, 1));
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne(null, filters);
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.findById(entityName, pk);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(one(filter));
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return first(Store.find(entityName, filters, null, 1));
    }

    public DynamicObject loadDynamicObject(Object pk) {
        return Store.findById(entityName, pk);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters, String orderBy) {
        return query(null, filters, orderBy);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return query(null, new QFilter[] {new QFilter("id", "in", pks)});
    }

    // ------------------------------------------------------------ flat rows

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, one(filter));
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return queryOriginalOne(selectFields, byId(pk));
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalArray(selectFields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entityName, selectFields, filters, orderBy, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return Store.query(entityName, selectFields, filters, null, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entityName, selectFields, filters, orderBy, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy, int top) {
        return Store.query(entityName, selectFields, filters, orderBy, top);
    }

    public DataSet queryDataSet(String algoKey, String selectFields) {
        return queryDataSet(algoKey, selectFields, null, null);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBy);
    }

    public boolean isExists(QFilter[] filters) {
        return Store.exists(entityName, filters);
    }

    public boolean isExists(QFilter filter) {
        return Store.exists(entityName, filter);
    }

    public boolean isExists(Object pk) {
        return Store.findById(entityName, pk) != null;
    }

    public int count(String algoKey, QFilter[] filters) {
        return Store.find(entityName, filters, null, -1).size();
    }

    // ------------------------------------------------------------ new objects

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName).itemTypeOf(entryName));
    }

    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject parent, String entryName) {
        return new DynamicObjectCollection(parent.getDynamicObjectType().itemTypeOf(entryName), parent);
    }

    // ------------------------------------------------------------ writing

    public Object saveOne(DynamicObject object) {
        return Store.save(object);
    }

    public DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Store.save(object);
        }
        return objects;
    }

    public DynamicObject[] save(DynamicObjectCollection objects) {
        return save(objects.toArray(new DynamicObject[0]));
    }

    public void update(DynamicObject[] objects) {
        save(objects);
    }

    public void update(DynamicObject object) {
        Store.save(object);
    }

    public void updateOne(DynamicObject object) {
        Store.save(object);
    }

    public void delete(Object[] pks) {
        Store.deleteByIds(entityName, Arrays.asList(pks));
    }

    public void delete(Object pk) {
        Store.deleteByIds(entityName, Arrays.asList(pk));
    }

    public int deleteByFilter(QFilter[] filters) {
        return Store.delete(entityName, filters);
    }

    public int deleteByFilter(QFilter filter) {
        return Store.delete(entityName, filter);
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public DynamicObject queryOriginalOne(QFilter[] filters) {
        return first(Store.find(entityName, filters, null, 1));
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        return first(Store.find(entityName, filters, orderBy, 1));
    }
}
