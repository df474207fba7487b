// Stand-in for the platform's service factory: the stand-in implementation of a service interface.
package kd.bos.service;

import host.AppLogService;
import kd.bos.log.api.ILogService;

public class ServiceFactory {
    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return (T) new AppLogService();
        }
        throw new UnsupportedOperationException("the stand-in host has no service " + type.getName());
    }
}
