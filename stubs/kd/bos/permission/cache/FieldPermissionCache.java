// Stand-in for the platform's field permission cache (a region of CacheMrg).
package kd.bos.permission.cache;

public class FieldPermissionCache {
    private FieldPermissionCache() {
    }

    public static void removeAllCache() {
        CacheMrg.clearCache("perm_fieldpermission");
    }
}
