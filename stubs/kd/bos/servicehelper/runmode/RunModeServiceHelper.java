// Stand-in for the platform's run-mode service: black-listed apps and forms, from rows of
// "bos_runmodeblacklist" {type: "app"|"form", appnumber, value}, as a quoted SQL list.
package kd.bos.servicehelper.runmode;

import java.util.StringJoiner;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class RunModeServiceHelper {
    private RunModeServiceHelper() {
    }

    private static String list(QFilter... filters) {
        StringJoiner joiner = new StringJoiner(",");
        for (DynamicObject row : Store.find("bos_runmodeblacklist", filters, null, -1)) {
            joiner.add("'" + row.getString("value").replace("'", "''") + "'");
        }
        return joiner.toString();
    }

    public static String getAppIdFromBlacklist() {
        return list(new QFilter("type", "=", "app"));
    }

    public static String getEntityNumFromBlacklist(String appNumber) {
        return list(new QFilter("type", "=", "form"), new QFilter("appnumber", "=", appNumber));
    }
}
