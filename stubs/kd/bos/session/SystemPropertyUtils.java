// Stand-in for the platform's per-tenant system properties: rows of entity host_sysproperty {name, value, tenant};
// a row without tenant holds for every tenant; without a row, the JVM system property.
package kd.bos.session;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class SystemPropertyUtils {
    private SystemPropertyUtils() {
    }

    public static String getProptyByTenant(String name, String tenantId) {
        List<DynamicObject> rows = Store.find("host_sysproperty", new QFilter[] {new QFilter("name", "=", name)}, null, -1);
        String common = null;
        for (DynamicObject row : rows) {
            String tenant = row.getString("tenant");
            if (tenant == null || tenant.isEmpty()) {
                common = row.getString("value");
            } else if (tenant.equals(tenantId)) {
                return row.getString("value");
            }
        }
        return common != null ? common : System.getProperty(name);
    }
}
