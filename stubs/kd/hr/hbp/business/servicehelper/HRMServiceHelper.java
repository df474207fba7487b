// Stand-in for the HR base platform's calls to other applications' services (see host.Services).
package kd.hr.hbp.business.servicehelper;

import host.Services;

public class HRMServiceHelper {
    private HRMServiceHelper() {
    }

    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        return Services.invoke(app, service, method, args);
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object[] args) {
        return Services.invoke(app, service, method, args);
    }

    public static Object invokeService(String cloud, String app, String service, String method, Object[] args) {
        return Services.invoke(app, service, method, args);
    }
}
