/*
 * Wraps six DataRangeServiceHelper lookups so each result is kept in HRPermCacheMgr until the end
 * of the day or until the cache version is bumped. Every method goes through cached with its own
 * type name and a key that PermCacheKey builds from all its arguments, so calls whose sets differ
 * only in order share one entry. A hit returns a deserialized copy, while a miss calls the helper,
 * stores a serialized copy and returns the helper's own map.
 */
package kd.hr.hrcs.bussiness.service.perm.check.cache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.check.helper.DataRangeServiceHelper;
import kd.hr.hrcs.common.model.DimValueGroup;

/**
 * DataRangeServiceHelper's lookups, kept in the permission cache for the day.
 */
public class DataRangeServiceHelperWithCache {

    private DataRangeServiceHelperWithCache() {
    }

    public static Map<String, List<String>> queryRoleDataRuleWithCache(Set<String> roleIdSet, String appId,
                                                                       String entityId, String permItemId) {
        // The type string keeps this lookup's entries apart from the others, even when the
        // arguments give the same key.
        return cached("queryRoleDataRule", PermCacheKey.of(roleIdSet, appId, entityId, permItemId),
            () -> DataRangeServiceHelper.queryRoleDataRule(roleIdSet, appId, entityId, permItemId));
    }

    public static Map<Long, List<String>> queryUserDataRuleWithCache(Set<Long> userRoleRelIdSet, String appId,
                                                                     String entityId, String permItemId) {
        return cached("queryUserDataRule", PermCacheKey.of(userRoleRelIdSet, appId, entityId, permItemId),
            () -> DataRangeServiceHelper.queryUserDataRule(userRoleRelIdSet, appId, entityId, permItemId));
    }

    public static Map<String, List<DimValueGroup>> getRoleDimValGroupWithCache(Set<String> roleIds, Long funcId,
                                                                               Set<Long> dimIds) {
        return cached("getRoleDimValGroup", PermCacheKey.of(roleIds, funcId, dimIds),
            () -> DataRangeServiceHelper.getRoleDimValGroup(roleIds, funcId, dimIds));
    }

    public static Map<Long, List<DimValueGroup>> getUserRoleDimValGroupWithCache(Set<Long> relatIds, Long funcId,
                                                                                 Set<Long> dimIds) {
        return cached("getUserRoleDimValGroup", PermCacheKey.of(relatIds, funcId, dimIds),
            () -> DataRangeServiceHelper.getUserRoleDimValGroup(relatIds, funcId, dimIds));
    }

    public static Map<String, List<String>> getRoleBDDataRuleJsonWithCache(Set<String> roleIdSet, String entityNum,
                                                                           String propKey, String appId) {
        return cached("getRoleBDDataRuleJson", PermCacheKey.of(roleIdSet, entityNum, propKey, appId),
            () -> DataRangeServiceHelper.getRoleBDDataRuleJson(roleIdSet, entityNum, propKey, appId));
    }

    public static Map<Long, List<String>> getUserDBDataRuleJsonWithCache(Set<Long> userRoleIdSet, String entityId,
                                                                         String propKey, String appId) {
        return cached("getUserDBDataRuleJson", PermCacheKey.of(userRoleIdSet, entityId, propKey, appId),
            () -> DataRangeServiceHelper.getUserDBDataRuleJson(userRoleIdSet, entityId, propKey, appId));
    }

    /**
     * An empty map is cached too, so a later call gets an empty map back, not null, and the helper
     * is not called again that day.
     */
    private static <K, V> Map<K, V> cached(String type, String key, Supplier<Map<K, V>> loader) {
        // Null means there is no entry for this key under the current cache version, either
        // because nothing was stored today or because clearAllCache bumped the version.
        Map<K, V> value = HRPermCacheMgr.getCacheValue(type, key);
        if (value == null) {
            value = loader.get();
            // The value is serialized at once, so later changes the caller makes to the returned
            // map never reach the cache. A map type that is not Serializable is first copied into
            // a HashMap.
            HRPermCacheMgr.putCacheValueToday(type, key, value instanceof Serializable ? (Serializable) value : new HashMap<>(value));
        }
        return value;
    }
}
