// Stand-in for the HR base platform's developer helpers: an application belongs to the product
// itself when the application rows (bos_devportal_bizapp) give it no ISV of its own.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class HRISVUtils {
    private HRISVUtils() {
    }

    public static boolean isKingdeeIsv(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "isv",
            new QFilter[] {new QFilter("number", "=", appNumber)});
        return app == null || HRStringUtils.isEmpty(app.getString("isv"));
    }
}
