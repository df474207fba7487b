// Stand-in for the HR base platform's index storage (a search server): each index is kept in the
// in-memory entity store as the rows of an entity named like the index, one row per document,
// nested fields as entry rows. So a data file can hold documents and --show lists an index.
package kd.hr.hbp.business.service.query.es.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.EsDataType;
import kd.hr.hbp.business.service.query.es.EsPropertyValue;

public class EsStorage {
    private final String group;

    public EsStorage(String group) {
        this.group = group;
    }

    public String getGroup() {
        return group;
    }

    public boolean isIndexExist(String indexName) {
        return Store.has(indexName);
    }

    public void createIndex(String indexGroup, String indexName, Map<String, Object> mapping) {
        // Only the store's row list for the index is made; indexGroup and mapping are ignored,
        // whereas the platform storage creates the index on the search server with that mapping.
        Store.rows(indexName);
    }

    public void deleteIndex(String indexName) {
        Store.drop(indexName);
    }

    /** Writes the documents; a document with an id already there replaces it. */
    public void batchSave(String indexName, String type, EsBatchValue[] values) {
        if (!isIndexExist(indexName)) {
            throw new IllegalStateException("no index " + indexName);
        }
        List<DynamicObject> rows = Store.rows(indexName);
        for (EsBatchValue value : values) {
            DynamicObject doc = new DynamicObject(EntityMetadataCache.getDataEntityType(indexName));
            doc.set("id", value.getId());
            fill(doc, value.getValues());
            synchronized (Store.class) {
                rows.removeIf(row -> Values.same(row.getPkValue(), value.getId()));
                rows.add(doc);
            }
        }
    }

    private static void fill(DynamicObject doc, EsPropertyValue[] values) {
        for (EsPropertyValue value : values) {
            if (value.getDataType() == EsDataType.NESTED) {
                DynamicObjectCollection nested = doc.getDynamicObjectCollection(value.getName());
                for (List<EsPropertyValue> nest : value.nests) {
                    DynamicObject row = new DynamicObject(nested.getDynamicObjectType());
                    fill(row, nest.toArray(new EsPropertyValue[0]));
                    nested.add(row);
                }
            } else {
                doc.set(value.getName(), value.getValue());
            }
        }
    }

    public int getCount(String indexName, String type, List<EsFilterField> filters) {
        return isIndexExist(indexName) ? Store.find(indexName, filters(filters), null, -1).size() : 0;
    }

    public EsResultVo query(String indexName, String type, String[] selectFields, List<EsFilterField> filters,
        SortField[] sortFields, boolean withTotal, int start, int pageSize) {
        if (!isIndexExist(indexName)) {
            throw new IllegalStateException("no index " + indexName);
        }
        StringBuilder orderBy = new StringBuilder();
        if (sortFields != null) {
            for (SortField sort : sortFields) {
                if (sort != null) {
                    orderBy.append(orderBy.length() == 0 ? "" : ",").append(sort.getFieldName()).append(sort.isAsc() ? " asc" : " desc");
                }
            }
        }
        List<DynamicObject> docs = Store.find(indexName, filters(filters), orderBy.toString(), -1);
        List<Map<String, Object>> page = new ArrayList<>();
        for (int i = Math.max(start, 0); i < docs.size() && page.size() < pageSize; i++) {
            page.add(select(docs.get(i), selectFields));
        }
        return new EsResultVo(page, docs.size());
    }

    private static QFilter[] filters(List<EsFilterField> filters) {
        if (filters == null) {
            return null;
        }
        List<QFilter> list = new ArrayList<>();
        for (EsFilterField filter : filters) {
            Object[] values = filter.getValues();
            Object value = values == null || values.length == 0 ? null : values.length == 1 ? values[0] : values;
            list.add(new QFilter(filter.getField(), filter.getCompareType(), value));
        }
        return list.toArray(new QFilter[0]);
    }

    private static Object get(Map<String, Object> map, String name) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> select(DynamicObject doc, String[] selectFields) {
        Map<String, Object> all = map(doc);
        if (selectFields == null || selectFields.length == 0) {
            return all;
        }
        Map<String, Object> selected = new LinkedHashMap<>();
        for (String field : selectFields) {
            int dot = field.indexOf('.');
            if (dot < 0) {
                selected.put(field, get(all, field));
                continue;
            }
            String nest = field.substring(0, dot);
            String sub = field.substring(dot + 1);
            Object rows = get(all, nest);
            // the sub-fields of one nested list are merged row by row
            List<Map<String, Object>> projected = (List<Map<String, Object>>) selected.computeIfAbsent(nest, k -> new ArrayList<>());
            if (rows instanceof List) {
                int i = 0;
                for (Object row : (List<?>) rows) {
                    if (projected.size() <= i) {
                        projected.add(new LinkedHashMap<>());
                    }
                    projected.get(i++).put(sub, get((Map<String, Object>) row, sub));
                }
            }
        }
        return selected;
    }

    /** A document as a map under its field names as written (the object keeps them lower case). */
    private static Map<String, Object> map(DynamicObject doc) {
        Map<String, String> names = new LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : doc.getDynamicObjectType().getProperties()) {
            names.put(property.getName().toLowerCase(java.util.Locale.ROOT), property.getName());
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : doc.values().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(map(row));
                }
                value = rows;
            }
            map.put(names.getOrDefault(e.getKey(), e.getKey()), value);
        }
        return map;
    }
}
