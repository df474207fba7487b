// Stand-in for the platform's organisation service: the root organisation is the row of entity
// "bos_org" without a parent, else the platform's default root 100000; the root of an org view is
// its row of entity bos_org_structure {org, view (number), parent} without a parent.
package kd.bos.servicehelper.org;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {
    private static final long DEFAULT_ROOT_ORG_ID = 100000L;

    private OrgUnitServiceHelper() {
    }

    public static long getRootOrgId() {
        for (DynamicObject org : Store.find("bos_org", new QFilter[] {new QFilter("parent", "is null", null)}, "id", 1)) {
            return org.getLong("id");
        }
        return DEFAULT_ROOT_ORG_ID;
    }

    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        List<DynamicObject> rows = Store.find("bos_org_structure",
            new QFilter[] {new QFilter("view.number", "=", param.getOrgViewNumber()), new QFilter("parent", "is null", null)}, "longnumber", -1);
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject org = rows.get(0).getDynamicObject("org");
        return new TreeNode("", String.valueOf(org.getPkValue()), org.getString("name"));
    }
}
