package kd.hr.hrcs.bussiness.service.esign.api;

/**
 * 签署任务通知提醒
 */
public interface RemindSignTask {

    /**
     * 检查实现类是否完整
     * @return 是否完整
     */
    default boolean check(){
        // Returns true unless overridden; this interface declares no other operation.
        return true;
    }

}
