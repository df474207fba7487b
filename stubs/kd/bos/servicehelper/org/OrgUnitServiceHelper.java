// Stand-in for the platform's organisation service: the root organisation is the row of entity
// "bos_org" without a parent, else the platform's default root 100000.
package kd.bos.servicehelper.org;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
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
}
