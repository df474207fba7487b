package kd.hr.hrcs.bussiness.service.label;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.ruleengine.PolicyResult;

/**
 * 标签任务的规则计算：由规则引擎得出业务对象的标签值
 */
public interface ILabelTaskProcessService {

    /**
     * 一个业务对象的标签结果
     */
    LabelResultInfo getRuleResult(List<Map<String, Object>> paramsList, Map<String, Object> cacheMap);

    /**
     * 一批业务对象的标签结果
     */
    List<LabelResultInfo> getRuleResultList(Map<Long, List<Map<String, Object>>> paramMap,
        Map<String, List<PolicyResult>> lruCacheMap);

    /**
     * 任务全部完成后的处理
     */
    void finish();
}
