package kd.hr.hrcs.common.constants.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Helpers of the permission pages. An extension app is an app whose master (masterid) is the
 * original app it extends.
 */
public class PermFormCommonUtil {

    private static final String BIZ_APP = "bos_devportal_bizapp";

    private PermFormCommonUtil() {
    }

    /** Closes the page. */
    public static void closeClientForm(IFormView view) {
        view.close();
    }

    /** When asked (apply), marks whether the page's data counts as changed. */
    public static void setDataChanged(IDataModel model, boolean apply, boolean dataChanged) {
        // When apply is false, the model's changed flag is left as it was.
        if (apply) {
            model.setDataChanged(dataChanged);
        }
    }

    /** The extension apps of an app, in a list the caller may add to. */
    public static List<String> getAllExtAppId(String appId) {
        // This returns only direct extensions. An extension of an extension is not followed.
        List<String> extAppIds = new ArrayList<>(16);
        for (DynamicObject app : queryApps(new QFilter("masterid", "=", appId))) {
            extAppIds.add(app.getString("id"));
        }
        return extAppIds;
    }

    /** The apps together with their extension apps. */
    public static List<String> getAllExtAppId(List<String> appIds) {
        // Duplicates are dropped, including an extension that was also passed in. The given apps
        // keep their order ahead of the extensions.
        Set<String> result = new LinkedHashSet<>(appIds);
        // An empty list skips the query and returns an empty list.
        if (!appIds.isEmpty()) {
            for (DynamicObject app : queryApps(new QFilter("masterid", "in", appIds))) {
                result.add(app.getString("id"));
            }
        }
        return new ArrayList<>(result);
    }

    /** Each app's original app: its master for an extension app, itself for any other. */
    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        DynamicObject[] apps = queryApps(null);
        Map<String, String> rel = new HashMap<>(apps.length);
        Arrays.stream(apps).forEach(app -> {
            String masterId = app.getString("masterid");
            // An empty masterid marks an original app, which then maps to itself.
            rel.put(app.getString("id"), HRStringUtils.isEmpty(masterId) ? app.getString("id") : masterId);
        });
        return rel;
    }

    private static DynamicObject[] queryApps(QFilter filter) {
        // A null filter queries every app. Only id and masterid are loaded.
        return new HRBaseServiceHelper(BIZ_APP).queryOriginalArray("id,masterid",
            filter == null ? new QFilter[0] : new QFilter[] {filter});
    }
}
