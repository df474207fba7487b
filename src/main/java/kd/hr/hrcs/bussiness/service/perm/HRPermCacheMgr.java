package kd.hr.hrcs.bussiness.service.perm;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * The permission caches of the HR app. Every entry lives until the end of the day it was put on,
 * or until the permissions change: clearing bumps the cache version, so all entries of the
 * earlier version are no longer found.
 */
public class HRPermCacheMgr {

    private static final Log LOGGER = LogFactory.getLog(HRPermCacheMgr.class);

    private static final String APP = "hrcs";
    private static final String VERSION_KEY = "hrperm_cache_version";
    private static final String TYPE_ROLE_DIM_VALUE = "roledimvalue";

    private HRPermCacheMgr() {
    }

    /** The cache type of role dimension values and their configuration. */
    public static String getType4RoleDimValue() {
        return TYPE_ROLE_DIM_VALUE;
    }

    public static String getCache(String type, String key) {
        return appCache().get(fullKey(type, key), String.class);
    }

    /** Puts a value that expires at the end of today. */
    public static void putCacheToday(String type, String key, String value) {
        // Seconds from now to next midnight; at 23:00:00 this is 3600.
        long seconds = LocalDateTime.now().until(LocalDate.now().plusDays(1).atStartOfDay(), ChronoUnit.SECONDS);
        // In the last second of the day the seconds truncate to 0, so the expiry is held at 1 or
        // more. It never exceeds 86400, so the int cast does not overflow.
        appCache().put(fullKey(type, key), value, (int) Math.max(1L, seconds));
    }

    /** A cached object, or null; each call gives its own copy. */
    public static <T> T getCacheValue(String type, String key) {
        String text = getCache(type, key);
        if (HRStringUtils.isEmpty(text)) {
            return null;
        }
        // The text is Base64 of Java serialization, so every hit is a fresh object. Callers may
        // change it without touching the cache. The cast to T is unchecked.
        return SerializationUtils.deserialize(Base64.getDecoder().decode(text));
    }

    /** Puts a copy of an object that expires at the end of today. */
    public static void putCacheValueToday(String type, String key, Serializable value) {
        putCacheToday(type, key, Base64.getEncoder().encodeToString(SerializationUtils.serialize(value)));
    }

    /** Drops every permission cache entry. */
    public static void clearAllCache() {
        IHRAppCache cache = appCache();
        Long version = cache.get(VERSION_KEY, Long.class);
        // With no version yet, the first clear moves readers from version 0, the fullKey default,
        // to version 1.
        long next = version == null ? 1L : version + 1L;
        // Old entries are not deleted. They stay until their own expiry, but keys are now built
        // with the new version, so they are never read again.
        cache.put(VERSION_KEY, next);
        LOGGER.info("HRPermCacheMgr clearAllCache, cache version:{}", next);
    }

    /** Drops the caches and tells the users of a role that their permissions changed. */
    public static void clearAllCacheAndNotifyAsync(String roleId) {
        // The caches are cleared before notifying, so a notified user who reloads does not get
        // stale entries.
        clearAllCache();
        PermNotifyService.notifyAll(roleId);
    }

    /** Drops the caches and tells the users of a permission file that their permissions changed. */
    public static void clearAllCacheAndNotifyAsync(long permFileId) {
        clearAllCacheAndNotifyAsync(Collections.singletonList(permFileId));
    }

    /** Drops the caches and tells the users of these permission files that their permissions changed. */
    public static void clearAllCacheAndNotifyAsync(List<Long> permFileIds) {
        // The caches are cleared even when no file is given; only the notification is skipped.
        clearAllCache();
        if (permFileIds == null || permFileIds.isEmpty()) {
            return;
        }
        DynamicObject[] permFiles = new HRBaseServiceHelper("hrcs_userpermfile").queryOriginalArray("user.id",
            new QFilter[] {new QFilter("id", "in", permFileIds)});
        // One user may hold several of the files, so ids are deduplicated before notifying.
        List<Long> userIds = Arrays.stream(permFiles).map(it -> it.getLong("user.id")).distinct()
            .collect(Collectors.toList());
        PermNotifyService.notifyUsers(userIds);
    }

    private static String fullKey(String type, String key) {
        // The version is read on every key build, so a clear takes effect on the next lookup.
        // Example key: hrperm_3_roledimvalue_k.
        Long version = appCache().get(VERSION_KEY, Long.class);
        return "hrperm_" + (version == null ? 0L : version) + "_" + type + "_" + key;
    }

    private static IHRAppCache appCache() {
        return HRAppCache.get(APP);
    }
}
