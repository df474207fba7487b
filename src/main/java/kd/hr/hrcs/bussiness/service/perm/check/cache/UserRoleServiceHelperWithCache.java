/*
 * Caches a user's role relations for an app, entity and permission item until the day ends or the
 * permission cache version changes. A miss loads them from UserRoleServiceHelper, while a hit
 * returns a deserialized copy.
 */
package kd.hr.hrcs.bussiness.service.perm.check.cache;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.check.helper.UserRoleServiceHelper;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * UserRoleServiceHelper's lookup of a user's roles, kept in the permission cache for the day.
 */
public class UserRoleServiceHelperWithCache {

    private static final String TYPE = "queryUserRoleSet";

    private UserRoleServiceHelperWithCache() {
    }

    public static List<UserRoleInfo> queryUserRoleSetWithCache(Long userId, String appId, String entityNumber,
                                                               String permItemId) {
        String key = PermCacheKey.of(userId, appId, entityNumber, permItemId);
        List<UserRoleInfo> userRoles = HRPermCacheMgr.getCacheValue(TYPE, key);
        if (userRoles == null) {
            userRoles = UserRoleServiceHelper.queryUserRoleSet(userId, appId, entityNumber, permItemId);
            // Copying into an ArrayList makes the stored list Serializable; an empty result is
            // cached as well, so a user with no role is not looked up again that day.
            HRPermCacheMgr.putCacheValueToday(TYPE, key, new ArrayList<>(userRoles));
        }
        return userRoles;
    }
}
