/*
 * Sends a policy-finished message to a dynamic queue. The message is a map of policy ID, task
 * number and hit count, enriched with the policy's label and label-object IDs when the policy can
 * be loaded.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelPolicyServiceHelper;

/**
 * 标签任务消息发布：策略任务全部完成后通知订阅方
 */
public class LabelPublishService {

    private static final Log logger = LogFactory.getLog(LabelPublishService.class);

    /** 消息所在区域与队列 */
    private static final String REGION = "hrmp";
    private static final String QUEUE_POLICY_FINISH = "hrcs_labelpolicy_finish";

    private LabelPublishService() {
    }

    /**
     * 发布策略任务完成消息
     *
     * @param policyId    策略id
     * @param taskNumber  任务编号
     * @param resultCount 命中标签的数据量
     */
    public static void publishPolicyFinishMsg(Long policyId, String taskNumber, long resultCount) {
        Map<String, Object> message = new HashMap<>(8);
        message.put("policyId", policyId);
        message.put("taskNumber", taskNumber);
        message.put("resultCount", resultCount);
        DynamicObject policy = LabelPolicyServiceHelper.getPolicyDy(policyId);
        // If the policy cannot be loaded, the message is still sent without labelId and
        // labelObjectId, so subscribers must allow for their absence.
        if (policy != null) {
            message.put("labelId", policy.getLong("label.id"));
            message.put("labelObjectId", policy.getLong("labelobject.id"));
        }
        logger.info("publishPolicyFinishMsg policyId:{},taskNumber:{},resultCount:{}", policyId, taskNumber, resultCount);
        // The log line is written before publishing, so it does not prove the message was sent.
        HRProducerServiceHelper.publishDynamicQueue(REGION, QUEUE_POLICY_FINISH, message);
    }
}
