// Stand-in for the rule engine's reader of a scene's input parameters (rows of brm_scene).
package kd.bos.ext.hr.ruleengine.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class ParamsUtil {
    private ParamsUtil() {
    }

    /** {number, name, type} of each input parameter of the scene. */
    public static List<Map<String, String>> getInputParamData(Long sceneId) {
        List<Map<String, String>> params = new ArrayList<>();
        DynamicObject scene = Store.findById("brm_scene", sceneId);
        if (scene == null) {
            return params;
        }
        for (DynamicObject input : scene.getDynamicObjectCollection("sceneinputparams")) {
            Map<String, String> param = new LinkedHashMap<>();
            param.put("number", input.getString("inputnumber"));
            param.put("name", input.getString("inputname"));
            param.put("type", input.getString("inputparamstype"));
            params.add(param);
        }
        return params;
    }
}
