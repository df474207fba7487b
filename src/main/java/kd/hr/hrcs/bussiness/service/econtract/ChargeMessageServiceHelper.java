/*
 * Sends a billing alert as a text message to the phone number stored on a charge registration,
 * after logging the message type and the linked user's name.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.message.MessageServiceHelper;

/**
 * 计费告警短信：发给计费注册的联系人。
 */
public class ChargeMessageServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(ChargeMessageServiceHelper.class);

    private ChargeMessageServiceHelper() {
    }

    /**
     * @param messageType 短信类型（模板编码）
     * @param chargeRegister 计费注册信息（联系人、手机号）
     * @param param 短信参数，可为空
     */
    public static void sendSms(String messageType, DynamicObject chargeRegister, Object param) {
        // With no registration, nothing is logged or sent.
        if (chargeRegister == null) {
            return;
        }
        // The text has the form "[org short name] type: param", so org "HQ", type "siteLow" and
        // param 3 give "[HQ] siteLow: 3". A null param leaves the part after the colon empty.
        String content = String.format("[%s] %s: %s", chargeRegister.getString("orgsimplename"), messageType, param == null ? "" : param);
        LOGGER.info("send charge sms {} to {}", messageType, chargeRegister.getString("linkuser.name"));
        MessageServiceHelper.sendShortMessage(chargeRegister.getString("phone"), content);
    }
}
