// Stand-in for the platform's org service: org structures are rows of "bos_org_structure"
// {view, org, longnumber}; long numbers are paths joined by "!".
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class OrgServiceHelper {
    private OrgServiceHelper() {
    }

    /** The orgs below the given orgs in the view (with the given orgs when includeSelf). */
    public static List<Long> getAllSubordinateOrgs(String viewId, List<Long> orgIds, boolean includeSelf) {
        List<DynamicObject> rows = Store.find("bos_org_structure", new QFilter[] {new QFilter("view", "=", viewId)}, null, -1);
        Set<Long> result = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            String longNumber = null;
            for (DynamicObject row : rows) {
                if (Values.same(row.get("org"), orgId)) {
                    longNumber = row.getString("longnumber");
                }
            }
            if (includeSelf) {
                result.add(orgId);
            }
            if (longNumber == null) {
                continue;
            }
            for (DynamicObject row : rows) {
                String other = row.getString("longnumber");
                if (other != null && other.startsWith(longNumber + "!")) {
                    result.add(Values.toLong(row.get("org")));
                }
            }
        }
        return new ArrayList<>(result);
    }
}
