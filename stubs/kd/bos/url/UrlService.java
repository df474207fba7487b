// Stand-in for the platform's URL service: an image path under the image server address (the
// system property "host.imageurl", by default this machine); the platform's own address is the
// system property domain.contextUrl (see SystemPropertyUtils).
package kd.bos.url;

import kd.bos.context.RequestContext;
import kd.bos.session.SystemPropertyUtils;

public class UrlService {
    private UrlService() {
    }

    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String base = System.getProperty("host.imageurl", "http://localhost:8080/image/");
        return base.endsWith("/") || path.startsWith("/") ? base + path : base + "/" + path;
    }

    public static String getDomainContextUrl() {
        String url = SystemPropertyUtils.getProptyByTenant("domain.contextUrl", RequestContext.get().getTenantId());
        return url == null ? "http://localhost/ierp" : url;
    }
}
