package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

/**
 * 签署后下载合同
 */
public interface DownLoadSignFile {

    /**
     * 检查实现类是否完整
     * @return 是否完整
     */
    default boolean check(){
        // Returns true unless overridden; a platform that cannot return files after signing should
        // override it.
        return true;
    }

    /**
     * 获取附件及下载地址
     * @param signReqParam 发起签署任务 参数对象
     * @param contractNo 合同编号
     * @return 附件及下载地址
     */
    SignRespParam getPrevAndDown(SignReqParam signReqParam, String contractNo);
}
