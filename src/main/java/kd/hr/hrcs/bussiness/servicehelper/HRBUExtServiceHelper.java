package kd.hr.hrcs.bussiness.servicehelper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * HR business units as the organisation application keeps them: the root HR organisation, and
 * for given organisations the business types each of them is the HR business unit of.
 */
public class HRBUExtServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HRBUExtServiceHelper.class);

    private static final String APP_HAOS = "haos";
    private static final String HRBU_SERVICE = "IHAOSHRBUService";

    private HRBUExtServiceHelper() {
    }

    /**
     * @return the root HR organisation, or null when there is none
     */
    public static DynamicObject getRootHROrg() {
        // Called by service name across apps; the result is cast without a check and returned as
        // is, null included.
        return (DynamicObject) HRMServiceHelper.invokeHRMPService(APP_HAOS, HRBU_SERVICE, "getRootHROrg", new Object[0]);
    }

    /**
     * @param orgIds organisation ids
     * @return business type id to the ids of the given organisations that are its HR business unit
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, List<Long>> getHROrgByIds(List<Object> orgIds) {
        // A null or empty id list returns without a remote call.
        if (orgIds == null || orgIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, List<Long>> result = (Map<Long, List<Long>>) HRMServiceHelper.invokeHRMPService(APP_HAOS, HRBU_SERVICE,
                "getHROrgByIds", new Object[]{orgIds});
        // Logs the whole map at info level on every call.
        LOGGER.info("HRBUExtServiceHelper.getHROrgByIds() result:{}", result);
        // A null result becomes Collections.emptyMap(), which is immutable. Callers must not add
        // to the returned map.
        return result == null ? Collections.emptyMap() : result;
    }
}
