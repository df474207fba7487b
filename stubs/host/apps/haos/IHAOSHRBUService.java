// Stand-in for the organisation application's HR business unit service, answering from the
// stand-in store: administrative organisations (haos_adminorghr) and the business type groups each
// organisation is the HR business unit of (haos_hrbu: org, bussinesstype, enable).
package host.apps.haos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class IHAOSHRBUService {
    private IHAOSHRBUService() {
    }

    /** The root HR organisation: the enabled current organisation without a superior. */
    public static DynamicObject getRootHROrg() {
        for (DynamicObject org : Store.find("haos_adminorghr", new QFilter[] {new QFilter("enable", "=", "1"),
            new QFilter("iscurrentversion", "=", "1")}, "id", -1)) {
            if (Values.isEmpty(org.get("parent"))) {
                return org;
            }
        }
        return null;
    }

    /** Business type group id to those of the organisations that are its HR business unit. */
    public static Map<Long, List<Long>> getHROrgByIds(List<?> orgIds) {
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        for (DynamicObject row : Store.find("haos_hrbu", new QFilter[] {new QFilter("org", "in", orgIds),
            new QFilter("enable", "=", "1")}, null, -1)) {
            Long org = Values.toLong(row.get("org"));
            List<Long> orgs = result.computeIfAbsent(Values.toLong(row.get("bussinesstype")), k -> new ArrayList<>());
            if (!orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return result;
    }
}
