// Stand-in for the rule engine's run: for each request ({serialNumber, bizApp, sceneNumber,
// buNumber, inputParams}) every enabled policy of the scene (brm_policy) tests its rules'
// conditions on the inputs; a rule that passes gives its outputs (JSON in "outputs"): an output
// that the scene declares with an "outputobject" entity is that entity's object, a text
// "target:NUMBER" is the value of that target's formula on the inputs.
package host.apps.brm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.RuleConditions;
import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Answers each request on its own, echoing its serialNumber, with 404 for an unknown scene.
 * Policies are read in number order, skipping those whose enable is set and false. A rule with an
 * empty condition, or one RuleConditions accepts, adds its outputs. There "target:NUMBER" becomes
 * Brm.evaluate of that target's conditions, and outputs whose scene output names an outputobject
 * become that entity's object, found by id or built new. Any RuntimeException turns the whole
 * answer into 500.
 */
public final class IBRMRuleService {
    private IBRMRuleService() {
    }

    public static List<Map<String, Object>> batchCallRuleEngine(List<Map<String, Object>> requests) {
        List<Map<String, Object>> answers = new ArrayList<>();
        for (Map<String, Object> request : requests) {
            answers.add(call(request));
        }
        return answers;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> call(Map<String, Object> request) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("serialNumber", request.get("serialNumber"));
        DynamicObject scene = Brm.one("brm_scene", "number", request.get("sceneNumber"));
        if (scene == null) {
            answer.put("responseCode", "404");
            answer.put("errorMsg", "no rule scene " + request.get("sceneNumber"));
            return answer;
        }
        Map<String, Object> inputs = request.get("inputParams") instanceof Map
            ? (Map<String, Object>) request.get("inputParams") : new LinkedHashMap<>();
        List<Map<String, Object>> policyResults = new ArrayList<>();
        try {
            for (DynamicObject policy : Store.find("brm_policy", new QFilter[] {new QFilter("scene", "=", scene.getPkValue())},
                "number", -1)) {
                if (!Values.isEmpty(policy.get("enable")) && !Values.toBoolean(policy.get("enable"))) {
                    continue;
                }
                List<Map<String, Object>> ruleResults = new ArrayList<>();
                for (DynamicObject rule : policy.getDynamicObjectCollection("rules")) {
                    String condition = rule.getString("condition");
                    if (Values.isEmpty(condition)
                        || RuleConditions.test(RuleConditions.parse(condition), p -> Brm.param(inputs, p))) {
                        Map<String, Object> ruleResult = new LinkedHashMap<>();
                        ruleResult.put("ruleNumber", rule.getString("number"));
                        ruleResult.put("matchResults", outputs(scene, rule.getString("outputs"), inputs));
                        ruleResults.add(ruleResult);
                    }
                }
                Map<String, Object> policyResult = new LinkedHashMap<>();
                policyResult.put("policyNumber", policy.getString("number"));
                policyResult.put("ruleResults", ruleResults);
                policyResults.add(policyResult);
            }
        } catch (RuntimeException e) {
            answer.put("responseCode", "500");
            answer.put("errorMsg", e.getMessage());
            return answer;
        }
        answer.put("responseCode", "200");
        answer.put("policyResults", policyResults);
        return answer;
    }

    private static Map<String, Object> outputs(DynamicObject scene, String json, Map<String, Object> inputs) {
        Map<String, Object> outputs = new LinkedHashMap<>();
        JSONObject given = Values.isEmpty(json) ? new JSONObject() : JSON.parseObject(json);
        for (Map.Entry<String, Object> e : given.entrySet()) {
            Object value = e.getValue();
            if (value instanceof String && ((String) value).startsWith("target:")) {
                DynamicObject target = Brm.one("brm_target", "number", ((String) value).substring("target:".length()));
                if (target == null) {
                    throw new IllegalStateException("no target " + value);
                }
                value = Brm.evaluate(target.getString("conditions"), inputs);
            }
            String entity = outputObject(scene, e.getKey());
            if (entity != null && value != null) {
                DynamicObject object = Store.findById(entity, value);
                value = object != null ? object : new DynamicObject(EntityMetadataCache.getDataEntityType(entity), value);
            }
            outputs.put(e.getKey(), value);
        }
        return outputs;
    }

    private static String outputObject(DynamicObject scene, String number) {
        for (DynamicObject output : scene.getDynamicObjectCollection("sceneoutputparams")) {
            if (number.equals(output.getString("outputnumber")) && !Values.isEmpty(output.get("outputobject"))) {
                return output.getString("outputobject");
            }
        }
        return null;
    }
}
