// Stand-in for the HR base platform's message producer: builds the message object a subscriber
// receives from the message's and the subscription's values; messages sent to a queue are kept
// as rows of the entity host_mqmessage {region, queue, message}.
package kd.hr.hbp.business.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public class HRProducerServiceHelper {
    private HRProducerServiceHelper() {
    }

    public static DynamicObject buildMsgDyObj(Map<String, Object> messageMap, Map<String, String> subMap) {
        DynamicObject message = new DynamicObject(EntityMetadataCache.getDataEntityType("hbp_msgtpl"));
        messageMap.forEach(message::set);
        subMap.forEach(message::set);
        return message;
    }

    public static void publishDynamicQueue(String region, String queue, Map<String, Object> message) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("host_mqmessage"));
        row.set("region", region);
        row.set("queue", queue);
        row.set("message", com.alibaba.fastjson.JSON.toJSONString(host.Json.toPlain(message)));
        host.Store.save(row);
    }
}
