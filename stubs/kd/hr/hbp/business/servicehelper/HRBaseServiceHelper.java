// Stand-in for the HR base platform's data helper of one entity: whole objects ("query", "load")
// and flat rows ("queryOriginal...") from the stand-in store, saves and deletes.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.function.DynCollHandler;

public class HRBaseServiceHelper {
    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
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

    public DynamicObject queryOne(String selectFields, QFilter[] filters, String orderBy) {
        return first(Store.find(entityName, filters, orderBy, 1));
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

    /** The values of one selected property of the rows that pass, converted to the type. */
    public <T> List<T> queryTranPropList(String selectFields, QFilter[] filters, String propName, Class<T> type) {
        List<T> values = new ArrayList<>();
        for (DynamicObject row : Store.query(entityName, selectFields, filters, null, -1)) {
            values.add(TypeUtils.cast(row.get(propName), type, ParserConfig.getGlobalInstance()));
        }
        return values;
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

    /** The parent's own (empty) entry collection: rows added to it are saved with the parent. */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject parent, String entryName) {
        return parent.getDynamicObjectCollection(entryName);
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

    /**
     * Replaces the named collections of one object with the rows the handler gives under their
     * names (none: emptied) and sets the fields of "MAIN_ENTITY_PARAMS" on the object, then saves
     * it. A row value under "x_id" also sets the reference "x" of that row.
     */
    public void updateMultDynObjColl(Object pk, DynCollHandler<Map<String, List<Map<String, Object>>>> handler, String[] collectionNames) {
        DynamicObject object = Store.findById(entityName, pk);
        if (object == null) {
            throw new KDBizException(entityName + " " + pk + " does not exist");
        }
        Map<String, List<Map<String, Object>>> params = handler.handle();
        for (Map<String, Object> mainValues : params.getOrDefault("MAIN_ENTITY_PARAMS", new ArrayList<>())) {
            mainValues.forEach(object::set);
        }
        for (String name : collectionNames) {
            DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
            rows.clear();
            for (Map<String, Object> values : params.getOrDefault(name, new ArrayList<>())) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                values.forEach((key, value) -> {
                    row.set(key, value);
                    IDataEntityProperty ref = key.endsWith("_id") ? row.getDynamicObjectType().getProperty(key.substring(0, key.length() - 3)) : null;
                    if (ref instanceof BasedataProp) {
                        row.set(ref.getName(), new DynamicObject(((BasedataProp) ref).getComplexType(), value));
                    }
                });
                rows.add(row);
            }
        }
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

    public void deleteOne(DynamicObject object) {
        Store.deleteByIds(entityName, Arrays.asList(object.getPkValue()));
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = Store.query(entityName, selectFields, filters, orderBy, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
