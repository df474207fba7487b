// Stand-in for the HR base platform's org utilities: the root orgs are the rows without a parent
// (bos_org "parent", haos_adminorghr "parentorg"), the one with the smallest id; 0 when none.
package kd.hr.hbp.business.util;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgServiceUtil {
    private OrgServiceUtil() {
    }

    private static long root(String entity, String parentField) {
        Long root = null;
        for (DynamicObject row : Store.rows(entity)) {
            Long id = Values.toLong(row.getPkValue());
            Long parent = Values.toLong(row.get(parentField));
            if (id != null && (parent == null || parent == 0L) && (root == null || id < root)) {
                root = id;
            }
        }
        return root == null ? 0L : root;
    }

    public static long getBuRootOrgId() {
        return root("bos_org", "parent");
    }

    public static long getHRRootOrgId() {
        return root("haos_adminorghr", "parentorg");
    }
}
