// Stand-in for the platform's permission helpers: an app number is resolved to its app id through entity bos_devportal_bizapp {id, number}.
package kd.bos.permission.cache.util;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class PermCommonUtil {
    private PermCommonUtil() {
    }

    /** The id of the app with this number; the text itself when it is no known number (already an id). */
    public static String getAppIdFromSuspectedAppNum(String appNumOrId) {
        List<DynamicObject> apps = Store.find("bos_devportal_bizapp", new QFilter[] {new QFilter("number", "=", appNumOrId)}, null, -1);
        return apps.isEmpty() ? appNumOrId : apps.get(0).getString("id");
    }
}
