package kd.hr.hrcs.bussiness.servicehelper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Raises a warning for a message-center record: a row of the message exception log
 * (hrcs_msgexceptionlog) with one warning entry, of type B when delivery to a subscriber failed
 * ("rec") and of type C when its consumer reported a failed handling ("consume").
 */
public class MsgWarningServiceHelper {

    private static final Log logger = LogFactory.getLog(MsgWarningServiceHelper.class);

    private MsgWarningServiceHelper() {
    }

    /**
     * @param msgCenter 消息中心对象
     * @param warningType 预警类型: rec 接收失败, consume 消费失败
     * @param msgSubNo 消息订阅编号
     */
    public static void sendMsgWarning(DynamicObject msgCenter, String warningType, String msgSubNo) {
        // A null msgCenter fails here, before any row is built or saved.
        logger.warn("sendMsgWarning_msgCenter={},type={},msgSubNo={}", msgCenter.getPkValue(), warningType, msgSubNo);
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper("hrcs_msgexceptionlog");
        // One Date serves both fields, so createtime and warningtime are always equal.
        Date date = new Date();
        DynamicObject log = logHelper.generateEmptyDynamicObject();
        log.set("msgcenter", msgCenter.getPkValue());
        log.set("msgsubno", msgSubNo);
        log.set("createtime", date);
        DynamicObjectCollection warningCol = log.getDynamicObjectCollection("entryentity");
        DynamicObject entry = logHelper.generateEmptyEntryDynamicObject("entryentity");
        // Any type other than "rec", including null or an unknown value, is saved as C.
        entry.set("warningtype", "rec".equals(warningType) ? "B" : "C");
        entry.set("warningtime", date);
        warningCol.add(entry);
        // One save writes the log row together with its single warning entry.
        logHelper.saveOne(log);
    }
}
