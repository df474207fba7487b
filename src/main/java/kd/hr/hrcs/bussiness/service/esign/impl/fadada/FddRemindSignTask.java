package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

/**
 * 服务实现类
 */
public class FddRemindSignTask {
}
