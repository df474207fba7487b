// Stand-in for the platform's two-phase transaction session, run in order on this thread: Try
// calls each service's Try at once; commit confirms the tried services in order; rollback cancels
// every tried service (the one whose Try failed too) in reverse order, logging a cancel that
// fails and going on with the others, as the platform retries cancels on its own. A service is
// found by its class name under the app's package (kd.hr.<appId>...).
package kd.bos.kdtx.sdk.session.tcc;

import java.util.ArrayList;
import java.util.List;

import host.ClassFinder;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TCCSession {
    private static final Log LOGGER = LogFactory.getLog(TCCSession.class);
    private final String businessKey;
    private final List<TCCAdapterService> services = new ArrayList<>();
    private final List<Object> params = new ArrayList<>();

    public TCCSession(String businessKey) {
        this.businessKey = businessKey;
    }

    public void Try(String cloudId, String appId, String serviceName, Object param, String actionName) throws Exception {
        Class<?> type = ClassFinder.find("kd/hr/" + appId, serviceName);
        if (type == null || !TCCAdapterService.class.isAssignableFrom(type)) {
            throw new KDBizException("two-phase service not found: " + cloudId + "/" + appId + "/" + serviceName);
        }
        TCCAdapterService service = (TCCAdapterService) type.getDeclaredConstructor().newInstance();
        services.add(service);
        params.add(param);
        service.Try(param);
    }

    public void commit() {
        for (int i = 0; i < services.size(); i++) {
            try {
                services.get(i).confirm(params.get(i), null);
            } catch (Exception e) {
                throw new KDBizException(businessKey + " confirm failed: " + e.getMessage());
            }
        }
        services.clear();
        params.clear();
    }

    public void rollback() {
        for (int i = services.size() - 1; i >= 0; i--) {
            try {
                services.get(i).cancel(params.get(i));
            } catch (Exception e) {
                LOGGER.error(businessKey + " cancel of " + services.get(i).getClass().getSimpleName() + " failed", e);
            }
        }
        services.clear();
        params.clear();
    }
}
