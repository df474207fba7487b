package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;

/**
 * 查询签署任务
 */
public interface QuerySignTask {

    /**
     * 检查实现类是否完整
     * @return 是否完整
     */
    default boolean check(){
        // Returns true unless overridden; both queries report only success as a boolean, so other
        // states collapse to false.
        return true;
    }

    /**
     * 查询签署状态
     * @param signReqParam 发起签署任务 参数对象
     * @param flowId 合同编号
     * @return 签署是否成功
     */
    boolean signStatus(SignReqParam signReqParam, String flowId);

    /**
     * 查询定稿状态
     * @param signReqParam 发起合同 参数对象
     * @param contractId 合同编号
     * @return 是否定稿成功
     */
    boolean contractSignStatus(SignReqParam signReqParam, String contractId);

}
