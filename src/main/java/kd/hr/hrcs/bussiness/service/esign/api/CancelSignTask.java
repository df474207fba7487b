package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;

/**
 * 撤回签署任务
 */
public interface CancelSignTask {

    /**
     * 检查实现类是否完整
     * @return 是否完整
     */
    default boolean check(){
        // Returns true unless overridden, so a platform that cannot withdraw a sign task must
        // override it to return false.
        return true;
    }

    /**
     * 撤回合同签署任务
     * @param signReqParam 发起签署任务 参数对象
     * @param contractNo 合同编号
     * @return 是否撤回成功
     */
    boolean cancel(SignReqParam signReqParam, String contractNo);

}
