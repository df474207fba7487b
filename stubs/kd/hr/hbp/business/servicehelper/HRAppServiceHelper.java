// Stand-in for the HR base platform's application helper: the HR applications are the rows of
// bos_devportal_bizapp.
package kd.hr.hbp.business.servicehelper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class HRAppServiceHelper {
    private HRAppServiceHelper() {
    }

    public static Set<String> getAllHRAppIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id", null)) {
            ids.add(app.getString("id"));
        }
        return ids;
    }

    /** The apps (bos_devportal_bizapp rows) of the given clouds ("bizcloud"). */
    public static java.util.List<DynamicObject> getAPPDynByCloudIds(java.util.List<String> cloudIds) {
        java.util.List<DynamicObject> apps = new java.util.ArrayList<>();
        apps.addAll(java.util.Arrays.asList(kd.bos.servicehelper.BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,number,name,bizcloud",
            new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("bizcloud", "in", cloudIds)})));
        return apps;
    }
}
