// Stand-in for the platform's calls to other applications' services (see host.Services).
package kd.bos.servicehelper;

import host.Services;

public class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        return Services.invoke(app, service, method, args);
    }
}
