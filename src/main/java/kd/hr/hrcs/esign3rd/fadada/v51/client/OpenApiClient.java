/*
 * Holds one app id, secret and server address, and sends each request as a signed JSON POST.
 * invoke is package-private, so clients in this package such as SealClient call it with a path and
 * the reply type. The body is serialized once, and that same string is both signed and sent, so
 * the signature covers exactly what goes over the wire.
 */
package kd.hr.hrcs.esign3rd.fadada.v51.client;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseReq;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.stratey.JsonStrategy;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 服务商开放接口客户端：持有应用 ID、秘钥和服务地址，对每个请求签名后经 HTTP 发送，并把 JSON 应答映射为 BaseRes。
 * <p>
 * 签名：X-FASC-Sign = HMAC-SHA256(appSecret, appId + "\n" + timestamp + "\n" + nonce + "\n" + 请求体) 的十六进制串。
 */
public class OpenApiClient {

    /**
     * Ten seconds applies to both connecting and waiting for data. A longer stall raises an
     * IOException, which invoke turns into an IllegalStateException.
     */
    private static final int TIMEOUT_MILLIS = 10_000;

    private final String appId;
    private final String appSecret;
    private final String serverUrl;
    private final JsonStrategy jsonStrategy = new JsonStrategy();

    public OpenApiClient(String appId, String appSecret, String serverUrl) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.serverUrl = serverUrl;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public JsonStrategy getJsonStrategy() {
        return jsonStrategy;
    }

    /**
     * 发送一个请求；HTTP 非 200 时返回只含状态码的失败应答，网络错误时抛出异常。
     */
    <T> BaseRes<T> invoke(String path, BaseReq req, Type resType) {
        // A null request still sends and signs "{}", so the signed text always has a body part.
        String body = req == null ? "{}" : jsonStrategy.toJson(req);
        String timestamp = String.valueOf(System.currentTimeMillis());
        // A random UUID without dashes, 32 hex characters, made fresh per call. Two calls in the
        // same millisecond therefore still sign different text.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        // trimSlash drops one trailing slash from serverUrl, so "api/" plus "/seal/delete" gives
        // "api/seal/delete". Each path must therefore begin with "/".
        HttpPost post = new HttpPost(trimSlash(serverUrl) + path);
        post.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS).setSocketTimeout(TIMEOUT_MILLIS).build());
        post.setHeader("X-FASC-App-Id", appId);
        post.setHeader("X-FASC-Timestamp", timestamp);
        post.setHeader("X-FASC-Nonce", nonce);
        post.setHeader("X-FASC-Sign", sign(appSecret, appId + "\n" + timestamp + "\n" + nonce + "\n" + body));
        if (req != null && req.getAccessToken() != null) {
            post.setHeader("X-FASC-AccessToken", req.getAccessToken());
        }
        post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        // try-with-resources creates a new HTTP client per call and closes it together with the
        // response.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            String text = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Only a 200 reply with a non-empty body is parsed. For any other status or an empty
            // body, an empty BaseRes is used instead; its code is null, so success ends up false.
            BaseRes<T> res = status == 200 && text != null && !text.isEmpty() ? jsonStrategy.toJavaBean(text, resType) : null;
            if (res == null) {
                res = new BaseRes<>();
            }
            res.setHttpStatusCode(status);
            res.setSuccess(status == 200 && BaseRes.SUCCESS_CODE.equals(res.getCode()));
            return res;
        } catch (IOException e) {
            // Network and timeout errors surface as an unchecked IllegalStateException naming the
            // path. A body that fastjson cannot parse throws from toJavaBean without this
            // wrapping.
            throw new IllegalStateException("request " + path + " failed: " + e.getMessage(), e);
        }
    }

    /** HMAC-SHA256 的十六进制串。 */
    public static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(String.valueOf(secret).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x writes each of the 32 HMAC-SHA256 bytes as two lower-case hex digits, so
                // the result is always 64 characters long; a byte of -1 prints as "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String trimSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
