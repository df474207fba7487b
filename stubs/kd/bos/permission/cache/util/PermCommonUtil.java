// Stand-in for the platform's permission utilities: the validity-time switch (app parameter
// "enablevalidatetime" of app "perm" in host_appparam), role members, app ids, closing DataSets.
package kd.bos.permission.cache.util;

import java.util.List;

import host.PermData;
import host.Store;
import host.Values;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class PermCommonUtil {
    private PermCommonUtil() {
    }

    /** Whether the platform's permission parameter forces validity dates on role members. */
    public static boolean isEnableValidateTime() {
        return Values.toBoolean(SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("perm", 0L), "enablevalidatetime"));
    }

    public static void closeDataSet(DataSet... dataSets) {
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    public static List<Long> getUserByRole(String roleId) {
        return PermData.usersOfRole(roleId);
    }

    /** The app id of a text that is an app id or an app number (bos_devportal_bizapp rows); else the text. */
    public static String getAppIdFromSuspectedAppNum(String appIdOrNum) {
        if (Values.isEmpty(appIdOrNum)) {
            return appIdOrNum;
        }
        if (Store.findById("bos_devportal_bizapp", appIdOrNum) != null) {
            return appIdOrNum;
        }
        for (DynamicObject app : Store.find("bos_devportal_bizapp", new QFilter[] {new QFilter("number", "=", appIdOrNum)}, null, 1)) {
            return app.getString("id");
        }
        return appIdOrNum;
    }

    /** The built-in super user: a bos_user row marked "superuser". */
    public static boolean isCosmicUser(long userId) {
        DynamicObject user = Store.findById("bos_user", userId);
        return user != null && user.getBoolean("superuser");
    }
}
