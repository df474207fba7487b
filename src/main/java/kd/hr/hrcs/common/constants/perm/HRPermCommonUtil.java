package kd.hr.hrcs.common.constants.perm;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

/**
 * Filter helpers shared by the permission services.
 */
public class HRPermCommonUtil {

    private HRPermCommonUtil() {
    }

    public static QFilter[] listToQFilters(List<QFilter> filters) {
        // An empty list gives an empty array. A null list throws.
        return filters.toArray(new QFilter[0]);
    }

    /** Either filter, or the other when one is missing. */
    public static QFilter qFilterOr(QFilter left, QFilter right) {
        // Either side may be null. If both are null the result is null, so callers must allow for
        // that.
        if (left == null) {
            return right;
        }
        return right == null ? left : left.or(right);
    }

    /** Both filters, or the other when one is missing. */
    public static QFilter qFilterAnd(QFilter left, QFilter right) {
        // The same null rule as qFilterOr applies: if both are null the result is null.
        if (left == null) {
            return right;
        }
        return right == null ? left : left.and(right);
    }

    /**
     * The filter that a stored filter condition (JSON of a FilterCondition) puts on an entity.
     */
    public static QFilter getQFilterFromFilterCondition(String entityId, String filterConditionJson) {
        // The JSON must describe a FilterCondition, and entityId must name an entity whose
        // metadata can be loaded.
        FilterCondition condition = SerializationUtils.fromJsonString(filterConditionJson, FilterCondition.class);
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityId), condition);
        builder.buildFilter();
        return builder.getQFilter();
    }
}
