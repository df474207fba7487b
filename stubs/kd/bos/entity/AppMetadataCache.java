// Stand-in for the platform's application metadata cache: apps are rows of bos_devportal_bizapp,
// app menus rows of bos_devportal_appmenu; an app's info by its number (the number is also the id).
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

    /** The menu items of an app: rows of "bos_devportal_appmenu" {appid, menuid, parentid, name, formnumber, seq} in seq order. */
    public static java.util.List<kd.bos.entity.devportal.AppMenuElement> getAppMenusInfoByAppId(String appId) {
        java.util.List<kd.bos.entity.devportal.AppMenuElement> menus = new java.util.ArrayList<>();
        for (DynamicObject row : Store.find("bos_devportal_appmenu",
            new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("appid", "=", appId)}, "seq", -1)) {
            kd.bos.entity.devportal.AppMenuElement menu = new kd.bos.entity.devportal.AppMenuElement();
            menu.setId(row.getString("menuid"));
            menu.setParentId(row.getString("parentid"));
            menu.setName(row.getString("name"));
            menu.setFormNumber(row.getString("formnumber"));
            menus.add(menu);
        }
        return menus;
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber, appNumber);
    }
}
