package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import kd.hr.hrcs.bussiness.service.esign.api.BatchInitiateSignTask;

/**
 * 批量发起签约的服务实现
 */
public class FddBatchInitiateSignTask extends FddBaseService<FddConfig> implements BatchInitiateSignTask {
}
