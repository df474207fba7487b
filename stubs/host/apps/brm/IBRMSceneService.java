// Stand-in for the rule engine's scene service: adds, changes and deletes rule scenes with their
// input and output parameters, as rows of brm_scene.
package host.apps.brm;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * addScene needs a number and a name, and a number no scene has yet. addScene and modifyScene copy
 * the scene fields the request holds, then apply input and output parameter changes, returning at
 * the first problem without saving. A change finds its row by id or by inputnumber or
 * outputnumber. Delete removes it, new needs a number no row has, and any other status needs an
 * existing row. Map or list values are stored as JSON text. deleteScene deletes nothing while any
 * listed scene has targets or policies.
 */
public final class IBRMSceneService {
    private static final String[] SCENE_FIELDS = {"name", "bizappid", "description", "status", "iseditscene", "iseditrule"};

    private IBRMSceneService() {
    }

    public static Map<String, Object> addScene(Map<String, Object> request) {
        if (Values.isEmpty(request.get("number")) || Values.isEmpty(request.get("name"))) {
            return Brm.fail("400", "a scene needs a number and a name");
        }
        if (Brm.one("brm_scene", "number", request.get("number")) != null) {
            return Brm.fail("500", "scene number " + request.get("number") + " already exists");
        }
        DynamicObject scene = new DynamicObject(EntityMetadataCache.getDataEntityType("brm_scene"));
        scene.set("number", request.get("number"));
        String problem = apply(scene, request);
        if (problem != null) {
            return Brm.fail("500", problem);
        }
        Store.save(scene);
        return Brm.ok("sceneId", scene.getPkValue());
    }

    public static Map<String, Object> modifyScene(Map<String, Object> request) {
        DynamicObject scene = Store.findById("brm_scene", request.get("id"));
        if (scene == null) {
            return Brm.fail("404", "no scene " + request.get("id"));
        }
        String problem = apply(scene, request);
        if (problem != null) {
            return Brm.fail("500", problem);
        }
        Store.save(scene);
        return Brm.ok("sceneId", scene.getPkValue());
    }

    /** Deletes the scenes; a scene that targets or policies still use is kept and reported. */
    public static Map<String, Object> deleteScene(List<Long> sceneIds) {
        for (Long sceneId : sceneIds) {
            QFilter[] byScene = {new QFilter("scene", "=", sceneId)};
            if (Store.exists("brm_target", byScene) || Store.exists("brm_policy", byScene)) {
                return Brm.fail("500", "scene " + sceneId + " is used by targets or policies");
            }
        }
        Store.deleteByIds("brm_scene", sceneIds == null ? Collections.emptyList() : sceneIds);
        return Brm.ok(null, null);
    }

    @SuppressWarnings("unchecked")
    private static String apply(DynamicObject scene, Map<String, Object> request) {
        for (String field : SCENE_FIELDS) {
            if (request.containsKey(field)) {
                scene.set(field, request.get(field));
            }
        }
        String problem = params(scene.getDynamicObjectCollection("sceneinputparams"), "input",
            (List<Map<String, Object>>) request.get("inputparams"));
        return problem != null ? problem : params(scene.getDynamicObjectCollection("sceneoutputparams"), "output",
            (List<Map<String, Object>>) request.get("outputparams"));
    }

    /** Applies parameter changes by their "modifystatus": new, delete, or else a change. */
    private static String params(DynamicObjectCollection rows, String kind, List<Map<String, Object>> changes) {
        if (changes == null) {
            return null;
        }
        String numberKey = kind + "number";
        for (Map<String, Object> change : changes) {
            DynamicObject row = find(rows, change.get("id"), numberKey, change.get(numberKey));
            String status = String.valueOf(change.get("modifystatus"));
            if ("delete".equals(status)) {
                if (row != null) {
                    rows.remove(row);
                }
                continue;
            }
            if ("new".equals(status)) {
                if (Values.isEmpty(change.get(numberKey))) {
                    return "an " + kind + " parameter needs a number";
                }
                if (row != null) {
                    return kind + " parameter " + change.get(numberKey) + " already exists";
                }
                row = rows.addNew();
            } else if (row == null) {
                return "no " + kind + " parameter " + change.get(numberKey);
            }
            for (Map.Entry<String, Object> e : change.entrySet()) {
                if (!"id".equals(e.getKey()) && !"modifystatus".equals(e.getKey())) {
                    row.set(e.getKey(), e.getValue() instanceof Map || e.getValue() instanceof List
                        ? com.alibaba.fastjson.JSON.toJSONString(e.getValue()) : e.getValue());
                }
            }
        }
        return null;
    }

    private static DynamicObject find(DynamicObjectCollection rows, Object id, String numberKey, Object number) {
        for (DynamicObject row : rows) {
            if ((!Values.isEmpty(id) && Values.same(row.getPkValue(), id))
                || (!Values.isEmpty(number) && Values.same(row.get(numberKey), number))) {
                return row;
            }
        }
        return null;
    }
}
