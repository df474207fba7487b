// Stand-in for the organisation application's service, answering from the administrative
// organisations of the stand-in store (entity haos_adminorghr: id, parent, orgtype, iscurrentversion).
package host.apps.haos;

import java.util.HashSet;
import java.util.Set;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class IHAOSService {
    /** Organisation types of a group and of a company. */
    private static final long TYPE_GROUP = 1010L;
    private static final long TYPE_COMPANY = 1020L;

    private IHAOSService() {
    }

    /**
     * The nearest of the organisation itself and its superiors that is a group (onlyGroup) or a
     * group or company; null when there is none.
     */
    public static DynamicObject getCompanyByAdminOrgId(Long adminOrgId, Boolean onlyGroup) {
        Set<Long> seen = new HashSet<>();
        Long id = adminOrgId;
        while (id != null && id != 0L && seen.add(id)) {
            DynamicObject org = currentOrg(id);
            if (org == null) {
                return null;
            }
            Long type = Values.toLong(org.get("orgtype"));
            if (type != null && (type == TYPE_GROUP || !Boolean.TRUE.equals(onlyGroup) && type == TYPE_COMPANY)) {
                return org;
            }
            id = Values.toLong(org.get("parent"));
        }
        return null;
    }

    static DynamicObject currentOrg(Long id) {
        for (DynamicObject org : Store.find("haos_adminorghr", new QFilter[] {new QFilter("id", "=", id),
            new QFilter("iscurrentversion", "=", "1")}, null, 1)) {
            return org;
        }
        return null;
    }
}
