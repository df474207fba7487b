// Stand-in for the platform's application parameters: the rows of the entity "host_appparam"
// ({appid, name, value}) of the requested app.
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;

public class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (DynamicObject row : Store.find("host_appparam", new QFilter[] {new QFilter("appid", "=", param.getAppId())}, null, -1)) {
            values.put(row.getString("name"), row.get("value"));
        }
        return values;
    }

    public static Object loadAppParameterFromCache(AppParam param, String name) {
        return loadAppParameterFromCache(param).get(name);
    }
}
