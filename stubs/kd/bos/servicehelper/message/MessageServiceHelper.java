// Stand-in for the platform's short message service: each message sent is a row of entity host_sms {phone, content}.
package kd.bos.servicehelper.message;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

public final class MessageServiceHelper {
    private MessageServiceHelper() {
    }

    public static void sendShortMessage(String phone, String content) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("host_sms"));
        row.set("phone", phone);
        row.set("content", content);
        row.set("sendtime", new Date());
        host.Store.save(row);
    }
}
