// Stand-in for the platform's application metadata cache: apps are rows of bos_devportal_bizapp.
package kd.bos.entity;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class AppMetadataCache {
    private AppMetadataCache() {
    }

    /** The number of the app, or null when there is no such app. */
    public static String getAppNumberById(String appId) {
        DynamicObject app = Store.findById("bos_devportal_bizapp", appId);
        return app == null ? null : app.getString("number");
    }
}
