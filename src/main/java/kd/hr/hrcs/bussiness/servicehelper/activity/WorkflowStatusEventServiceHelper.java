/*
 * Tells the client registered for a business object that workflow events affected some activity
 * instances, by publishing a message to that object's configured queue. notifyClient reads the
 * client configuration, builds the payload and hands it to sendMQ, which publishes it.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.WorkflowEventEnum;

public class WorkflowStatusEventServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(WorkflowStatusEventServiceHelper.class);

    public static void notifyClient(String entityNumber, WorkflowEventEnum type, Set<Long> activityInsIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activityclientconf");
        // Reads the cloud and queue name configured for the entity; with no matching record
        // nothing is sent and only an error is logged.
        DynamicObject item = serviceHelper.queryOne("cloud,queuename",new QFilter[]{new QFilter("bizobj.number", "=", entityNumber)});
        if (Objects.nonNull(item)){
            String region  = item.getDynamicObject("cloud").getString("number").toLowerCase(Locale.ROOT);;
            String queue = item.getString("queuename").toLowerCase(Locale.ROOT);;
            Map<String, Object> data = new HashMap<>();
            data.put("eventType", type.name());
            // IDs are joined in the set's iteration order, so {12, 34} might become "12,34"; an
            // empty set gives an empty string.
            data.put("influencedInstanceIds", activityInsIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
            sendMQ(region, queue, data);
        } else{
            LOGGER.error("Can not find queue from activity client with bill: {}.", entityNumber);
        }
    }

    private static void sendMQ(String region, String queue, Map<String, Object> map) {
        try{
            // Publishing failures are logged and swallowed, so they never reach the caller of
            // notifyClient.
            HRProducerServiceHelper.publishDynamicQueue(region, queue, map);
        } catch (Exception exception){
            LOGGER.error("Can not send mq.", exception);
        }
    }
}
