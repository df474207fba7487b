// Stand-in for the platform's application metadata cache: an application's info by its number
// (in the stand-in host the number is also the id).
package kd.bos.entity;

public class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber, appNumber);
    }
}
