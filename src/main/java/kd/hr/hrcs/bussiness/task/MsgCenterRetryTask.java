/*
 * Retries delivery of recent message center records that still have an entry with receive status
 * B. Execute loads up to 2000 such records created in the last 30 minutes with at most 3 retries,
 * oldest first. It then lets checkRetryStrategy decide per record whether enough time has passed
 * for its retry count. Each record that passes is handed to MsgCenterServiceHelper.retryMsgToBu.
 * Whatever the outcome, its retry count and modify time are then saved, and a warning is raised
 * for each entry still in status B.
 */
package kd.hr.hrcs.bussiness.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.servicehelper.MsgCenterServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.MsgWarningServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class MsgCenterRetryTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(MsgCenterRetryTask.class);

	/**
	 * @param requestContext 调度服务上下文信息
	 * @param map            调度任务参数
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		logger.info("MsgCenterRetryTask execute begin...");
		final QFilter statusFilter = new QFilter("entryentity.recstatus", "in", "B");
		// Only records created within the last 30 minutes qualify, so a record that stays in
		// status B is no longer picked up after that window.
		final QFilter largeTimeFilter = new QFilter("createtime", ">=", HRDateTimeUtils.addMinute(new Date(),-30));
        final QFilter retryTimes = new QFilter("retrytimes", "<=", 3);
		final HRBaseServiceHelper msgCenterHelper = new HRBaseServiceHelper("hrcs_msgcenter");
		String selectProperties = "id,number,msgtitle,msgdesc,msgpublisher.id,action.id,msgtag,sender.id,sendtime,params,groupnum,groupseq,groupcount,"
				+"retrytimes,createtime,modifytime,entryentity.recstatus,entryentity.consumerstatus,entryentity.subscribebd,entryentity.subscribe,entryentity.consumertime,entryentity.msgsubno";
		// Ordered by createtime ascending and capped at 2000 rows, so on a large backlog the
		// oldest records are handled first and the rest wait for a later run.
		final DynamicObject[] msgCenters = msgCenterHelper.query(selectProperties,
				new QFilter[]{largeTimeFilter,statusFilter,retryTimes}, "createtime asc", 2000);
		if (ObjectUtils.isEmpty(msgCenters)) {
			logger.info("MsgCenterRetryTask retryMsgs is zero,execute end...");
			return;
		}

		final HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hrcs_msgpublisher");
		final HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hrcs_msgsubscriber");

		for (DynamicObject dynamicObject : msgCenters) {
		    // Records that fail the timing check are skipped without any save, so their retry
		    // count stays the same.
		    if (checkRetryStrategy(dynamicObject)){
                try {
                    MsgCenterServiceHelper.retryMsgToBu(dynamicObject, msgCenterHelper,pubServiceHelper,subServiceHelper,null);
                } catch (Exception ex) {
                    // A failure of one record is logged and swallowed, so the loop moves on to the
                    // next record.
                    logger.error("{},bizConsumeMessage_retry_error", dynamicObject, ex);
                } finally {
                    // 重试的次数+1
                    dynamicObject.set("modifytime", new Date());
                    // Runs in finally, so the count rises after both successful and failed
                    // attempts; it is then saved with the modify time. An exception thrown by the
                    // save itself leaves the loop and ends the run.
                    dynamicObject.set("retrytimes",dynamicObject.getInt("retrytimes") +1);
                    msgCenterHelper.saveOne(dynamicObject);

                    DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
                    for ( DynamicObject obj :entryEntity) {
                        // Checks the in-memory entries after the attempt; each entry whose
                        // recstatus is still B (compared case-insensitively) gets a "rec" warning
                        // keyed by its msgsubno.
                        if ("B".equalsIgnoreCase(String.valueOf(obj.get("recstatus")))){
                            MsgWarningServiceHelper.sendMsgWarning(dynamicObject, "rec", obj.getString("msgsubno"));
                        }
                    }

                }
            }
        }
        logger.info("MsgCenterRetryTask execute end...");
    }

    private boolean checkRetryStrategy(DynamicObject dynamicObject) {
        Date createTime = dynamicObject.getDate("createtime");
        int retryTimes = dynamicObject.getInt("retrytimes");
        long phaseTimes = HRDateTimeUtils.dateDiff( createTime, new Date());
        // The gap between createtime and now, as returned by HRDateTimeUtils.dateDiff, must exceed
        // 60000 at retry count 0, 180000 at count 1 and 480000 at count 2. Any other count,
        // including 3, which the query admits, returns false.
        if ( (retryTimes == 0 && phaseTimes > 60000l)
                || (retryTimes == 1 && phaseTimes > 180000l)
                || (retryTimes == 2 && phaseTimes > 480000l) ){
            return true;
        }else {
            return false;
        }
    }
}
