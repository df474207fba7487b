/*
 * Builds the filter for dimensions shown as a tree. Values flagged to contain subordinates are
 * expanded through the dimension entity's longnumber field. Their long numbers are read, every row
 * whose long number starts with one of them plus "." is collected, and those ids are merged with
 * all granted ids. The string and numeric branches run the same two queries and differ only in the
 * id type, which is chosen from propType.
 */
package kd.hr.hrcs.bussiness.service.perm.check.handler;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.util.PermRoleUtil;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;

public class CommonTreeDimHandler extends AbstractDimQFilterHandler {

    /**
     * Name of the long-number field read and matched in the dimension entity.
     */
    private String COMMON_LONG_NUMBER_FIELD = "longnumber";

    @Override
    public QFilter buildDimValueQFilter(String entityNum, String propKey, String propType, List<DimValue> dimValues,
                                        RoleRuleInfo roleRuleInfo, Map<String, Object> customParam) {

        if (isContainAll(dimValues)) {
            return null;
        }

        // The values are split by the containsSub flag: only the with-sub group is expanded, while
        // both groups end up in the filter.
        List<DimValue> noSubList = dimValues.stream().filter(val -> !val.isContainsSub()).collect(Collectors.toList());
        List<DimValue> withSubList =
                dimValues.stream().filter(val -> val.isContainsSub()).collect(Collectors.toList());
        String targetEntity = roleRuleInfo.getDimEntityNumber();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(targetEntity);
        Set<String> withSubStrValues = dimValueToStringList(withSubList);
        Set<String> noSubStrValues = dimValueToStringList(noSubList);
        String qfilterPropKey = buildQfilterPropKey(entityNum, propKey, customParam);
        if (isNotFilterProperty(qfilterPropKey)) {
            return null;
        }

        // A string-typed property keeps ids as strings, so the filter values match the column
        // type.
        if (HRStringUtils.equalsIgnoreCase(propType, "string")) {
            DynamicObjectCollection longNumberColl =
                    helper.queryOriginalCollection(COMMON_LONG_NUMBER_FIELD, new QFilter[] {new QFilter("id", "in", withSubStrValues)});
            Set<String> longNumbers = longNumberColl.stream().map(dyno -> dyno.getString(COMMON_LONG_NUMBER_FIELD))
                    .collect(Collectors.toSet());
            // When no value wants subordinates, the first query returns nothing and this filter
            // matches no row. The result is then only the granted ids.
            QFilter longNumberQFilter = createLongNumberQFilter(longNumbers);

            DynamicObjectCollection subIdColl =
                    helper.queryOriginalCollection("id", new QFilter[] {longNumberQFilter});
            Set<String> subStrIds = subIdColl.stream().map(dyno -> dyno.getString("id")).collect(Collectors.toSet());
            Set<String> allPermIds = Sets.newHashSetWithExpectedSize(16);
            allPermIds.addAll(subStrIds);
            allPermIds.addAll(withSubStrValues);
            allPermIds.addAll(noSubStrValues);
            return new QFilter(qfilterPropKey, "in", allPermIds);
        }

        // The numeric branch converts the granted strings to longs before querying and filtering.
        Set<Long> noSubIds = PermRoleUtil.str2LongSet(noSubStrValues);
        Set<Long> withSubIds = PermRoleUtil.str2LongSet(withSubStrValues);
        DynamicObjectCollection longNumberColl =
                helper.queryOriginalCollection(COMMON_LONG_NUMBER_FIELD, new QFilter[] {new QFilter("id", "in", withSubIds)});
        Set<String> longNumbers = longNumberColl.stream().map(dyno -> dyno.getString(COMMON_LONG_NUMBER_FIELD))
                .collect(Collectors.toSet());
        QFilter longNumberQFilter = createLongNumberQFilter(longNumbers);

        DynamicObjectCollection subIdColl =
                helper.queryOriginalCollection("id", new QFilter[] {longNumberQFilter});
        Set<Long> subIds = subIdColl.stream().map(dyno -> dyno.getLong("id")).collect(Collectors.toSet());
        Set<Long> allPermIds = Sets.newHashSetWithExpectedSize(16);
        allPermIds.addAll(subIds);
        allPermIds.addAll(noSubIds);
        allPermIds.addAll(withSubIds);
        return new QFilter(qfilterPropKey, "in", allPermIds);
    }


    // 按长编码前缀匹配所有下级
    private QFilter createLongNumberQFilter(Set<String> longNumSet) {
        // Seeded with 1=2 so an OR chain over an empty set matches no row. Example: long number
        // "01.03" adds longnumber like "01.03.%", which matches its descendants but not the node
        // itself.
        QFilter qFilter = QFilter.of("1=2", new Object[0]);
        if (longNumSet.size() > 0) {

            for (String longNum : longNumSet) {
                QFilter longNumberFilter = new QFilter(COMMON_LONG_NUMBER_FIELD, "like", longNum + ".%");
                qFilter.or(longNumberFilter);
            }

        }

        return qFilter;
    }
}
