package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * 企业合同签署任务
 */
public interface CorpSignTask {

    /**
     * 检查实现类是否完整
     * @return 是否完整
     */
    default boolean check(){
        // Returns true unless overridden; a platform without quick enterprise signing should
        // override it.
        return true;
    }

    /**
     * 企业合同任务快捷签署
     * @param signReqParam 发起签署任务 参数对象
     * @param contractNo 合同编号
     * @return 签署响应 参数对象
     */
    SignRespParam sign(SignReqParam signReqParam, String contractNo);

}
