package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import kd.hr.hrcs.bussiness.service.esign.api.DisuseSignTask;

/**
 *  作废签署任务
 */
public class FddDisuseSignTask extends FddBaseService<FddConfig> implements DisuseSignTask {

}
