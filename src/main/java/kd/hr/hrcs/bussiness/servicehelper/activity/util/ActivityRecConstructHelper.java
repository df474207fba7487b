/*
 * Builds an unsaved hrcs_actassignrec record for one action on an activity instance. It fills in
 * the action type, the acting user as creator, the current time, the instance id, the audit
 * message and the description; no save happens here.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 活动分配记录的构造
 */
public class ActivityRecConstructHelper {

    private static final String ENTITYNAME_REC = "hrcs_actassignrec";

    private ActivityRecConstructHelper() {
    }

    /**
     * 构造不带处理人的活动分配记录
     *
     * @param activityInsId 活动实例id
     * @param assignType    记录类型（ASSIGN、TRANSFER、CONSENT、REJECT、TERMINATE、REVOCATION）
     * @param userId        操作人
     * @param auditMessage  审批意见
     * @param description   说明
     * @return 分配记录
     */
    public static DynamicObject genRecInfoWithOutHandlers(Long activityInsId, String assignType, Long userId,
            String auditMessage, String description) {
        DynamicObject rec = BusinessDataServiceHelper.newDynamicObject(ENTITYNAME_REC);
        rec.set("assigntype", assignType);
        rec.set("creator", userId);
        // The time is taken when the record is built, not when it is later stored.
        rec.set("createtime", TimeServiceHelper.now());
        rec.set("activityins", activityInsId);
        rec.set("auditmessage", auditMessage);
        rec.set("description", description);
        return rec;
    }
}
