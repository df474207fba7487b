// Stand-in for the e-signature provider's open API server. Its accounts are rows of entity host_esignaccount
// {appid, appsecret, opencorpid, businessid} and its seals at start rows of host_esignseal {opencorpid, sealid,
// sealname, categorytype, sealstatus, freesignbusinessid, freesignexpires} and its sign tasks rows of host_esigntask
// {signtaskid, transreferenceid, ownercorpid, actors ("corp,person")}, read at the first request of a run.
// It issues access tokens, keeps seals, free-sign authorisations, files and sign tasks in memory and answers
// with the provider's failure codes: 100001 unknown app id, 100003 wrong signature (secret), 100002 bad token,
// 215008 unknown company, 215015 unknown free-sign scene, 215011 unknown seal, 215022 deleting an enabled seal.
// Following a free-sign link authorises the seals; following a signer's link signs for that actor. Issued tokens
// stay valid across runs, as the provider's tokens do for their lifetime.
package host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;

public class ESignProviderServer extends StandInServer {
    private final AtomicLong ids = new AtomicLong(1_700_000_000_000_000_000L);
    private Map<String, DynamicObject> apps;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<Long, JSONObject> seals = new LinkedHashMap<>();
    private final Map<String, JSONObject> freeSignLinks = new HashMap<>();
    private final Map<String, JSONObject> files = new HashMap<>();
    private final Map<String, JSONObject> tasks = new LinkedHashMap<>();

    @Override
    void reset() {
        apps = null;
        seals.clear();
        freeSignLinks.clear();
        files.clear();
        tasks.clear();
    }

    /** The sign tasks in memory (for tests). */
    public synchronized Map<String, JSONObject> tasks() {
        return new LinkedHashMap<>(tasks);
    }

    private void load() {
        if (apps != null) {
            return;
        }
        apps = new HashMap<>();
        for (DynamicObject row : Store.rows("host_esignaccount")) {
            apps.put(row.getString("appid") + "|" + row.getString("opencorpid"), row);
            apps.putIfAbsent(row.getString("appid"), row);
        }
        for (DynamicObject row : Store.rows("host_esignseal")) {
            JSONObject seal = object("sealId", row.getLong("sealid"), "sealName", row.getString("sealname"),
                "categoryType", row.getString("categorytype"), "sealStatus", row.getString("sealstatus"),
                "openCorpId", row.getString("opencorpid"), "createTime", String.valueOf(System.currentTimeMillis()),
                "freeSignInfos", new JSONArray());
            if (row.getString("freesignbusinessid") != null && !row.getString("freesignbusinessid").isEmpty()) {
                seal.getJSONArray("freeSignInfos").add(object("businessId", row.getString("freesignbusinessid"),
                    "expiresTime", String.valueOf(Values.toDate(row.get("freesignexpires")).getTime())));
            }
            seals.put(seal.getLong("sealId"), seal);
        }
        for (DynamicObject row : Store.rows("host_esigntask")) {
            JSONArray actors = new JSONArray();
            for (String actor : row.getString("actors").split(",")) {
                actors.add(object("actorInfo", object("actorType", actor, "actorId", actor), "signStatus", "wait_sign"));
            }
            tasks.put(row.getString("signtaskid"), object("signTaskId", row.getString("signtaskid"), "signTaskStatus", "sign_progress",
                "transReferenceId", row.getString("transreferenceid"), "ownerCorpId", row.getString("ownercorpid"), "actors", actors));
        }
    }

    @Override
    Reply handle(String method, String path, Map<String, String> headers, String body) throws Exception {
        load();
        if ("GET".equals(method)) {
            return page(path);
        }
        String appId = headers.get("x-fasc-app-id");
        DynamicObject app = appId == null ? null : apps.get(appId);
        if (app == null) {
            return fail("100001", "valid platform information is not available");
        }
        String signed = appId + "\n" + headers.get("x-fasc-timestamp") + "\n" + headers.get("x-fasc-nonce") + "\n" + body;
        if (!OpenApiClient.sign(app.getString("appsecret"), signed).equals(headers.get("x-fasc-sign"))) {
            return fail("100003", "Signature error");
        }
        if ("/service/get-access-token".equals(path)) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, appId);
            return ok(object("accessToken", token, "expiresIn", "7200"));
        }
        if (!appId.equals(tokens.get(headers.get("x-fasc-accesstoken")))) {
            return fail("100002", "accessToken is invalid");
        }
        JSONObject req = JSON.parseObject(body);
        if (req.containsKey("openCorpId") && !apps.containsKey(appId + "|" + req.getString("openCorpId"))) {
            return fail("215008", "Enterprise users do not exist");
        }
        switch (path) {
            case "/seal/get-list":
                return sealList(req);
            case "/seal/get-detail":
                return seal(req) == null ? fail("215011", "seal does not exist") : ok(object("sealInfo", view(seal(req))));
            case "/seal/free-sign/get-url":
                return freeSignUrl(req);
            case "/seal/create-by-image":
                return createSeal(req, req.getString("categoryType"));
            case "/seal/create-legal-representative-by-image":
                return createSeal(req, "legal_representative_seal");
            case "/seal/delete":
                return deleteSeal(req);
            case "/seal/set-status":
                return updateSeal(req, "sealStatus");
            case "/seal/modify":
                return updateSeal(req, "sealName");
            case "/file/upload":
                return upload(req);
            case "/sign-task/create":
                return createTask(req);
            default:
                return signTask(path, req);
        }
    }

    private Reply sealList(JSONObject req) {
        JSONArray categories = req.getJSONObject("listFilter") == null ? null : req.getJSONObject("listFilter").getJSONArray("categoryType");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject seal : seals.values()) {
            if (seal.getString("openCorpId").equals(req.getString("openCorpId"))
                && (categories == null || categories.contains(seal.getString("categoryType")))) {
                list.add(view(seal));
            }
        }
        return ok(object("sealInfos", list));
    }

    private JSONObject view(JSONObject seal) {
        JSONObject view = (JSONObject) seal.clone();
        view.put("picFileUrl", address() + "/file/seal/" + seal.getLong("sealId") + ".png");
        return view;
    }

    private JSONObject seal(JSONObject req) {
        JSONObject seal = seals.get(req.getLong("sealId"));
        return seal != null && seal.getString("openCorpId").equals(req.getString("openCorpId")) ? seal : null;
    }

    private Reply freeSignUrl(JSONObject req) {
        DynamicObject account = apps.get(appOf(req) + "|" + req.getString("openCorpId"));
        if (!String.valueOf(req.getString("businessId")).equals(account.getString("businessid"))) {
            return fail("215015", "The authorization visa-free scenario code [" + req.getString("businessId") + "] does not exist");
        }
        for (Object sealId : req.getJSONArray("sealIds")) {
            JSONObject seal = seals.get(((Number) sealId).longValue());
            if (seal == null || !seal.getString("openCorpId").equals(req.getString("openCorpId"))) {
                return fail("215011", "seal " + sealId + " does not exist");
            }
        }
        String link = UUID.randomUUID().toString().replace("-", "");
        freeSignLinks.put(link, req);
        return ok(object("freeSignUrl", address() + "/free-sign/" + link));
    }

    private String appOf(JSONObject req) {
        for (Map.Entry<String, DynamicObject> e : apps.entrySet()) {
            if (e.getKey().endsWith("|" + req.getString("openCorpId"))) {
                return e.getValue().getString("appid");
            }
        }
        return null;
    }

    private Reply createSeal(JSONObject req, String category) {
        if (req.getString("sealImage") == null || req.getString("sealImage").isEmpty()) {
            return fail("100011", "sealImage must not be blank");
        }
        long sealId = ids.incrementAndGet();
        long verifyId = ids.incrementAndGet();
        JSONObject seal = object("sealId", sealId, "sealName", req.getString("sealName"), "categoryType", category,
            "sealStatus", "enable", "openCorpId", req.getString("openCorpId"), "createTime", String.valueOf(System.currentTimeMillis()),
            "freeSignInfos", new JSONArray(), "verifyId", verifyId);
        seals.put(sealId, seal);
        return ok(object("verifyId", verifyId));
    }

    private Reply deleteSeal(JSONObject req) {
        JSONObject seal = seal(req);
        if (seal == null) {
            return fail("215011", "seal does not exist");
        }
        if (!"disable".equals(seal.getString("sealStatus"))) {
            return fail("215022", "Only stamps in the suspended state are allowed to be deleted");
        }
        seals.remove(seal.getLong("sealId"));
        return ok(null);
    }

    private Reply updateSeal(JSONObject req, String field) {
        JSONObject seal = seal(req);
        if (seal == null) {
            return fail("215011", "seal does not exist");
        }
        if ("sealStatus".equals(field) && !"enable".equals(req.getString(field)) && !"disable".equals(req.getString(field))) {
            return fail("100011", "sealStatus must be enable or disable");
        }
        seal.put(field, req.getString(field));
        return ok(null);
    }

    private Reply upload(JSONObject req) {
        String fileId = String.valueOf(ids.incrementAndGet());
        files.put(fileId, req);
        return ok(object("fileId", fileId));
    }

    private Reply createTask(JSONObject req) {
        if (!files.containsKey(req.getString("fileId"))) {
            return fail("210002", "file does not exist");
        }
        String taskId = String.valueOf(ids.incrementAndGet());
        JSONArray actors = new JSONArray();
        for (Object actor : req.getJSONArray("actors")) {
            actors.add(object("actorInfo", object("actorType", actor, "actorId", actor), "signStatus", "wait_sign"));
        }
        tasks.put(taskId, object("signTaskId", taskId, "signTaskStatus", "sign_progress", "transReferenceId",
            req.getString("transReferenceId"), "ownerCorpId", req.getString("openCorpId"), "actors", actors));
        return ok(object("signTaskId", taskId));
    }

    private Reply signTask(String path, JSONObject req) {
        JSONObject task = tasks.get(req.getString("signTaskId"));
        if (task == null) {
            return fail("210003", "sign task does not exist");
        }
        switch (path) {
            case "/sign-task/app/get-detail":
                return ok(task);
            case "/sign-task/actor/get-url":
                if (actor(task, req.getString("actorId")) == null) {
                    return fail("210004", "actor does not exist");
                }
                return ok(object("actorSignTaskUrl", address() + "/sign/" + task.getString("signTaskId") + "/" + req.getString("actorId")));
            case "/sign-task/actor/sign":
                return sign(task, req.getString("actorId")) ? ok(null) : fail("210004", "actor does not exist");
            case "/sign-task/owner/get-download-url":
                JSONObject owner = req.getJSONObject("ownerId");
                if (owner == null || !String.valueOf(task.getString("ownerCorpId")).equals(owner.getString("openId"))) {
                    return fail("215008", "Enterprise users do not exist");
                }
                return ok(object("downloadUrl", address() + "/download/" + task.getString("signTaskId")));
            case "/sign-task/cancel":
                if ("signed".equals(task.getString("signTaskStatus"))) {
                    return fail("210005", "a finished sign task cannot be cancelled");
                }
                task.put("signTaskStatus", "task_terminated");
                return ok(null);
            default:
                return null;
        }
    }

    private JSONObject actor(JSONObject task, String actorId) {
        for (Object item : task.getJSONArray("actors")) {
            JSONObject actor = (JSONObject) item;
            if (actor.getJSONObject("actorInfo").getString("actorId").equals(actorId)) {
                return actor;
            }
        }
        return null;
    }

    private boolean sign(JSONObject task, String actorId) {
        JSONObject actor = actor(task, actorId);
        if (actor == null) {
            return false;
        }
        actor.put("signStatus", "signed");
        boolean all = true;
        for (Object item : task.getJSONArray("actors")) {
            all &= "signed".equals(((JSONObject) item).getString("signStatus"));
        }
        if (all) {
            task.put("signTaskStatus", "signed");
        }
        return true;
    }

    /** What a person following a link gets. */
    private Reply page(String path) throws Exception {
        String[] parts = path.split("/");
        if (path.startsWith("/file/seal/")) {
            // Every seal picture link gets the same fixed 4×4 PNG here, whatever seal id is in the
            // path, while the provider serves the image of that particular seal.
            BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
            image.setRGB(1, 1, 0xCC0000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return new Reply(200, "image/png", out.toByteArray());
        }
        if (path.startsWith("/free-sign/") && freeSignLinks.containsKey(parts[2])) {
            JSONObject req = freeSignLinks.remove(parts[2]);
            long expires = System.currentTimeMillis() + 365L * 24 * 3600 * 1000;
            for (Object sealId : req.getJSONArray("sealIds")) {
                seals.get(((Number) sealId).longValue()).getJSONArray("freeSignInfos")
                    .add(object("businessId", req.getString("businessId"), "expiresTime", String.valueOf(expires)));
            }
            return json(object("authorized", req.getJSONArray("sealIds"), "expiresTime", new Date(expires)));
        }
        if (path.startsWith("/sign/") && parts.length == 4 && tasks.containsKey(parts[2]) && sign(tasks.get(parts[2]), parts[3])) {
            return json(tasks.get(parts[2]));
        }
        if (path.startsWith("/download/") && tasks.containsKey(parts[2])) {
            return json(object("signTaskId", parts[2], "status", tasks.get(parts[2]).getString("signTaskStatus")));
        }
        return null;
    }

    private static Reply ok(Object data) {
        return json(object("code", "100000", "msg", "req success", "data", data));
    }

    private static Reply fail(String code, String msg) {
        return json(object("code", code, "msg", msg, "data", null));
    }
}
