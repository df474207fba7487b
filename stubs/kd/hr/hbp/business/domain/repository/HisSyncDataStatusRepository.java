// Stand-in for the HR base platform's sync-status repository: reads an entity's rows as a data set
// and finds, for each business object (boid) of the left rows, the joined rows that the join
// conditions (left field -> right fields, all equal) select, with their id, data status and
// (for versioned joins) version number.
package kd.hr.hbp.business.domain.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Values;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;

public class HisSyncDataStatusRepository implements HisFieldNameConstants {
    private static final HisSyncDataStatusRepository INSTANCE = new HisSyncDataStatusRepository();

    public static HisSyncDataStatusRepository getInstance() {
        return INSTANCE;
    }

    public DataSet getJoinDataSet(HRBaseServiceHelper helper, String selectFields) {
        return helper.queryDataSet(getClass().getName(), selectFields);
    }

    public DataSet getDataSet(HRBaseServiceHelper helper, QFilter[] filters, String selectFields) {
        return helper.queryDataSet(getClass().getName(), selectFields, filters);
    }

    public Map<Long, List<Map<String, Object>>> getJoinEntityStatus(DataSet dataSet, DataSet joinDataSet,
        Map<String, Set<String>> conditionMap, boolean isVersion) {
        String[] joinFields = joinDataSet.getRowMeta().getFieldNames();
        List<Map<String, Object>> joinRows = new ArrayList<>();
        for (Row row : joinDataSet) {
            Map<String, Object> values = new HashMap<>();
            for (String field : joinFields) {
                values.put(field, row.get(field));
            }
            joinRows.add(values);
        }
        Map<Long, List<Map<String, Object>>> result = new LinkedHashMap<>();
        for (Row row : dataSet) {
            for (Map<String, Object> joinRow : joinRows) {
                if (!joins(row, joinRow, conditionMap)) {
                    continue;
                }
                Map<String, Object> status = new HashMap<>();
                status.put("id", Values.toLong(joinRow.get("id")));
                status.put(DATA_STATUS, text(joinRow.get(DATA_STATUS)));
                if (isVersion) {
                    status.put(HIS_VERSION, text(joinRow.get(HIS_VERSION)));
                }
                result.computeIfAbsent(Values.toLong(row.get(BO_ID)), k -> new ArrayList<>()).add(status);
            }
        }
        return result;
    }

    private static boolean joins(Row row, Map<String, Object> joinRow, Map<String, Set<String>> conditionMap) {
        for (Map.Entry<String, Set<String>> condition : conditionMap.entrySet()) {
            Object left = row.get(condition.getKey());
            for (String rightField : condition.getValue()) {
                if (Values.isEmpty(left) || !Values.same(left, joinRow.get(rightField))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }
}
