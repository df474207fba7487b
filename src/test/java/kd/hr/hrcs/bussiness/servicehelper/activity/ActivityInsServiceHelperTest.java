/*
 * Drives hrcs_activityins instances through their life: generation from a bill, consent, reject,
 * terminate, assign and transfer, batch forms of these, and the notices sent to clients. Each test
 * boots activity/activity.json and makes user 11 current, and the helpers check the current user
 * and the instance status before acting. Successful calls change the instance's taskstatus and
 * handlers, mirror the change on its wf_task row, and append to hrcs_activitynodelog or
 * hrcs_actassignrec. A refusal comes back either as an OperationResult error message or as
 * KDBizException, depending on the call.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.hr.hrcs.bussiness.HostTestSupport;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.WorkflowEventEnum;

class ActivityInsServiceHelperTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot("activity/activity.json");
        // User 11 handles the instances used below. A test that needs another user switches to
        // that user and switches back.
        RequestContext.get().setCurrUserId(11L);
    }

    /**
     * Reads the row again on every call, so assertions see the state left by the helper.
     */
    private static DynamicObject ins(long id) {
        return HostTestSupport.row("hrcs_activityins", id);
    }

    private static DynamicObject wfTask(long id) {
        return HostTestSupport.row("wf_task", id);
    }

    /**
     * Handler ids in stored order, compared as text by the assign and transfer tests.
     */
    private static List<Object> handlers(long insId) {
        return ins(insId).getDynamicObjectCollection("handlers").stream()
            .map(h -> h.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
    }

    /**
     * Collects every error message in order, so a refusal can be compared as one bracketed string.
     */
    private static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void startCreatesTheActivityOnceForItsWorkflowTask() {
        // Generating for bill B103 succeeds, and the first success pk is the id of the new
        // instance.
        OperationResult result = ActivityInsServiceHelper.generateActivityTask("N2", 21L, "B103", "ONB-103", "hom_onbrdbill",
            "BB103", "", "", "", 801L, 704L, 604L, "SCH01", "1", 301L, new Long[] {11L, 13L});
        DynamicObject created = ins((Long) result.getSuccessPkIds().get(0));
        // The new instance starts at status 20 with its theme and scheme filled in, and a CREATE
        // assignment record is logged.
        assertEquals("20:Check documents:401", created.getString("taskstatus") + ":" + created.getString("actthemestr")
            + ":" + created.getString("actscheme"));
        assertEquals("CREATE", Store.rows("hrcs_actassignrec").get(0).getString("assigntype"));

        // B100 already has an activity in progress, so generating again is refused through the
        // result rather than an exception.
        OperationResult again = ActivityInsServiceHelper.generateActivityTask("N1", 21L, "B100", "ONB-100", "hom_onbrdbill",
            "BB100", "", "", "", 801L, 701L, 601L, "SCH01", "1", 301L, new Long[] {11L});
        assertFalse(again.isSuccess());
        assertEquals("[查询到对应单据已有活动正在进行中，不允许重复生成]", messages(again).toString());
    }

    @Test
    void consentByAHandlerCompletesTheWorkflowTask() {
        OperationResult result = ActivityInsServiceHelper.consent(1001L, 11L, "documents complete");

        assertTrue(result.isSuccess());
        // Consent moves 1001 from 20 to 40 and leaves 11 as its sole handler.
        assertEquals("40", ins(1001).getString("taskstatus"));
        assertEquals("[11]", handlers(1001).toString());
        // Task 601 is completed with decision consent by user 11.
        assertEquals("completed:consent:11", wfTask(601).getString("status") + ":" + wfTask(601).getString("decision")
            + ":" + wfTask(601).getString("handler"));
        DynamicObject log = Store.rows("hrcs_activitynodelog").get(0);
        // The node log records the step from 20 to 40 with event CONSENT.
        assertEquals("20>40 CONSENT", log.getString("prestatus") + ">" + log.getString("status") + " " + log.getString("event"));
    }

    @Test
    void handlingIsCheckedAgainstHandlerStatusAndScheme() {
        RequestContext.get().setCurrUserId(13L);
        // User 13 is not a handler of 1001, so consent is refused.
        assertEquals("[非当前活动处理人不允许进行此项操作]", messages(ActivityInsServiceHelper.consent(1001L, 13L, "")).toString());
        RequestContext.get().setCurrUserId(11L);
        // 1004 is not running, so reject is refused. Terminate on 1003 throws instead of returning
        // an error.
        assertEquals("[只有运行中的任务允许驳回]", messages(ActivityInsServiceHelper.reject(1004L, 11L, "")).toString());
        assertThrows(KDBizException.class, () -> ActivityInsServiceHelper.terminate(1003L, 11L, ""));
        // None of the refused calls changes instance 1001 or its task 601.
        assertEquals("20", ins(1001).getString("taskstatus"));
        assertEquals("active", wfTask(601).getString("status"));
    }

    @Test
    void activatedActivityLeavesTheWorkflowAlone() {
        // Terminating 1002 sets its status to 50 while task 602 stays active.
        assertTrue(ActivityInsServiceHelper.terminate(1002L, 11L, "cancelled").isSuccess());
        assertEquals("50", ins(1002).getString("taskstatus"));
        assertEquals("active", wfTask(602).getString("status"));
    }

    @Test
    void assignAndTransferChangeHandlersAndParticipants() {
        // Assigning replaces the handlers with 13 and 14, and they become the task's
        // comma-separated participants.
        assertTrue(ActivityInsServiceHelper.assignTask(1001L, Arrays.asList(13L, 14L), "take over").isSuccess());
        assertEquals("[13, 14]", handlers(1001).toString());
        assertEquals("13,14", wfTask(601).getString("participants"));

        // Rebooting restores the original handlers of 1001 before the transfer checks.
        HostTestSupport.boot("activity/activity.json");
        RequestContext.get().setCurrUserId(11L);
        // 12 already handles 1001, so a transfer to 12 is refused.
        assertEquals("[该人员已为当前任务的处理人，不可以转交给此人]", messages(ActivityInsServiceHelper.transferTask(1001L, 12L, "")).toString());
        assertTrue(ActivityInsServiceHelper.transferTask(1001L, 13L, "holiday").isSuccess());
        // The transfer to 13 puts 13 where 11 stood in the handler list, and the task's
        // participants read 12,13.
        assertEquals("[13, 12]", handlers(1001).toString());
        assertEquals("12,13", wfTask(601).getString("participants"));
    }

    @Test
    void batchReportsEachFailureAndHandlesTheRest() {
        // Batch consent continues past failures. 1004 is already at 40 and 1009 does not exist,
        // and each adds one message in input order.
        OperationResult result = ActivityInsBatchOperateHelper.batchConsentTask(Arrays.asList(1001L, 1002L, 1004L, 1009L), 11L, "ok");

        assertEquals("[只有运行中的任务允许处理, 活动实例不存在]", messages(result).toString());
        // 1001 and 1002 reach 40, and 1004 keeps its 40.
        assertEquals("40:40:40", ins(1001).getString("taskstatus") + ":" + ins(1002).getString("taskstatus") + ":" + ins(1004).getString("taskstatus"));
        // Only the task of 1001 completes. Task 602 of 1002 stays active, as it does on terminate.
        assertEquals("completed", wfTask(601).getString("status"));
        assertEquals("active", wfTask(602).getString("status"));

        OperationResult transfer = ActivityInsBatchOperateHelper.batchTransferTask(Arrays.asList(1003L, 1004L), 13L, "");
        // 1004 is neither pending nor running, so it is refused, while 1003 is handed to 13.
        assertEquals("[非待处理或进行中的活动不允许进行转交]", messages(transfer).toString());
        assertEquals("[13]", handlers(1003).toString());
    }

    @Test
    void workflowTaskIsRejectedAndTheClientIsTold() {
        // Rejecting the workflow task of 1001 completes task 601 with decision reject by user 11.
        ActivityWorkflowServiceHelper.rejectWorkFlowTask(1001L, 0L, "redo");
        assertEquals("completed:reject:11", wfTask(601).getString("status") + ":" + wfTask(601).getString("decision")
            + ":" + wfTask(601).getString("handler"));

        // hom_onbrdbill yields one MQ message, and hom_unknown yields none.
        WorkflowStatusEventServiceHelper.notifyClient("hom_onbrdbill", WorkflowEventEnum.REJECT, new java.util.TreeSet<>(Arrays.asList(1001L, 1002L)));
        WorkflowStatusEventServiceHelper.notifyClient("hom_unknown", WorkflowEventEnum.REJECT, new java.util.TreeSet<>(Arrays.asList(1003L)));
        assertEquals(1, Store.rows("host_mqmessage").size());
        DynamicObject message = Store.rows("host_mqmessage").get(0);
        // The message goes to region hr, queue hom_activity_status. The TreeSet puts the ids in
        // ascending order, so they read 1001,1002.
        assertEquals("hr/hom_activity_status", message.getString("region") + "/" + message.getString("queue"));
        assertTrue(message.getString("message").contains("\"influencedInstanceIds\":\"1001,1002\""));
    }

    @Test
    void activitiesAreReadByBillAndUser() {
        // Bill B100 with 302 gives latest activity 1002.
        assertEquals(1002L, ActivityInsServiceHelper.getLatestActivityTask("B100", 302L).getLong("id"));
        // User 11 has four activities and user 12 has one. With an empty first argument, three
        // hom_onbrdbill activities of user 11 are found, and B102 has two instances.
        assertEquals(4, ActivityInsServiceHelper.getActivityTasksByUser(11L).size());
        assertEquals(1, ActivityInsServiceHelper.getActivityTasksByUser(12L).size());
        assertEquals(3, ActivityInsServiceHelper.getActivityTasks("", "hom_onbrdbill", 11L, false).size());
        assertEquals(2, ActivityInsServiceHelper.getActivityInsByBizId("", "B102").length);
        // A Double in place of the bill identifier throws.
        assertThrows(KDBizException.class, () -> ActivityInsServiceHelper.getLatestActivityTask(3.5, 301L));
    }
}
