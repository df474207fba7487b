/*
 * Loads an e-contract template by id through one entity helper shared for the class.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 电子合同模板。
 */
public class EContemplateService {

    private static final HRBaseServiceHelper TEMPLATE = new HRBaseServiceHelper("hrcs_econtemplate");

    private EContemplateService() {
    }

    /**
     * @return 模板（签署类型、签署服务模板 ID、签章位置与显示设置），不存在时为 null
     */
    public static DynamicObject queryEContplInfo(Long templateId) {
        // Loads the whole template object by primary key.
        return TEMPLATE.loadSingle(templateId);
    }
}
