package kd.hr.hrcs.bussiness.service.label;

import java.util.List;
import java.util.Map;

/**
 * 标签任务的数据查询：需要打标签的业务对象ID及其参数值
 */
public interface ILabelTaskQueryService {

    /**
     * 需要打标签的业务对象数量
     */
    int getBizIdCount();

    /**
     * 分页获取需要打标签的业务对象ID
     */
    List<Map<String, Object>> getBizIds(int start, int limit);

    /**
     * 获取一个业务对象的标签参数值
     */
    List<Map<String, Object>> getLabelObjectFieldParams(Long pkId);

    /**
     * 获取多个业务对象的标签参数值
     */
    List<Map<String, Object>> getLabelObjectFieldParams(List<Long> pkIds);
}
