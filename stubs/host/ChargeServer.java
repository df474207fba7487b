// Stand-in for the charging (billing) server. Its tenants are rows of entity host_chargetenant {serviceid,
// servicekey}, read at the first request of a run. It answers as for a tenant that has bought nothing: no
// e-signature service on the site card, every site reduction refused, no order for any tid. Only a test's own
// call to setPaid gives a tenant bought sites. Tokens it issues are posted to the caller's redirect address when
// that address is on this machine; issueToken gives a test a valid token directly.
package host;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.HttpClientUtils;

public class ChargeServer extends StandInServer {
    private Map<String, String> tenants;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, int[]> paid = new HashMap<>();
    private final Map<String, String> reductions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> bound = new HashMap<>();

    @Override
    void reset() {
        tenants = null;
        tokens.clear();
        paid.clear();
        reductions.clear();
        smsCodes.clear();
        bound.clear();
    }

    /** For a test: the tenant has bought this many e-signature sites. */
    public synchronized void setPaid(String serviceId, int totalSite) {
        paid.put(serviceId, new int[] {totalSite, totalSite});
    }

    /** For a test: a valid token of the tenant, as the server would post it. */
    public synchronized String issueToken(String serviceId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, serviceId);
        return token;
    }

    /** For a test: the verification code last sent to the phone. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    private void load() {
        if (tenants != null) {
            return;
        }
        tenants = new HashMap<>();
        for (DynamicObject row : Store.rows("host_chargetenant")) {
            tenants.put(row.getString("serviceid"), row.getString("servicekey"));
        }
    }

    @Override
    Reply handle(String method, String path, Map<String, String> headers, String body) throws Exception {
        load();
        if (path.equals("/tenant/cloud_auth/get_access_token.do")) {
            return accessToken(headers);
        }
        String tenant = tokens.get(headers.get("access_token"));
        if (tenant == null) {
            return json(object("code", "401", "errorMessage", "access_token is invalid"));
        }
        Map<String, String> form = body.startsWith("{") ? toStrings(JSON.parseObject(body)) : form(body);
        if (path.startsWith("/ctrl/site/card/")) {
            List<Object> services = new ArrayList<>();
            int[] sites = paid.get(path.substring("/ctrl/site/card/".length()));
            if (sites != null) {
                services.add(object("cloudServiceId", 8, "serviceName", "e-signature", "totalSite", sites[0],
                    "availabledSite", sites[1], "reduceCount", sites[0] - sites[1], "siteSubTotalInfos", new ArrayList<>()));
            }
            return json(object("code", "0", "data", services));
        }
        switch (path) {
            case "/ctrl/record/reduceSite":
                int[] sites = paid.get(tenant);
                if (sites == null || sites[1] <= 0) {
                    return json(object("code", "1", "errorMessage", "no e-signature site available"));
                }
                sites[1]--;
                reductions.put(form.get("requestId"), tenant);
                return json(object("code", "0"));
            case "/ctrl/record/reducecount/resume":
                if (reductions.remove(form.get("requestId")) == null) {
                    return json(object("code", "1", "errorMessage", "no reduction for request " + form.get("requestId")));
                }
                paid.get(tenant)[1]++;
                return json(object("code", "0"));
            case "/tenant/cloud_auth/sendVerCodeForBind":
                smsCodes.put(form.get("phone"), String.valueOf(100000 + Math.abs(UUID.randomUUID().hashCode() % 900000)));
                return json(object("code", "0"));
            case "/tenant/cloud_auth/bind_tid":
                if (form.get("verCode") == null || !form.get("verCode").equals(smsCodes.get(form.get("phone")))) {
                    return json(object("code", "1", "info", "verification code is wrong"));
                }
                bound.put(form.get("tid"), tenant);
                return json(object("code", "0"));
            case "/ctrl/tenantobtain/findKBCOrderInfo":
                if (!tenant.equals(bound.get(form.get("tid"))) || !paid.containsKey(tenant)) {
                    return json(object("code", "1", "errorMessage", "no order for tid " + form.get("tid")));
                }
                return json(object("code", "0", "data", object("tid", form.get("tid"), "totalSite", paid.get(tenant)[0])));
            case "/ctrl/tenantobtain/unbindKBCOrder":
                if (bound.remove(form.get("tid")) == null) {
                    return json(object("code", "1", "errorMessage", "tid " + form.get("tid") + " is not bound"));
                }
                return json(object("code", "0"));
            default:
                return null;
        }
    }

    private Reply accessToken(Map<String, String> query) {
        String serviceId = query.get("?service_id");
        if (serviceId == null || !String.valueOf(tenants.get(serviceId)).equals(query.get("?service_key"))) {
            return json(object("code", 1, "errorMessage", "service_id or service_key is wrong"));
        }
        String token = issueToken(serviceId);
        String redirect = query.get("?redirect_url");
        if (redirect != null && isLocal(redirect)) {
            new Thread(() -> {
                try {
                    HttpClientUtils.postjson(redirect, null, JSON.toJSONString(object("access_token", token)), 1000, 1000);
                } catch (Exception e) {
                    // nobody listens there: the token is not delivered
                }
            }).start();
        }
        return json(object("code", 0));
    }

    private static boolean isLocal(String url) {
        String host = URI.create(url).getHost();
        return "127.0.0.1".equals(host) || "localhost".equals(host);
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(java.net.URLDecoder.decode(pair.substring(0, eq), "UTF-8"), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static Map<String, String> toStrings(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        json.forEach((k, v) -> map.put(k, v == null ? null : String.valueOf(v)));
        return map;
    }
}
