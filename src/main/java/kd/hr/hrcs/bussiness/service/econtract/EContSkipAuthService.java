/*
 * Records and checks skip-authentication marks keyed by cloud, app number and business id.
 * recordSkipAuth stores a mark once, and skipAuth reports whether one exists for the same three
 * values.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 免认证记录：同一业务单据已发起过个人认证时，再次签署跳过认证。
 */
public class EContSkipAuthService {

    private static final HRBaseServiceHelper SKIP_AUTH = new HRBaseServiceHelper("hrcs_econtskipauth");

    private EContSkipAuthService() {
    }

    public static boolean skipAuth(String cloud, String appNum, String businessId) {
        // Any null part of the key means no skip, and no query runs.
        if (cloud == null || appNum == null || businessId == null) {
            return false;
        }
        return SKIP_AUTH.isExists(filters(cloud, appNum, businessId));
    }

    public static void recordSkipAuth(String cloud, String appNum, String businessId) {
        // An existing mark returns early, so repeated calls for one key leave a single row.
        if (SKIP_AUTH.isExists(filters(cloud, appNum, businessId))) {
            return;
        }
        DynamicObject record = SKIP_AUTH.generateEmptyDynamicObject();
        record.set("cloud", cloud);
        record.set("appnum", appNum);
        record.set("businessid", businessId);
        SKIP_AUTH.saveOne(record);
    }

    /**
     * Shared by the check and the record, so both match on exactly the same three fields.
     */
    private static QFilter[] filters(String cloud, String appNum, String businessId) {
        return new QFilter[] {new QFilter("cloud", "=", cloud), new QFilter("appnum", "=", appNum), new QFilter("businessid", "=", businessId)};
    }
}
