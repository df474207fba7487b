// Stand-in for the platform's object-relational access: ids and queries on the stand-in store.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Store.newId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    public String[] genStringIds(String entityName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(Store.newId());
        }
        return ids;
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Store.find(entityName, filters, null, -1).size();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    /** The rows from the start row (0 first), at most limit of them. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy,
        int start, int limit, kd.bos.orm.query.Distinctable distinctable) {
        List<String[]> fields = Store.parseSelect(selectFields, entityName);
        List<String> names = new ArrayList<>();
        for (String[] field : fields) {
            names.add(field[1]);
        }
        List<Object[]> rows = new ArrayList<>();
        DynamicObjectCollection found = Store.query(entityName, selectFields, filters, orderBy, -1);
        for (int i = Math.max(start, 0); i < found.size() && rows.size() < limit; i++) {
            Object[] values = new Object[names.size()];
            for (int j = 0; j < values.length; j++) {
                values[j] = found.get(i).get(names.get(j));
            }
            rows.add(values);
        }
        return new host.RowsDataSet(names, rows);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Store.query(entityName, selectFields, filters, null, -1);
    }

    public List<Object> queryPrimaryKeys(String entityName, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        Store.find(entityName, filters, null, -1).forEach(row -> ids.add(row.getPkValue()));
        return ids;
    }

    /** The rows of a data set as objects holding its fields. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("dataset");
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        String[] names = dataSet.getRowMeta().getFieldNames();
        for (kd.bos.algo.Row row : dataSet) {
            kd.bos.dataentity.entity.DynamicObject object = new kd.bos.dataentity.entity.DynamicObject(type);
            for (String name : names) {
                object.set(name, row.get(name));
            }
            rows.add(object);
        }
        return rows;
    }
}
