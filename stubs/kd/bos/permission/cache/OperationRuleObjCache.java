// Stand-in for the platform's operation rule cache (a region of CacheMrg).
package kd.bos.permission.cache;

public class OperationRuleObjCache {
    private OperationRuleObjCache() {
    }

    public static void removeAllCache() {
        CacheMrg.clearCache("perm_operationrule");
    }
}
