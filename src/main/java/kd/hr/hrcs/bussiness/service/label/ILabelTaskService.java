package kd.hr.hrcs.bussiness.service.label;

/**
 * 标签任务：执行一个标签策略的一次打标签任务
 */
public interface ILabelTaskService {

    /**
     * 执行任务
     */
    void execute();
}
