// Stand-in for the platform's HTTP client helper: real HTTP calls through Apache httpclient.
package kd.bos.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public final class HttpClientUtils {
    private HttpClientUtils() {
    }

    public static String get(String url, int connectTimeout, int readTimeout) throws IOException {
        return get(url, null, null, connectTimeout, readTimeout);
    }

    public static String get(String url, Map<String, String> headers, Map<String, Object> params, int connectTimeout, int readTimeout)
        throws IOException {
        try {
            URIBuilder builder = new URIBuilder(url);
            if (params != null) {
                params.forEach((k, v) -> builder.addParameter(k, String.valueOf(v)));
            }
            return execute(new HttpGet(builder.build()), headers, connectTimeout, readTimeout);
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** A form post of the parameters. */
    public static String post(String url, Map<String, String> headers, Map<String, Object> params, int connectTimeout, int readTimeout)
        throws IOException {
        HttpPost post = new HttpPost(url);
        List<NameValuePair> pairs = new ArrayList<>();
        if (params != null) {
            params.forEach((k, v) -> pairs.add(new BasicNameValuePair(k, v == null ? null : String.valueOf(v))));
        }
        post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        return execute(post, headers, connectTimeout, readTimeout);
    }

    public static String postjson(String url, Map<String, String> headers, String json, int connectTimeout, int readTimeout)
        throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return execute(post, headers, connectTimeout, readTimeout);
    }

    private static String execute(HttpRequestBase request, Map<String, String> headers, int connectTimeout, int readTimeout)
        throws IOException {
        request.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).build());
        if (headers != null) {
            headers.forEach((k, v) -> {
                if (!"Content-Type".equalsIgnoreCase(k)) {
                    request.setHeader(k, v);
                }
            });
        }
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(request)) {
            return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
