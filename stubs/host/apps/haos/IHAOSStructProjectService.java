// Stand-in for the org application's (haos) struct project service: which struct projects an
// entity's org-team field uses, from the rows of "haos_structprojectcfg"
// {entitytype, propkey, structproject: [{id}]}, each project with its haos_structproject row's
// number and name.
package host.apps.haos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class IHAOSStructProjectService {
    private IHAOSStructProjectService() {
    }

    public static List<Map<String, Object>> queryStructProConfig(String entityNumber, String propKey, Object options) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("entitytype", "=", entityNumber));
        if (propKey != null) {
            filters.add(new QFilter("propkey", "=", propKey));
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject config : Store.find("haos_structprojectcfg", filters.toArray(new QFilter[0]), null, -1)) {
            result.add(toMap(config));
        }
        return result;
    }

    /** Entity number -> {"propkey": [field keys]}: the configs of those fields. */
    public static List<Map<String, Object>> batchQueryStructProConfig(Map<String, Map<String, List<String>>> params) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, List<String>>> entity : params.entrySet()) {
            List<String> propKeys = entity.getValue() == null ? null : entity.getValue().get("propkey");
            if (propKeys == null || propKeys.isEmpty()) {
                continue;
            }
            for (DynamicObject config : Store.find("haos_structprojectcfg", new QFilter[] {new QFilter("entitytype", "=", entity.getKey()),
                new QFilter("propkey", "in", propKeys)}, null, -1)) {
                result.add(toMap(config));
            }
        }
        return result;
    }

    private static Map<String, Object> toMap(DynamicObject config) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("entitytype", config.getString("entitytype"));
        map.put("propkey", config.getString("propkey"));
        List<Map<String, Object>> projects = new ArrayList<>();
        for (DynamicObject row : config.getDynamicObjectCollection("structproject")) {
            Long id = Values.toLong(row.get("id"));
            DynamicObject project = Store.findById("haos_structproject", id);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", id);
            item.put("number", project == null ? null : project.getString("number"));
            item.put("name", project == null ? null : project.getString("name"));
            projects.add(item);
        }
        map.put("structproject", projects);
        return map;
    }
}
