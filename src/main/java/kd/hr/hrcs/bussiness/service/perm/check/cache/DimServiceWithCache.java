/*
 * Caches three dimension lookups of the permission checks in HRPermCacheMgr for the rest of the
 * day, each under its own type name with a key from PermCacheKey. Every method reads the cache
 * first. On a miss it calls the underlying helper, stores a serialized copy and returns the
 * helper's result. A hit returns a fresh deserialized copy.
 */
package kd.hr.hrcs.bussiness.service.perm.check.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.check.RoleDimRelatService;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRPermDimServiceHelper;
import kd.hr.hrcs.common.model.RoleRuleInfo;

/**
 * The dimension lookups of the permission checks, kept in the permission cache for the day.
 */
public class DimServiceWithCache {

    private DimServiceWithCache() {
    }

    /** The business function an entity of an app is checked under (see HRPermDimServiceHelper). */
    public static Long getCheckFuncIdWithCache(String appId, String entityNum) {
        String type = "getCheckFuncId";
        String key = PermCacheKey.of(appId, entityNum);
        Long funcId = HRPermCacheMgr.getCacheValue(type, key);
        if (funcId == null) {
            funcId = HRPermDimServiceHelper.getCheckFuncId(appId, entityNum);
            // Long is Serializable, so the id is stored as it is.
            HRPermCacheMgr.putCacheValueToday(type, key, funcId);
        }
        return funcId;
    }

    public static Map<String, List<RoleRuleInfo>> getRoleDimPropRelatWithCache(Set<String> roles, String appId,
                                                                               String entityNum, Long funcId,
                                                                               String propKey) {
        String type = "getRoleDimPropRelat";
        String key = PermCacheKey.of(roles, appId, entityNum, funcId, propKey);
        Map<String, List<RoleRuleInfo>> relat = HRPermCacheMgr.getCacheValue(type, key);
        if (relat == null) {
            relat = RoleDimRelatService.getRoleDimPropRelat(roles, appId, entityNum, funcId, propKey);
            // The copy is serialized right away, so when PermCheckService's filterDimAuthRange
            // later removes rules from the returned lists in place, the cached relations stay as
            // they were loaded.
            HRPermCacheMgr.putCacheValueToday(type, key, new HashMap<>(relat));
        }
        return relat;
    }

    /** The value type of each dimension (see HRPermDimServiceHelper). */
    public static Map<Long, String> calCheckPropTypeWithCache(Set<Long> dimIds) {
        String type = "calCheckPropType";
        String key = PermCacheKey.of(dimIds);
        Map<Long, String> propTypes = HRPermCacheMgr.getCacheValue(type, key);
        if (propTypes == null) {
            propTypes = HRPermDimServiceHelper.calCheckPropType(dimIds);
            // Copying into a HashMap makes the stored value Serializable; an empty dimension set
            // caches an empty map.
            HRPermCacheMgr.putCacheValueToday(type, key, new HashMap<>(propTypes));
        }
        return propTypes;
    }
}
