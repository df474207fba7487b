// Stand-in for the rule engine's target service: targets are formulas over a scene's inputs
// (rows of brm_target); a formula may only use inputs its scene has.
package host.apps.brm;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

/**
 * addTarget rejects a number already used, and modifyTarget an unknown id. Both then need a
 * non-empty name of at most 50 characters, an existing scene, and every p or pl name in conditions
 * matching an inputnumber of that scene. Only then are the request's fields copied and saved.
 */
public final class IBRMTargetService {
    private static final String[] TARGET_FIELDS = {"bu", "name", "number", "bizapp", "scene", "returntype", "status",
        "enable", "targettypegroup", "displayfunctiontext", "conditions"};

    private IBRMTargetService() {
    }

    public static Map<String, Object> addTarget(Map<String, Object> request) {
        if (Brm.one("brm_target", "number", request.get("number")) != null) {
            return Brm.fail("500", "target number " + request.get("number") + " already exists");
        }
        DynamicObject target = new DynamicObject(EntityMetadataCache.getDataEntityType("brm_target"));
        return save(target, request);
    }

    public static Map<String, Object> modifyTarget(Map<String, Object> request) {
        DynamicObject target = Store.findById("brm_target", request.get("id"));
        if (target == null) {
            return Brm.fail("404", "no target " + request.get("id"));
        }
        return save(target, request);
    }

    public static Map<String, Object> deleteTarget(List<Long> targetIds) {
        Store.deleteByIds("brm_target", targetIds == null ? Collections.emptyList() : targetIds);
        return Brm.ok(null, null);
    }

    private static Map<String, Object> save(DynamicObject target, Map<String, Object> request) {
        String name = (String) request.get("name");
        if (Values.isEmpty(name) || name.length() > 50) {
            return Brm.fail("400", "a target needs a name of at most 50 characters");
        }
        DynamicObject scene = Store.findById("brm_scene", request.get("scene"));
        if (scene == null) {
            return Brm.fail("404", "no scene " + request.get("scene"));
        }
        for (String param : Brm.params((String) request.get("conditions"))) {
            boolean known = false;
            for (DynamicObject input : scene.getDynamicObjectCollection("sceneinputparams")) {
                known |= param.equals(input.getString("inputnumber"));
            }
            if (!known) {
                return Brm.fail("500", "target " + name + " uses " + param + ", which scene " + scene.getString("number")
                    + " has no input for");
            }
        }
        for (String field : TARGET_FIELDS) {
            if (request.containsKey(field)) {
                target.set(field, request.get(field));
            }
        }
        Store.save(target);
        return Brm.ok("targetId", target.getPkValue());
    }
}
