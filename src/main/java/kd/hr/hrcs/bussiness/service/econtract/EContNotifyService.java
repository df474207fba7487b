/*
 * Looks up the service name that a business app, identified by cloud and app number, has
 * registered to receive signing results.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 签署结果通知的注册：业务应用（云、应用编码）接收签署通知的服务名。
 */
public class EContNotifyService {

    private static final HRBaseServiceHelper NOTIFY = new HRBaseServiceHelper("hrcs_econtnotify");

    private EContNotifyService() {
    }

    /**
     * @return 该业务应用登记的签署通知服务名，未登记时为 null
     */
    public static String querySignNotifyServName(String cloud, String appNum) {
        // Both filters apply together, so the cloud and the app number must both match the same
        // row.
        DynamicObject row = NOTIFY.queryOne("servname", new QFilter[] {new QFilter("cloud", "=", cloud), new QFilter("appnum", "=", appNum)});
        return row == null ? null : row.getString("servname");
    }
}
