// Stand-in for the e-contract signing server. Its registered apps are rows of entity host_contractapp {appid,
// appsecret} and its templates at start rows of host_contracttemplate {templateid, name}, read at the first request
// of a run. It keeps templates, contracts, person authentications and sign states in memory; replies are
// {code, msg, data} with code 0 for success. A person following an authentication link passes it; following a hand
// sign link signs the contract for that user (or "company").
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;

public class ContractServer extends StandInServer {
    private final AtomicLong ids = new AtomicLong(1000);
    private Map<String, String> apps;
    private final Map<String, JSONObject> templates = new HashMap<>();
    private final Map<String, JSONObject> contracts = new LinkedHashMap<>();
    private final Map<String, JSONObject> auths = new LinkedHashMap<>();

    @Override
    void reset() {
        apps = null;
        templates.clear();
        contracts.clear();
        auths.clear();
    }

    private void load() {
        if (apps != null) {
            return;
        }
        apps = new HashMap<>();
        for (DynamicObject row : Store.rows("host_contractapp")) {
            apps.put(row.getString("appid"), row.getString("appsecret"));
        }
        for (DynamicObject row : Store.rows("host_contracttemplate")) {
            templates.put(row.getString("templateid"), object("templateName", row.getString("name")));
        }
    }

    @Override
    Reply handle(String method, String path, Map<String, String> headers, String body) {
        load();
        if ("GET".equals(method)) {
            return page(path);
        }
        String appId = headers.get("appid");
        if (appId == null || !apps.containsKey(appId)) {
            return fail(401, "app " + appId + " is not registered");
        }
        if (!OpenApiClient.sign(apps.get(appId), appId + "\n" + headers.get("timestamp") + "\n" + body).equals(headers.get("sign"))) {
            return fail(402, "signature error");
        }
        JSONObject req = JSON.parseObject(body);
        switch (path) {
            case "/template/upload":
                String templateId = "T" + ids.incrementAndGet();
                templates.put(templateId, req);
                return ok(object("templateID", templateId));
            case "/auth/url":
                return authUrl(req);
            case "/auth/result":
                JSONObject auth = auths.get(req.getString("userId"));
                return auth == null ? fail(1004, "user " + req.getString("userId") + " not found")
                    : ok(object("resultCode", auth.getString("status")));
            case "/contract/upload":
                return upload(req);
            default:
                return contract(path, req);
        }
    }

    private Reply authUrl(JSONObject req) {
        for (String key : new String[] {"name", "certType", "certNo", "mobile"}) {
            if (req.getString(key) == null || req.getString(key).isEmpty()) {
                return fail(1001, key + " is required");
            }
        }
        String userId = "U" + ids.incrementAndGet();
        req.put("status", "0");
        auths.put(userId, req);
        return ok(object("userId", userId, "url", address() + "/auth/" + userId));
    }

    private Reply upload(JSONObject req) {
        if (!templates.containsKey(req.getString("templateId"))) {
            return fail(1002, "template " + req.getString("templateId") + " not found");
        }
        if (contracts.containsKey(req.getString("contractNo"))) {
            return fail(1003, "contract " + req.getString("contractNo") + " exists");
        }
        contracts.put(req.getString("contractNo"), object("contractNo", req.getString("contractNo"), "templateId",
            req.getString("templateId"), "fileName", req.getString("fileName"), "size", req.getString("content").length(),
            "status", "uploaded", "parties", new JSONObject(true)));
        return ok(null);
    }

    private Reply contract(String path, JSONObject req) {
        JSONObject contract = contracts.get(req.getString("contractNo"));
        if (contract == null) {
            return fail(1004, "contract " + req.getString("contractNo") + " not found");
        }
        JSONObject parties = contract.getJSONObject("parties");
        switch (path) {
            case "/contract/hand-sign":
            case "/contract/hand-sign-url":
                if ("cancelled".equals(contract.getString("status"))) {
                    return fail(1006, "contract is cancelled");
                }
                JSONArray users = req.getJSONArray("userIds");
                String signer = users == null || users.isEmpty() || users.get(0) == null ? "company" : users.getString(0);
                if (!"company".equals(signer) && (!auths.containsKey(signer) || !"1".equals(auths.get(signer).getString("status")))) {
                    return fail(1005, "user " + signer + " has not passed authentication");
                }
                parties.putIfAbsent(signer, false);
                if ("3".equals(req.getString("signType")) || "1".equals(req.getString("signType"))) {
                    parties.putIfAbsent("company", false);
                }
                contract.put("status", "signing");
                return ok(object("handSignUrl", address() + "/hand-sign/" + contract.getString("contractNo") + "/" + signer));
            case "/contract/company-sign":
                if (req.getLong("signatureId") == null && !Boolean.TRUE.equals(req.getBoolean("defaultSignature"))) {
                    return fail(1007, "signature is required");
                }
                if ("cancelled".equals(contract.getString("status"))) {
                    return fail(1006, "contract is cancelled");
                }
                parties.put("company", true);
                finish(contract);
                return ok(views(contract));
            case "/contract/sign-status":
                String userId = req.getString("userId");
                boolean signed = userId == null ? "finished".equals(contract.getString("status")) : Boolean.TRUE.equals(parties.getBoolean(userId));
                return ok(object("signStatus", signed ? "1" : "0"));
            case "/contract/refresh":
                return ok(views(contract));
            case "/contract/cancel":
                if ("finished".equals(contract.getString("status"))) {
                    return fail(1006, "contract is finished");
                }
                contract.put("status", "cancelled");
                return ok(null);
            default:
                return null;
        }
    }

    private void finish(JSONObject contract) {
        JSONObject parties = contract.getJSONObject("parties");
        boolean all = !parties.isEmpty();
        for (Object signed : parties.values()) {
            all &= Boolean.TRUE.equals(signed);
        }
        if (all) {
            contract.put("status", "finished");
        }
    }

    private List<Object> views(JSONObject contract) {
        String base = address() + "/file/" + contract.getString("contractNo");
        List<Object> list = new ArrayList<>();
        list.add(object("sealInfo", object("viewUrl", base + "?view=sealed", "downloadUrl", base + "?download=sealed"),
            "nosealInfo", object("viewUrl", base + "?view=unsealed", "downloadUrl", base + "?download=unsealed")));
        return list;
    }

    private Reply page(String path) {
        String[] parts = path.split("/");
        if (path.startsWith("/auth/") && parts.length == 3 && auths.containsKey(parts[2])) {
            auths.get(parts[2]).put("status", "1");
            return json(object("userId", parts[2], "authenticated", true));
        }
        if (path.startsWith("/hand-sign/") && parts.length == 4 && contracts.containsKey(parts[2])) {
            JSONObject contract = contracts.get(parts[2]);
            if (!contract.getJSONObject("parties").containsKey(parts[3])) {
                return null;
            }
            contract.getJSONObject("parties").put(parts[3], true);
            finish(contract);
            return json(contract);
        }
        if (path.startsWith("/file/") && contracts.containsKey(parts[2])) {
            return json(contracts.get(parts[2]));
        }
        return null;
    }

    private static Reply ok(Object data) {
        return json(object("code", 0, "msg", "success", "data", data));
    }

    private static Reply fail(int code, String msg) {
        return json(object("code", code, "msg", msg, "data", null));
    }
}
