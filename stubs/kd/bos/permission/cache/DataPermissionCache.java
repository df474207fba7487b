// Stand-in for the platform's data permission cache (a region of CacheMrg).
package kd.bos.permission.cache;

public class DataPermissionCache {
    private DataPermissionCache() {
    }

    public static void removeAllCache() {
        CacheMrg.clearCache("perm_datapermission");
    }
}
