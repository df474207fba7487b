// Stand-in for the platform's permission cache manager: named cache regions that can be cleared.
package kd.bos.permission.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheMrg {
    private static final Map<String, Map<String, Object>> REGIONS = new ConcurrentHashMap<>();

    private CacheMrg() {
    }

    /** The cache region of a type, created on first use. */
    public static Map<String, Object> region(String type) {
        return REGIONS.computeIfAbsent(type, k -> new ConcurrentHashMap<>());
    }

    public static void clearCache(String type) {
        REGIONS.remove(type);
    }

    public static void clearAllCache() {
        REGIONS.clear();
    }

    public static String getType4DataPerm() {
        return "perm_dataperm";
    }

    public static String getType4DataPermObj() {
        return "perm_datapermobj";
    }

    public static String getType4DataRule() {
        return "perm_datarule";
    }

    public static String getType4DataRuleObj() {
        return "perm_dataruleobj";
    }

    public static String getType4UserApp() {
        return "perm_userapp";
    }

    public static String getType4UserMenu() {
        return "perm_usermenu";
    }

    public static String getType4User() {
        return "perm_user";
    }

    public static String getType4UserRole() {
        return "perm_userrole";
    }

    public static String getHasPermDimObjs() {
        return "perm_haspermdimobjs";
    }
}
