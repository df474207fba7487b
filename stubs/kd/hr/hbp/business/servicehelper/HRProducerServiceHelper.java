// Stand-in for the HR base platform's message producer: builds the message object a subscriber
// receives from the message's and the subscription's values.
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
}
