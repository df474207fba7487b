/*
 * Batch signing capability marker; its default check returns true.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

/**
 * 发起批量签署任务
 */
public interface BatchInitiateSignTask {

    /**
     * 检查实现类是否完整
     * @return 是否完整
     */
    default boolean check(){
        return true;
    }

}
