// Stand-in for the platform's own address: the system property domain.contextUrl (see SystemPropertyUtils).
package kd.bos.url;

import kd.bos.context.RequestContext;
import kd.bos.session.SystemPropertyUtils;

public final class UrlService {
    private UrlService() {
    }

    public static String getDomainContextUrl() {
        String url = SystemPropertyUtils.getProptyByTenant("domain.contextUrl", RequestContext.get().getTenantId());
        return url == null ? "http://localhost/ierp" : url;
    }
}
