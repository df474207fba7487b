package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * 获取签署链接
 */
public interface ObtainSignLink {
    /**
     * 检查实现类是否完整
     *
     * @return 是否完整
     */
    default boolean check() {
        // Returns true unless overridden; a platform without signing links should override it.
        return true;
    }

    /**
     * 获取签署链接
     * @param contractNo 合同编号 参数对象
     * @param signReqParam 发起签署任务 参数对象
     * @return 签署响应 参数对象
     */
    SignRespParam getHandSignUrl(String contractNo,SignReqParam signReqParam);
}
