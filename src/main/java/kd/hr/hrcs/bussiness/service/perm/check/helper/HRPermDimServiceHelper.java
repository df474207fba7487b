package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;
import kd.hr.hrcs.common.model.RoleRuleInfo;

/**
 * Dimension facts that the permission checks need.
 */
public class HRPermDimServiceHelper {

    /** Dimension values are compared as text. */
    public static final String PROP_TYPE_STRING = "string";
    /** Dimension values are ids. */
    public static final String PROP_TYPE_LONG = "long";

    private HRPermDimServiceHelper() {
    }

    /**
     * The ids of every dimension that the roles' rules use.
     */
    public static Set<Long> collectEntityDimIds(Map<String, List<RoleRuleInfo>> roleDimPropRelat) {
        // 16 only sizes the set; the set grows past it.
        Set<Long> dimIds = Sets.newHashSetWithExpectedSize(16);
        roleDimPropRelat.values().forEach(rules -> rules.forEach(rule -> dimIds.add(rule.getDimensionId())));
        return dimIds;
    }

    /**
     * The business function that an entity of an app is checked under: the function set for the
     * entity itself, else the app's.
     */
    public static Long getCheckFuncId(String appId, String entityNum) {
        return Long.valueOf(HRBuCaServiceHelper.getBuCaFuncFromSpec(entityNum, appId));
    }

    /**
     * The value type of each dimension: "string" for a base data dimension whose entity has a text
     * primary key, "long" for every other dimension.
     */
    public static Map<Long, String> calCheckPropType(Set<Long> dimIds) {
        Map<Long, String> propTypes = Maps.newHashMapWithExpectedSize(dimIds.size());
        // An empty set returns an empty map without a query, so no "in" filter on no ids is built.
        if (dimIds.isEmpty()) {
            return propTypes;
        }
        DynamicObject[] dims = new HRBaseServiceHelper("hrcs_dimension").queryOriginalArray("id,datasource,entitytype.id",
            new QFilter[] {new QFilter("id", "in", dimIds)});
        // Ids with no row in hrcs_dimension get no entry, so a lookup for them returns null.
        for (DynamicObject dim : dims) {
            String propType = PROP_TYPE_LONG;
            String entity = dim.getString("entitytype.id");
            // Metadata is loaded only for base data dimensions that name an entity, because the &&
            // stops early.
            if (HRStringUtils.equals("basedata", dim.getString("datasource")) && HRStringUtils.isNotEmpty(entity)
                && !(EntityMetadataCache.getDataEntityType(entity).getPrimaryKey() instanceof LongProp)) {
                propType = PROP_TYPE_STRING;
            }
            propTypes.put(dim.getLong("id"), propType);
        }
        return propTypes;
    }
}
