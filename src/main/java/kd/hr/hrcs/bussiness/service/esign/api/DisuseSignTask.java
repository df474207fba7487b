package kd.hr.hrcs.bussiness.service.esign.api;

/**
 * 发起签署任务(废弃)
 */
public interface DisuseSignTask {

    /**
     * 检查实现类是否完整
     * @return 是否完整
     */
    default boolean check(){
        // Returns true unless overridden; this interface declares no other operation.
        return true;
    }

}
