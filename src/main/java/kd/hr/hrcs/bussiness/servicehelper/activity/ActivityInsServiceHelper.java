/*
 * Drives the life of activity instances stored in hrcs_activityins. It creates them from workflow
 * node data and applies reject, reject-to-node, consent, terminate, assign, transfer and
 * revocation actions to them. Each status action loads the instance and runs handler and status
 * checks. It then rewrites status, handle time and handlers in memory, saves the instance together
 * with a handling record in one save call, and writes a node log. When the scheme's flow parameter
 * marks the activity as workflow-driven, reject, terminate, consent, assign and transfer then
 * forward the decision to the workflow engine; consent also does so in the activation-driven case.
 * The query helpers share one default field list and fall back to the request's current user when
 * no user id is given.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.activity.exception.ActivityErrorCode;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.ActivityCommonUtil;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.ActivityRecConstructHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.WorkflowEventEnum;
import kd.hr.hrcs.common.constants.activity.ActivityConstants;

/**
 * <p>功能： 活动任务\实例 工具服务类
 */

public class ActivityInsServiceHelper {

    // 活动分配记录实体、活动实例实体
    private static final String ENTITYNAME_REC = "hrcs_actassignrec";
    /**
     * Entity key for activity instances. Every query, new-object and update call here targets it,
     * and each save operation runs on this key even when the array also holds a handling or
     * assignment record.
     */
    private static final String ENTITYNAME_INS = "hrcs_activityins";

    private static final Log log = LogFactory.getLog(ActivityInsServiceHelper.class);

    // 活动实例默认查询字段
    private static final String PROPERTIES_INS =
        "id,applier,bizbillid,biznum,bizkey,bindbizbillid,bindbiznum,bindbizkey"
            + ",bindinglayoutid"
            + ",actthemestr,taskstatus,createtime,wfcurtaskid"
            + ",wfprocessinsid,wfprocessdefinitionid,actscheme,schemenumber,schemeversion,activity,handletime,handlers,wfnode";

    // 资源文件id
    private static final String HRCS_BUSINESS = "hrmp-hrcs-business";

    /**
     * 活动任务参与人变动通知
     * 
     * @param actInsId 活动实例id
     * @param destUserList 目标处理人
     */
    public static void updateParticipant(Long actInsId, List<Long> destUserList) {
        // A null or zero instance id, or a null or empty target list, makes the call a logged
        // no-op rather than an error.
        if (actInsId == null || actInsId == 0 || destUserList == null
            || destUserList.size() == 0) {
            log.info("调用了更新工作流处理人方法，但入参活动id或目标处理人为空");
            return;
        }

        // 查询活动实例id对应的活动实例信息，并解析工作流实例任务id
        Optional.ofNullable(getActivityInsById("wfcurtaskid", actInsId))
            .ifPresent(actInsInfo -> {
                // 工作流实例任务ID或工作流实例ID
                Long taskId = actInsInfo.getLong("wfcurtaskid");

                // 更新人员信息
                TaskInfo wfTaskInfo = WorkflowServiceHelper.findTaskById(taskId);
                // Only reached when the instance exists; a missing instance silently skips the
                // participant update.
                try {
                    // Any failure from the workflow engine is rethrown as a KDException with error
                    // code 4 and a localized message, keeping the original exception as its cause.
                    WorkflowServiceHelper.updateTaskInfoAndParticipant(wfTaskInfo, destUserList);
                } catch (Exception ex) {
                    throw new KDException(ex, new ErrorCode("4", ResManager.loadKDString("中台调用工作流失败",
                        "ActivityInsServiceHelper_13", HRCS_BUSINESS, new Object[] {})));
                }
            });
    }

    /**
     * <p>功能： 工作流任务驳回
     * 
     * @param actInsId 活动实例id
     * @param userId 用户id
     * @param auditMessage 审批意见[可空]
     */
    public static void rejectWorkFlowTask(Long actInsId, Long userId, String auditMessage,
        boolean rejectBackToNode) {
        // Rejection uses the reject decision option. The boolean goes to the workflow as the
        // string true or false under both rejectBackToNode and allowRejectAndGoBack.
        String decOptionNumber = "reject";
        Map<String, Object> variables = new HashMap<>();
        variables.put("rejectBackToNode", String.valueOf(rejectBackToNode));
        variables.put("allowRejectAndGoBack", String.valueOf(rejectBackToNode));
        completeWorkFlowTask(actInsId, userId, decOptionNumber, auditMessage, variables);
    }

    /**
     * <p>功能： 驳回到指定节点
     *
     * @param actInsId 活动实例id
     * @param userId 用户id
     * @param auditMessage 审批意见[可空]
     */
    public static void rejectWorkFlowToNodeTask(Long actInsId, Long userId, String auditMessage, boolean rejectBackToNode, String nextNodeId) {
        // Sends the same variables as a plain rejection, plus dynType set to dynReject and
        // nextNodeId carrying the requested node id.
        String decOptionNumber = "reject";
        Map<String, Object> variables = new HashMap<>();
        variables.put("rejectBackToNode", String.valueOf(rejectBackToNode));
        variables.put("allowRejectAndGoBack", String.valueOf(rejectBackToNode));
        variables.put("dynType","dynReject");
        variables.put("nextNodeId",nextNodeId);
        completeWorkFlowTask(actInsId, userId, decOptionNumber, auditMessage, variables);
    }

    /**
     * <p>功能： 工作流任务同意
     * 
     * @param actInsId 活动实例id
     * @param userId 用户id
     * @param auditMessage 审批意见[可空]
     */
    public static void consentWorkFlowTask(Long actInsId, Long userId, String auditMessage) {
        // Consent completes the task with the consent decision option and an empty variable map.
        String decOptionNumber = "consent";
        completeWorkFlowTask(actInsId, userId, decOptionNumber, auditMessage, new HashMap<>());
    }

    /**
     * <p>功能： 工作流任务终止
     * 
     * @param actInsId 活动实例id
     * @param userId 用户id
     * @param auditMessage 审批意见[可空]
     */
    public static void terminateWorkFlowTask(Long actInsId, Long userId, String auditMessage) {
        // Termination completes the task with the terminal decision option and an empty variable
        // map.
        String decOptionNumber = "terminal";
        completeWorkFlowTask(actInsId, userId, decOptionNumber, auditMessage, new HashMap<>());
    }

    /**
     * Shared completion path for the reject, consent and terminate workflow calls. It resolves the
     * instance's stored wfcurtaskid and completes that task with the given decision option,
     * message and variables. If the instance is missing, the task id falls back to 0. If the
     * engine returns no task for the id, nothing is completed and no error is raised.
     */
    private static void completeWorkFlowTask(Long actInsId, Long userId, String decOptionNumber,
        String auditMessage, Map<String, Object> variables) {
        // 查询活动实例id对应的活动实例信息，并解析工作流实例任务id
        DynamicObject actInsInfo = getActivityInsById("wfcurtaskid", actInsId);

        // 工作流实例任务ID或工作流实例ID
        Long taskId = null != actInsInfo
            ? actInsInfo.getLong("wfcurtaskid") : 0L;

        // 流程机执行流程任务
        if (userId == null || userId.compareTo(0L) == 0) {
            // A null or zero userId means the task is completed on behalf of whoever is logged in
            // on this request.
            userId = RequestContext.get().getCurrUserId();
        }
        try {
            TaskInfo taskInfo = WorkflowServiceHelper.findTaskById(taskId);
            log.info(MessageFormat.format("find taskInfo ? {0} ,actInsId is {1},taskId is {2}",
                taskInfo, actInsId, taskId));
            // Guarding on the found task means an id the engine cannot resolve makes this method
            // return quietly instead of failing.
            if (taskInfo != null) {
                try {
                    // Engine failures are wrapped into a code 4 KDException. The outer catch below
                    // logs the task and instance ids and rethrows that same exception unchanged.
                    WorkflowServiceHelper.completeTask(taskId, userId, decOptionNumber, auditMessage,
                        variables);
                } catch (Exception ex) {
                    throw new KDException(ex, new ErrorCode("4", ResManager.loadKDString("中台调用工作流失败",
                        "ActivityInsServiceHelper_13", HRCS_BUSINESS, new Object[] {})));
                }
            }
        } catch (KDException ex) {
            // Logging here ties the failing workflow task id to the activity instance id before
            // the exception reaches the caller.
            log.info(String.format("taskId : %d actInsId: %d", taskId, actInsId), ex);
            throw ex;
        }

    }

    /**
     * 活动实例驳回
     * 
     * @param activityInsId 活动任务id
     * @param userId 当前用户Id
     * @param auditMessage 审批意见
     * @return 操作结果
     */
    public static OperationResult reject(Long activityInsId, Long userId, String auditMessage) {
        // A plain rejection never sends the process back to a chosen node, so rejectBackToNode is
        // fixed to false.
        return reject(activityInsId, userId, auditMessage, false);
    }


    /**
     * Rejects one instance after checking that the current user is among its handlers. The flow
     * parameter of its scheme and activity picks the branch. Workflow-driven instances must pass
     * the reject status rule; they are then saved with status 30 and logged, and the workflow task
     * is rejected. Activation-driven instances skip the status rule and the workflow call. Any
     * other flow value raises a business exception.
     */
    public static OperationResult reject(Long activityInsId, Long userId, String auditMessage, boolean rejectBackToNode) {
        // Loads only what this action needs: scheme and activity for the flow parameter, handlers
        // for the permission check, status and handle time to rewrite, and the process instance
        // and node for the node log.
        DynamicObject taskInsInfo =
            getActivityInsById("actscheme,activity,handlers,taskstatus,handletime,wfprocessinsid,wfnode", activityInsId);

        // Passing TRUE makes basicCheck require the current user to be one of the handlers. On
        // failure the result returns with success false before anything is changed.
        OperationResult result = basicCheck(Boolean.TRUE, taskInsInfo, activityInsId);
        if (result.getAllErrorInfo().size() > 0) {
            return result;
        }

        // The old status is captured before constructTaskInfo overwrites it, because the node log
        // needs both the old value and the new one.
        String preTaskstatus = taskInsInfo.getString("taskstatus");

        // 查询活动方案是由流程驱动还是激活驱动
        Integer flowParam = (Integer) getFlowParam(taskInsInfo.getLong("actscheme.id"),
            taskInsInfo.getLong("activity.id"));

        // 如果是由流程驱动，则执行原有逻辑
        if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam) == 0) {
            // 校验是否可以进行处理
            if (!ActivityCommonUtil.canRejectStatus(taskInsInfo)) {
                // If the status is not eligible for rejection, nothing is saved and the result
                // carries one error keyed by this instance id.
                result.addErrorInfo(new OperateErrorInfo(
                    ResManager.loadKDString("只有运行中的任务允许驳回", "ActivityInsServiceHelper_1",
                        HRCS_BUSINESS, new Object[] {}),
                    ErrorLevel.Error, activityInsId));
                result.setSuccess(false);
                return result;
            }

            // Sets status 30 and handle time to now, and replaces all handlers with the current
            // user. The change stays in memory until the save below.
            constructTaskInfo(taskInsInfo, "30");

            // 构造处理记录
            DynamicObject recInfo =
                ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, "REJECT",
                    userId, auditMessage, null);

            // 执行操作
            try {
                // The instance and its REJECT handling record go through one save operation, so
                // the returned result covers both. Any exception becomes a code 5 KDException.
                result = OperationServiceHelper.executeOperate(
                    "save", ENTITYNAME_INS,
                    new DynamicObject[] {taskInsInfo, recInfo}, OperateOption.create());
            } catch (Exception exception) {
                throw new KDException(exception, new ErrorCode("5",
                    ResManager.loadKDString("中台修改任务状态失败", "ActivityInsServiceHelper_14",
                        HRCS_BUSINESS, new Object[] {})));
            }

            // Records the move from the captured status to 30 with the REJECT event for the
            // process instance and node. The workflow rejection runs only after the save and this
            // log, so an engine failure surfaces after both have run.
            ActivityNodeLogServiceHelper.save(preTaskstatus, "30", WorkflowEventEnum.REJECT.name(),
                userId, taskInsInfo.getLong("wfprocessinsid"), taskInsInfo.getString("wfnode"));

            // 流程机执行流程任务
            rejectWorkFlowTask(activityInsId, userId, auditMessage,rejectBackToNode);

        }
        // 如果是由激活驱动，则只执行此方法本身
        else if (ActivityConstants.FLOW_BY_ACTIVATE.compareTo(flowParam) == 0) {

            // Activation-driven path: the same status change, record, save and node log, but no
            // status eligibility check and no workflow call.
            constructTaskInfo(taskInsInfo, "30");

            // 构造处理记录
            DynamicObject recInfo =
                ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, "REJECT",
                    userId, auditMessage, null);

            // 执行操作
            try {
                result = OperationServiceHelper.executeOperate(
                    "save", ENTITYNAME_INS,
                    new DynamicObject[] {taskInsInfo, recInfo}, OperateOption.create());
            } catch (Exception exception) {
                throw new KDException(exception, new ErrorCode("5",
                    ResManager.loadKDString("中台修改任务状态失败", "ActivityInsServiceHelper_14",
                        HRCS_BUSINESS, new Object[] {})));
            }
            ActivityNodeLogServiceHelper.save(preTaskstatus, "30", WorkflowEventEnum.REJECT.name(),
                userId, taskInsInfo.getLong("wfprocessinsid"), taskInsInfo.getString("wfnode"));
        } else {
            // A flow parameter that matches neither mode is turned into a business exception built
            // from that value.
            throw new KDBizException(ActivityErrorCode.analyzeSchemeFlowParamError(flowParam));
        }

        // Returns the save operation's result; every validation failure has already returned
        // earlier.
        return result;
    }

    /**
     * 活动任务终止
     * 
     * @param activityInsId 活动任务id
     * @param userId 当前用户Id
     * @param auditMessage 审批意见
     * @return 操作结果
     */
    public static OperationResult terminate(Long activityInsId, Long userId, String auditMessage) {
        // Termination follows the same sequence as reject, with these differences: no handler
        // check, the consent/terminate status rule, status 50, a TERMINATE record and event, and
        // the terminal workflow decision for workflow-driven instances.
        DynamicObject taskInsInfo =
            getActivityInsById("actscheme,activity,handlers,taskstatus,handletime,wfprocessinsid,wfnode", activityInsId);

        // FALSE skips the handler check, so with this argument basicCheck always returns success
        // and any current user may terminate.
        OperationResult result = basicCheck(Boolean.FALSE, taskInsInfo, activityInsId);
        if (result.getAllErrorInfo().size() > 0) {
            return result;
        }

        String preTaskstatus = taskInsInfo.getString("taskstatus");

        // 查询活动方案是由流程驱动还是激活驱动
        Integer flowParam = (Integer) getFlowParam(taskInsInfo.getLong("actscheme.id"),
            taskInsInfo.getLong("activity.id"));

        // 如果是由流程驱动，则执行原有逻辑
        if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam) == 0) {
            // 校验是否可以进行处理
            if (!ActivityCommonUtil.canConsentOrTerminateStatus(taskInsInfo)) {
                // Workflow-driven termination needs a status accepted by
                // canConsentOrTerminateStatus. Otherwise one error is returned and nothing is
                // saved.
                result.addErrorInfo(new OperateErrorInfo(
                    ResManager.loadKDString("只有运行中的任务允许终止", "ActivityInsServiceHelper_2",
                        HRCS_BUSINESS, new Object[] {}),
                    ErrorLevel.Error, activityInsId));
                result.setSuccess(false);
                return result;
            }

            // Status 50 marks termination; handle time and handlers are rewritten the same way as
            // for the other actions.
            constructTaskInfo(taskInsInfo, "50");

            // 构造处理记录
            DynamicObject recInfo =
                ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, "TERMINATE",
                    userId, auditMessage, null);

            // 执行操作
            try {
                result = OperationServiceHelper.executeOperate(
                    "save", ENTITYNAME_INS,
                    new DynamicObject[] {taskInsInfo, recInfo}, OperateOption.create());
            } catch (Exception exception) {
                throw new KDException(exception, new ErrorCode("5",
                    ResManager.loadKDString("中台修改任务状态失败", "ActivityInsServiceHelper_14",
                        HRCS_BUSINESS, new Object[] {})));
            }

            // Logs the move to 50 with the TERMINATE event before the workflow task is completed
            // with the terminal option.
            ActivityNodeLogServiceHelper.save(preTaskstatus, "50",
                WorkflowEventEnum.TERMINATE.name(), userId, taskInsInfo.getLong("wfprocessinsid"),
                taskInsInfo.getString("wfnode"));

            // 流程机执行流程任务
            terminateWorkFlowTask(activityInsId, userId, auditMessage);

        }
        // 如果是由激活驱动，则只执行此方法本身
        else if (ActivityConstants.FLOW_BY_ACTIVATE.compareTo(flowParam) == 0) {

            // Activation-driven termination only updates the instance, its record and the node
            // log; the workflow engine is not called.
            constructTaskInfo(taskInsInfo, "50");

            // 构造处理记录
            DynamicObject recInfo =
                ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, "TERMINATE",
                    userId, auditMessage, null);

            // 执行操作
            try {
                result = OperationServiceHelper.executeOperate(
                    "save", ENTITYNAME_INS,
                    new DynamicObject[] {taskInsInfo, recInfo}, OperateOption.create());
            } catch (Exception exception) {
                throw new KDException(exception, new ErrorCode("5",
                    ResManager.loadKDString("中台修改任务状态失败", "ActivityInsServiceHelper_14",
                        HRCS_BUSINESS, new Object[] {})));
            }
            ActivityNodeLogServiceHelper.save(preTaskstatus, "50",
                WorkflowEventEnum.TERMINATE.name(), userId, taskInsInfo.getLong("wfprocessinsid"),
                taskInsInfo.getString("wfnode"));
        } else {
            // Unknown flow parameter values stop the termination with a business exception.
            throw new KDBizException(ActivityErrorCode.analyzeSchemeFlowParamError(flowParam));
        }

        return result;
    }


    /**
     * 活动任务同意
     * 
     * @param activityInsId 活动任务id
     * @param userId 当前用户id
     * @param auditMessage 审批意见
     * @return 操作结果
     */
    public static OperationResult consent(Long activityInsId, Long userId, String auditMessage) {
        // Consent first makes sure the instance exists, then reads from the scheme whether the
        // handler check applies, and only then runs the shared check.
        DynamicObject taskInsInfo =
            getActivityInsById("actscheme,activity,handlers,taskstatus,handletime,wfprocessinsid,wfnode", activityInsId);

        // taskInsInfo为空返回fail
        OperationResult result = checkNull(taskInsInfo, activityInsId);
        // A missing instance returns the single "does not exist" error from checkNull.
        if (result.getAllErrorInfo().size() > 0) {
            return result;
        }

        // The instance's scheme reference supplies the number and version used to look up the
        // scheme entry for this activity.
        DynamicObject activityScheme = taskInsInfo.getDynamicObject("actscheme");

        // Re-reads the scheme filtered by number, version and activity id, loading only the
        // checkhandler flag of its entries.
        DynamicObject tempActivityScheme = ActivitySchemeServiceHelper
            .getByNumberAndVersionAndActivityId("actschemeentry.checkhandler",
                activityScheme.getString("number"), activityScheme.getString("version"), taskInsInfo.getLong("activity.id"));

        // The handler check is on only when the first entry's first actinfo row has checkhandler
        // equal to "1". For example, "0" or an empty value lets any current user consent.
        boolean checkHandler = HRStringUtils.equals("1", ((DynamicObject)tempActivityScheme.getDynamicObjectCollection("actschemeentry").get(0)).getDynamicObjectCollection("actinfo").get(0).getString("checkhandler"));

        // The flag decides whether basicCheck requires the current user to be a handler; the
        // result from checkNull is replaced here.
        result = basicCheck(checkHandler, taskInsInfo, activityInsId);
        if (result.getAllErrorInfo().size() > 0) {
            return result;
        }
        String preTaskstatus = taskInsInfo.getString("taskstatus");

        // 查询活动方案是由流程驱动还是激活驱动
        Integer flowParam = (Integer) getFlowParam(taskInsInfo.getLong("actscheme.id"),
            taskInsInfo.getLong("activity.id"));

        // 如果是由流程驱动，则执行原有逻辑
        if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam) == 0) {
            // 校验是否可以进行处理
            if (!ActivityCommonUtil.canConsentOrTerminateStatus(taskInsInfo)) {
                // Workflow-driven consent needs a status accepted by canConsentOrTerminateStatus.
                // Otherwise one error is returned and nothing is saved.
                result.addErrorInfo(new OperateErrorInfo(
                    ResManager.loadKDString("只有运行中的任务允许处理", "ActivityInsServiceHelper_3",
                        HRCS_BUSINESS, new Object[] {}),
                    ErrorLevel.Error, activityInsId));
                result.setSuccess(false);
                return result;
            }

            // Status 40 is written with the current time as handle time and the current user as
            // the only handler.
            constructTaskInfo(taskInsInfo, "40");

            // 构造处理记录
            DynamicObject recInfo =
                ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, "CONSENT",
                    userId, auditMessage, null);

            // 执行操作
            try {
                result = OperationServiceHelper.executeOperate(
                    "save", ENTITYNAME_INS,
                    new DynamicObject[] {taskInsInfo, recInfo}, OperateOption.create());
            } catch (Exception exception) {
                throw new KDException(exception, new ErrorCode("5",
                    ResManager.loadKDString("中台修改任务状态失败", "ActivityInsServiceHelper_14",
                        HRCS_BUSINESS, new Object[] {})));
            }

            // Logs the move to 40 with the CONSENT event before the workflow task is completed
            // with the consent option.
            ActivityNodeLogServiceHelper.save(preTaskstatus, "40",
                WorkflowEventEnum.CONSENT.name(), userId, taskInsInfo.getLong("wfprocessinsid"),
                taskInsInfo.getString("wfnode"));

            // 流程机执行流程任务
            consentWorkFlowTask(activityInsId, userId, auditMessage);

        }
        // 如果是由激活驱动，则只执行此方法本身
        else if (ActivityConstants.FLOW_BY_ACTIVATE.compareTo(flowParam) == 0) {

            // Activation-driven consent skips the status rule but saves and logs the same way. It
            // then also calls the workflow consent.
            constructTaskInfo(taskInsInfo, "40");

            // 构造处理记录
            DynamicObject recInfo =
                ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, "CONSENT",
                    userId, auditMessage, null);

            // 执行操作
            try {
                result = OperationServiceHelper.executeOperate(
                    "save", ENTITYNAME_INS,
                    new DynamicObject[] {taskInsInfo, recInfo}, OperateOption.create());
            } catch (Exception exception) {
                throw new KDException(exception, new ErrorCode("5",
                    ResManager.loadKDString("中台修改任务状态失败", "ActivityInsServiceHelper_14",
                        HRCS_BUSINESS, new Object[] {})));
            }
            ActivityNodeLogServiceHelper.save(preTaskstatus, "40",
                WorkflowEventEnum.CONSENT.name(), userId, taskInsInfo.getLong("wfprocessinsid"),
                taskInsInfo.getString("wfnode"));
            // completeWorkFlowTask does nothing when the engine returns no task for the stored id,
            // so this call has no effect for instances without a resolvable workflow task.
            consentWorkFlowTask(activityInsId, userId, auditMessage);
        } else {
            throw new KDBizException(ActivityErrorCode.analyzeSchemeFlowParamError(flowParam));
        }

        return result;
    }

    /**
     * 将处理人置为当前用户
     * 
     * @param handlerColl 处理人集合
     */
    private static void constructHandler(DynamicObjectCollection handlerColl) {
        // New handler rows must share the collection's row type, so the type is read before the
        // collection is cleared.
        DynamicObjectType dynamicObjectType = handlerColl.getDynamicObjectType();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(
            ENTITYNAME_INS);

        // Clearing first leaves exactly one row: the request's current user, not the userId passed
        // into the action methods.
        handlerColl.clear();
        DynamicObject mulBasedataDy = new DynamicObject(dynamicObjectType);
        // A bos_user object carrying only the id is set as the row's fbasedataid reference.
        DynamicObject handlerUsers =
            hrBaseServiceHelper.generateEmptyDynamicObject("bos_user");
        handlerUsers.set("id", RequestContext.get().getCurrUserId());
        mulBasedataDy.set("fbasedataid", handlerUsers);
        handlerColl.add(mulBasedataDy);
    }

    /**
     * 构造实例对象<br>
     * 1、修改任务实例的状态<br>
     * 2、将处理人置为当前用户<br>
     * 3、修改处理时间为当前时间
     * 
     * @param taskInsInfo 活动实例信息
     * @param taskStatus 任务状态
     */
    private static void constructTaskInfo(DynamicObject taskInsInfo, String taskStatus) {
        // 修改任务实例的状态
        taskInsInfo.set("taskstatus", taskStatus);
        // 将处理时间置为当前时间
        taskInsInfo.set("handletime", TimeServiceHelper.now());
        // 去掉处理人,同时加上当前处理人
        DynamicObjectCollection handlerColl =
            taskInsInfo.getDynamicObjectCollection("handlers");
        // Handlers are replaced rather than appended. After any status action the instance lists
        // only the user who performed it.
        constructHandler(handlerColl);
    }

    /**
     * 公共校验
     * 
     * @param checkHandler 是否校验处理人
     * @param taskInsInfo 任务实例详情
     * @param activityInsId 任务实例id
     * @return 校验结果
     */
    private static OperationResult basicCheck(boolean checkHandler, DynamicObject taskInsInfo,
        Long activityInsId) {

        // Each call builds a fresh result, which holds at most one error.
        OperationResult result = new OperationResult();

        // When checkHandler is false, the method goes straight to success without looking at the
        // instance.
        if (checkHandler) {
            // 校验处理人是否有执行此流程实例的权限
            if (!validateCanHandleByCurUser(taskInsInfo)) {
                result.addErrorInfo(new OperateErrorInfo(
                    ResManager.loadKDString("非当前活动处理人不允许进行此项操作", "ActivityInsServiceHelper_5",
                        HRCS_BUSINESS, new Object[] {}),
                    ErrorLevel.Error, activityInsId));
                result.setSuccess(false);
                return result;
            }
        }

        // Success is set explicitly so callers that test isSuccess and callers that count errors
        // agree.
        result.setSuccess(true);
        return result;
    }

    /**
     * 校验是否活动实体为空
     *
     * @param taskInsInfo 任务实例详情
     * @param activityInsId 任务实例id
     * @return 校验结果
     */
    private static OperationResult checkNull(DynamicObject taskInsInfo, Long activityInsId) {

        // For a non-null instance the empty result is returned with no error info, and setSuccess
        // is never called on it.
        OperationResult result = new OperationResult();
        // A null instance yields one "does not exist" error with success false.
        if (taskInsInfo == null) {
            result.addErrorInfo(new OperateErrorInfo(
                ResManager.loadKDString("活动实例不存在", "ActivityInsServiceHelper_4", HRCS_BUSINESS,
                    new Object[] {}),
                ErrorLevel.Error, activityInsId));
            result.setSuccess(false);
            return result;
        }

        return result;
    }

    /**
     * 撤销校验
     *
     * @param checkHandler 是否校验处理人
     * @param taskInsInfo 任务实例详情
     * @param activityInsId 任务实例id
     * @param result 校验错误信息写入的操作结果
     * @return 校验结果
     */
    private static OperationResult revocationBasicCheck(boolean checkHandler, DynamicObject taskInsInfo,
        Long activityInsId, OperationResult result) {

        // Unlike basicCheck, this check appends errors to the caller's result and leaves its
        // success flag untouched, so callers test the error count.
        if (taskInsInfo == null) {
            result.addErrorInfo(new OperateErrorInfo(
                ResManager.loadKDString("活动实例不存在", "ActivityInsServiceHelper_4", HRCS_BUSINESS,
                    new Object[] {}),
                ErrorLevel.Error, activityInsId));
            return result;
        }

        // The handler check runs only when requested, and only after the null check, so the
        // handler scan never sees a null instance.
        if (checkHandler) {
            // 校验处理人是否有执行此流程实例的权限
            if (!validateCanHandleByCurUser(taskInsInfo)) {
                result.addErrorInfo(new OperateErrorInfo(
                    ResManager.loadKDString("非当前活动处理人不允许进行此项操作", "ActivityInsServiceHelper_5",
                        HRCS_BUSINESS, new Object[] {}),
                    ErrorLevel.Error, activityInsId));
                return result;
            }
        }

        return result;
    }

    /**
     * @param activityInsId 活动实例ID
     * @param selectProperties 查询字段
     * @return 活动实例信息
     */
    public static DynamicObject getActivityInsById(String selectProperties, Long activityInsId) {

        // An empty or null selectProperties falls back to the default field list; for example, ""
        // loads ids, business and binding keys, status, workflow ids, scheme, activity and
        // handlers.
        String selector = PROPERTIES_INS;
        if (HRStringUtils.isNotEmpty(selectProperties)) {
            selector = selectProperties;
        }

        HRBaseServiceHelper insHelper =
            new HRBaseServiceHelper(ENTITYNAME_INS);

        // Queries by primary key. Callers in this class test the result for null to detect a
        // missing instance.
        return insHelper.queryOne(selector,
            new QFilter[] {new QFilter("id", "=", activityInsId)});
    }

    /**
     * @param activityInsIds 活动实例ID集合
     * @param selectProperties 查询字段
     * @return 活动实例信息
     */
    public static DynamicObject[] getActivityInsByIds(String selectProperties,
        Set<Long> activityInsIds) {

        String selector = PROPERTIES_INS;
        if (HRStringUtils.isNotEmpty(selectProperties)) {
            selector = selectProperties;
        }
        HRBaseServiceHelper insHelper =
            new HRBaseServiceHelper(ENTITYNAME_INS);
        // A single in-filter over the id set, with the same selector fallback as the single-id
        // lookup.
        return insHelper.query(selector, new QFilter[] {
            new QFilter("id", "in", activityInsIds)});
    }

    /**
     * 验证当前登录人是否为活动实例处理人
     * 
     * @param taskInsInfo 任务实例详情
     * @return ture:是任务处理人 false:不是
     */
    public static boolean validateCanHandleByCurUser(DynamicObject taskInsInfo) {
        // Scans the handler rows linearly and compares each user id with the request's current
        // user; an empty collection returns false.
        DynamicObjectCollection handlerColl =
            taskInsInfo.getDynamicObjectCollection("handlers");
        Long curUserId = RequestContext.get().getCurrUserId();
        for (DynamicObject temp : handlerColl) {

            // 处理判空一波，其中有的处理人可能已经被删除了
            if (temp.get("fbasedataid") == null
                || ((DynamicObject)temp.get("fbasedataid"))
                    .getPkValue() == null) {
                // Rows whose user reference, or that reference's key, is null are skipped rather
                // than failing the check.
                continue;
            }

            Long dbHandlerId = (Long)((DynamicObject)temp.get("fbasedataid"))
                .getPkValue();

            // The first match returns true at once; duplicate rows for the same user do not
            // matter.
            if (curUserId.compareTo(dbHandlerId) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 生成活动实例
     * 
     * @param bizBillCreatorId 业务单据的创建人
     * @param bizBillId 业务单据ID
     * @param bizNum 业务单据编号
     * @param bizKey 业务实体标识
     * @param bindBizBillId 绑定的业务单据ID
     * @param bindBizNum 绑定的业务单据编号
     * @param bindBizKey 绑定的业务实体标识
     * @param bindinglayoutid 绑定的布局id
     * @param wfProDefId 流程定义id
     * @param wfProInsId 流程实例id
     * @param wfCurTaskId 当前节点的流程任务id
     * @param activitySchemeNumber 生成流程用的活动方案编号
     * @param activitySchemeVersion 生成流程用的活动方案版本
     * @param activityId 活动类型id
     * @param wfNodeParticipantIds 工作流当前节点方案参与人人员id
     * @return 带有异常信息的操作结果
     */
    public static OperationResult generateActivityTask(String nodeId, Long bizBillCreatorId,
        String bizBillId, String bizNum, String bizKey, String bindBizBillId, String bindBizNum,
        String bindBizKey, String bindinglayoutid, Long wfProDefId, Long wfProInsId, Long wfCurTaskId,
        String activitySchemeNumber, String activitySchemeVersion, Long activityId,
        Long[] wfNodeParticipantIds) {

        // Builds a new instance from the workflow node's data, resolves its scheme and rejects
        // duplicates. It then saves the instance together with a CREATE assignment record. When a
        // duplicate exists or no scheme is found, it returns the validation result instead of
        // saving.
        DynamicObject actIns = BusinessDataServiceHelper
            .newDynamicObject(ENTITYNAME_INS);
        actIns.set("applier", bizBillCreatorId);
        actIns.set("bizbillid", bizBillId);
        actIns.set("biznum", bizNum);
        actIns.set("bizkey", bizKey);
        actIns.set("bindbizbillid", bindBizBillId);
        actIns.set("bindbiznum", bindBizNum);
        actIns.set("bindbizkey", bindBizKey);
        actIns.set("bindinglayoutid", bindinglayoutid);
        // Participants decide the initial state. With at least one participant the status is 20
        // and each participant becomes a handler; with none the status is 10 and there are no
        // handlers.
        setHandlersAndStatus(actIns, wfNodeParticipantIds);
        actIns.set("createtime", TimeServiceHelper.now());
        actIns.set("wfcurtaskid", wfCurTaskId);
        actIns.set("wfprocessdefinitionid", wfProDefId);
        actIns.set("wfprocessinsid", wfProInsId);

        actIns.set("schemenumber", activitySchemeNumber);
        actIns.set("schemeversion", activitySchemeVersion);
        actIns.set("activity", activityId);
        actIns.set("wfnode", nodeId);

        // 查询活动方案 按活动id过滤实体树
        DynamicObject actScheme = ActivitySchemeServiceHelper
            .getByNumberAndVersionAndActivityId(
                "bizobj,actschemeentry.tasktheme,actschemeentry.activity", activitySchemeNumber,
                activitySchemeVersion, activityId);

        // The theme text is derived from the scheme for this activity. This runs before the scheme
        // is checked for null below.
        actIns.set("actthemestr",
            ActivitySchemeServiceHelper.transformActivityTheme(actScheme, activityId));

        // 活动方案
        Long schemeId = null != actScheme ? actScheme.getLong("id") : null;
        // A scheme that cannot be found leaves actscheme null, and saving is then refused further
        // down.
        actIns.set("actscheme", schemeId);

        // 校验是否重复生成任务并执行保存
        OperationResult result = validateNotDupTask(activityId, schemeId, activitySchemeVersion,
            wfCurTaskId, bizBillId, bizKey, bindBizBillId);
        // Creation stops only on a failed result that also carries error info, meaning an instance
        // with the same keys already exists in status 10, 20 or 40.
        if (!result.isSuccess() && result.getAllErrorInfo().size() > 0) {
            result.setSuccess(false);
            return result;
        }

        // 预先生成活动实例id
        Long actInsId = ORM.create().genLongId(ENTITYNAME_INS);
        // The id is generated before saving so the assignment record can point at the instance
        // within the same save call.
        actIns.set("id", actInsId);

        // 包装活动任务记录
        String desc = ResManager.loadKDString("由工作流创建并自动分配给流程参与人",
            "ActivityInsServiceHelper_6", HRCS_BUSINESS, new Object[] {});
        // The assignment record is built as an empty object of the record entity, filled with a
        // localized description, the CREATE type and the new instance id.
        DynamicObject recDyn = new HRBaseServiceHelper(ENTITYNAME_REC).generateEmptyDynamicObject();
        recDyn.set("description", desc);
        recDyn.set("assigntype", "CREATE");
        recDyn.set("activityins", actInsId);

        // A missing scheme returns the duplicate check's successful result flipped to failed, with
        // no error info added.
        if (null == schemeId) {
            // 活动方案为空时不保存
            result.setSuccess(false);
            return result;
        }
        // The instance and its record are saved together by the save operation on the instance
        // entity, and that result is returned as is.
        return OperationServiceHelper.executeOperate("save",
            ENTITYNAME_INS, new DynamicObject[] {actIns, recDyn}, OperateOption.create());

    }

    /**
     * Fills handlers and initial status for a new instance. It is called before the createtime and
     * workflow fields are set, and it only touches taskstatus and handlers.
     */
    private static void setHandlersAndStatus(DynamicObject actIns, Long[] wfNodeParticipantIds) {
        // A null or empty participant array is treated the same way and yields status 10.
        if (null != wfNodeParticipantIds && wfNodeParticipantIds.length > 0) {
            // 设置为待办处理
            actIns.set("taskstatus", "20");
            HRBaseServiceHelper hrBaseServiceHelper =
                new HRBaseServiceHelper(ENTITYNAME_INS);
            DynamicObjectCollection dyColl =
                actIns.getDynamicObjectCollection("handlers");
            // 构造多行查询项
            DynamicObjectType dynamicObjectType = dyColl.getDynamicObjectType();

            // Each participant id becomes one handler row referencing a bos_user that carries only
            // that id; repeated ids produce repeated rows.
            for (Long handlerId : wfNodeParticipantIds) {
                DynamicObject mulBasedataDy = new DynamicObject(dynamicObjectType);
                DynamicObject handlerUsers = hrBaseServiceHelper
                    .generateEmptyDynamicObject("bos_user");
                handlerUsers.set("id", handlerId);
                mulBasedataDy.set("fbasedataid", handlerUsers);
                dyColl.add(mulBasedataDy);
            }
        } else {
            // 设置为待发起处理
            actIns.set("taskstatus", "10");
        }
    }

    /**
     * 过滤原有同活动id对应的待处理或处理中的任务 同任务id或者源单据id的不能重复 避免工作流activiti机制引发第一节点未跟随修改而存在的未结束任务一直未结束，而重复生成
     * 
     * @param activityId 活动id
     * @param schemeId 活动方案id
     * @param activitySchemeVersion 活动方案版本
     * @param wfCurTaskId 流程节点任务ID
     * @param bizBillId 业务单据ID
     * @param bizKey 业务单据
     * @param bindBizBillId 业务绑定单据ID
     * @return 操作结果
     */
    private static OperationResult validateNotDupTask(Long activityId, Long schemeId,
        String activitySchemeVersion, Long wfCurTaskId, String bizBillId, String bizKey,
        String bindBizBillId) {

        // Returns success true when no blocking instance exists; otherwise success false with one
        // error.
        OperationResult result = new OperationResult();
        HRBaseServiceHelper insHelper =
            new HRBaseServiceHelper(ENTITYNAME_INS);

        // Every key must match: activity, scheme, scheme version, workflow task, business bill,
        // business key and bound bill.
        QFilter qfilter =
            new QFilter("activity", "=", activityId);
        qfilter
            .and(new QFilter("actscheme", "=", schemeId));
        qfilter.and(
            new QFilter("schemeversion", "=", activitySchemeVersion));
        qfilter
            .and(new QFilter("wfcurtaskid", "=", wfCurTaskId));
        qfilter
            .and(new QFilter("bizbillid", "=", bizBillId));
        qfilter.and(new QFilter("bizkey", "=", bizKey));
        qfilter.and(new QFilter("bindbizbillid", "=",
            bindBizBillId));

        // The status part is an OR of 10, 20 and 40, combined with the key filter by AND. For
        // example, an identical instance at status 30 or 50 does not block a new one.
        QFilter statusFilter =
            new QFilter("taskstatus", "=", "10");
        statusFilter.or(new QFilter("taskstatus", "=", "20"));
        statusFilter.or(new QFilter("taskstatus", "=", "40"));

        qfilter.and(statusFilter);

        // Only the id is loaded, which is enough to decide whether a blocking instance exists.
        DynamicObject insInDB = insHelper.queryOne("id", qfilter);

        if (insInDB != null && insInDB.getPkValue() != null) {
            log.info(String.format(
                "根据活动id、活动方案、业务单据id查询到有正在执行的活动实例，因此不重复生成,过滤条件为 ：%s", qfilter.toSerializedString()));

            result.setSuccess(false);
            // The error is keyed by the existing instance's id, not the one being created, and the
            // full filter is logged above for tracing.
            result.addErrorInfo(new OperateErrorInfo(
                ResManager.loadKDString("查询到对应单据已有活动正在进行中，不允许重复生成",
                    "ActivityInsServiceHelper_7", HRCS_BUSINESS, new Object[] {}),
                ErrorLevel.Error, insInDB.getPkValue()));
            return result;

        }
        result.setSuccess(true);
        return result;
    }

    /**
     * 活动实例分配
     * 
     * @param activityInsId 活动任务id
     * @param newHandlerId 新处理人id
     * @param auditMessage 审批意见
     * @return 操作结果
     */
    public static OperationResult assignTask(Long activityInsId, List<Long> newHandlerId,
        String auditMessage) {
        OperationResult result = new OperationResult();

        // An empty selector loads the default field list, which includes the workflow task id and
        // the handlers needed below.
        DynamicObject actInsInfo = getActivityInsById("", activityInsId);
        // taskInsInfo为空返回fail
        if (actInsInfo == null) {
            result.addErrorInfo(
                new OperateErrorInfo(
                    ResManager.loadKDString("活动实例不存在", "ActivityInsServiceHelper_4", HRCS_BUSINESS,
                        new Object[] {}),
                    ErrorLevel.Error, activityInsId));
            result.setSuccess(false);
            return result;
        }
        // The previous status is kept for the node log, which is written only if the status
        // actually changes.
        String preTaskstatus = actInsInfo.getString("taskstatus");

        // 校验新处理人是否存在
        if (newHandlerId == null || newHandlerId.size() == 0) {
            // An empty target list fails before any change, so an instance is never left without
            // handlers by assignment.
            result.addErrorInfo(new OperateErrorInfo(
                ResManager.loadKDString("待分配的处理人不能为空", "ActivityInsServiceHelper_8", HRCS_BUSINESS,
                    new Object[] {}),
                ErrorLevel.Error, activityInsId));
            result.setSuccess(false);
            return result;
        }

        // 校验是否可以进行分配
        if (!ActivityCommonUtil.canAssignOrTransferStatus(actInsInfo)) {
            // The instance's status must pass canAssignOrTransferStatus; otherwise one error is
            // returned and nothing is saved.
            result.addErrorInfo(new OperateErrorInfo(
                ResManager.loadKDString("非待处理或进行中的活动不允许进行分配操作", "ActivityInsServiceHelper_9",
                    HRCS_BUSINESS, new Object[] {}),
                ErrorLevel.Error, activityInsId));
            result.setSuccess(false);
            return result;
        }

        // 构造实例信息
        Long curUserId = RequestContext.get().getCurrUserId();

        // 将新处理人添加到处理人集合中
        HRBaseServiceHelper hrBaseServiceHelper =
            new HRBaseServiceHelper(ENTITYNAME_INS);
        DynamicObjectCollection dyColl =
            actInsInfo.getDynamicObjectCollection("handlers");

        // 清空原有处理人
        dyColl.clear();

        // All existing handlers are dropped and each new id becomes one row, so the list replaces
        // the handlers rather than extending them.
        for (Long handlerId : newHandlerId) {
            DynamicObject mulBasedataDy = new DynamicObject(dyColl.getDynamicObjectType());
            DynamicObject handlerUsers = hrBaseServiceHelper
                .generateEmptyDynamicObject("bos_user");
            handlerUsers.set("id", handlerId);
            mulBasedataDy.set("fbasedataid", handlerUsers);
            dyColl.add(mulBasedataDy);
        }

        // 设置为处理中
        actInsInfo.set("taskstatus", "20");

        // The ASSIGN record is attributed to the current user who performs the assignment.
        DynamicObject assignRec =
            ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, "ASSIGN", curUserId,
                auditMessage, null);

        // 执行操作
        try {
            // The instance and the ASSIGN record are saved in one call; any exception becomes a
            // code 5 KDException.
            result = OperationServiceHelper
                .executeOperate("save", ENTITYNAME_INS,
                    new DynamicObject[] {actInsInfo, assignRec}, OperateOption.create());
        } catch (Exception exception) {
            throw new KDException(exception, new ErrorCode("5",
                ResManager.loadKDString("中台修改任务状态失败", "ActivityInsServiceHelper_14",
                    HRCS_BUSINESS, new Object[] {})));
        }
        // For example, assigning an instance already at 20 writes no node log, while one at 10
        // logs 10 to 20 with the ASSIGN event.
        if (!preTaskstatus.equals("20")) {
            ActivityNodeLogServiceHelper.save(preTaskstatus, "20", WorkflowEventEnum.ASSIGN.name(),
                RequestContext.get().getCurrUserId(), actInsInfo.getLong("wfprocessinsid"),
                actInsInfo.getString("wfnode"));
        }

        // 校验是否为由流程驱动，如是则调用流程机更新流程处理人
        Integer flowParam = (Integer) getFlowParam(actInsInfo.getLong("actscheme.id"),
            actInsInfo.getLong("activity.id"));
        // 如果是由流程驱动，则执行流程
        if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam) == 0) {
            // The workflow is updated only for workflow-driven activities, and only after the
            // instance has been saved.
            Long wfTaskID =
                actInsInfo.getLong("wfcurtaskid");
            // A stored workflow task id of 0 leaves the workflow alone; only the instance is
            // updated.
            if (wfTaskID != 0) {
                // 如果流程的任务ID不为0，则执行任务的重新分配
                log.info("Assign task [{}] with handlers [{}].", wfTaskID, newHandlerId);

                // 更新人员信息
                try {
                    // Re-fetches the engine's task and replaces its participants with the same new
                    // list, so the workflow's assignees follow the instance's handlers.
                    WorkflowServiceHelper.updateTaskInfoAndParticipant(getWFTaskInfo(wfTaskID),
                        newHandlerId);
                } catch (Exception ex) {
                    throw new KDException(ex, new ErrorCode("4", ResManager.loadKDString("中台调用工作流失败",
                        "ActivityInsServiceHelper_13", HRCS_BUSINESS, new Object[] {})));
                }

            }
        }

        return result;
    }

    /**
     * Thin wrapper around the engine lookup used by assignTask.
     */
    private static TaskInfo getWFTaskInfo(Long wfTaskId) {
        // 查询工作流任务信息
        return WorkflowServiceHelper.findTaskById(wfTaskId);
    }

    /**
     * 活动实例转交
     * 
     * @param activityInsId 活动任务id
     * @param newHandlerId 新处理人id
     * @param auditMessage 审批意见
     * @return 操作结果
     */
    public static OperationResult transferTask(Long activityInsId, Long newHandlerId,
        String auditMessage) {
        OperationResult result = new OperationResult();

        // An empty selector loads the default field list, including handlers and the workflow task
        // id used for the engine transfer.
        DynamicObject actInsInfo = getActivityInsById("", activityInsId);

        // taskInsInfo为空返回fail
        if (actInsInfo == null) {
            // A missing instance returns a single error with success false.
            result.addErrorInfo(
                new OperateErrorInfo(
                    ResManager.loadKDString("活动实例不存在", "ActivityInsServiceHelper_1", HRCS_BUSINESS,
                        new Object[] {}),
                    ErrorLevel.Error, activityInsId));
            result.setSuccess(false);
            return result;
        }

        // 校验是否可以进行转交
        if (!ActivityCommonUtil.canAssignOrTransferStatus(actInsInfo)) {
            // The instance's status must pass canAssignOrTransferStatus, the same rule as
            // assignment.
            result.addErrorInfo(new OperateErrorInfo(
                ResManager.loadKDString("非待处理或进行中的活动不允许进行转交", "ActivityInsServiceHelper_10",
                    HRCS_BUSINESS, new Object[] {}),
                ErrorLevel.Error, activityInsId));
            result.setSuccess(false);
            return result;
        }

        DynamicObjectCollection handlerColl =
            actInsInfo.getDynamicObjectCollection("handlers");
        Long curUserId = RequestContext.get().getCurrUserId();
        // Set only when a handler row holds the current user; the transfer is refused without it.
        boolean isCurrentHandler = false;
        // 当前处理人转交
        DynamicObject transRecInfo = null;

        // Collects the handler ids already seen so that a handler listed twice can be spotted.
        Set<Long> oriHandlerIDs = new HashSet<Long>(handlerColl.size());
        boolean isDupHandler = false;
        // A single pass both detects conflicts and performs the swap. Each row holding the current
        // user is rewritten to the new handler, and a TRANSFER record naming the new handler is
        // built.
        for (int i = 0; i < handlerColl.size(); i++) {
            DynamicObject temp = handlerColl.get(i);
            if (temp.get("fbasedataid") == null
                || ((DynamicObject)temp.get("fbasedataid"))
                    .getPkValue() == null) {
                continue;
            }
            Long oriHandlerId =
                (Long)((DynamicObject)temp.get("fbasedataid"))
                    .getPkValue();
            // Repeated ids already in the collection also count as duplicates, which blocks the
            // transfer.
            if (oriHandlerIDs.contains(oriHandlerId)) {
                isDupHandler = true;
            }
            // For example, with handlers A and B, current user A and target B, B is already a
            // handler, so the transfer is refused.
            if (oriHandlerId.compareTo(newHandlerId) == 0) {
                isDupHandler = true;
            }
            oriHandlerIDs.add(oriHandlerId);
            // For example, with handlers A and B, current user A and target C, the A row now
            // references C, leaving C and B.
            if (oriHandlerId.compareTo(curUserId) == 0) {
                // 标记处理人是当前任务处理人
                isCurrentHandler = true;
                // 将当前人id的对应处理人置换为新人id
                temp.set("fbasedataid", newHandlerId);
                handlerColl.set(i, temp);
                // The record exists only when the current user was found; the isCurrentHandler
                // check below guarantees that before the save uses it.
                transRecInfo = ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId,
                    "TRANSFER", curUserId, auditMessage, null);

                // 对当前处理人填充处理人
                DynamicObjectCollection curHandlerColl =
                    transRecInfo.getDynamicObjectCollection("mulhandler");
                DynamicObjectType curDyType = curHandlerColl.getDynamicObjectType();
                // 对待办对应的处理人集合填充转交目标人id
                DynamicObject curMulBasedataDy = new DynamicObject(curDyType);
                // The record's mulhandler collection gets one row whose reference is the target
                // user id.
                curMulBasedataDy.set("fbasedataid", newHandlerId);
                curHandlerColl.add(curMulBasedataDy);

            }
        }

        // 校验处理人是否有执行此流程实例的权限
        if (!isCurrentHandler) {
            // Checked after the loop. A refused transfer returns without saving, so the in-memory
            // swap is never persisted.
            result.addErrorInfo(new OperateErrorInfo(
                ResManager.loadKDString("非当前活动处理人不允许进行转交", "ActivityInsServiceHelper_11",
                    HRCS_BUSINESS, new Object[] {}),
                ErrorLevel.Error, actInsInfo.getPkValue()));
            result.setSuccess(false);
            return result;
        }

        // 校验目标处理人是否是当前处理人
        if (isDupHandler) {
            // Blocks transfers to someone already listed, and also any transfer while the handler
            // list contains a repeated id.
            result.addErrorInfo(new OperateErrorInfo(
                ResManager.loadKDString("该人员已为当前任务的处理人，不可以转交给此人", "ActivityInsServiceHelper_12",
                    HRCS_BUSINESS, new Object[] {}),
                ErrorLevel.Error, actInsInfo.getPkValue()));
            result.setSuccess(false);
            return result;
        }
        // 执行操作
        try {
            // The instance, with the swapped handler, and its TRANSFER record are saved together;
            // the status is not changed by a transfer.
            result = OperationServiceHelper
                .executeOperate("save", ENTITYNAME_INS,
                    new DynamicObject[] {actInsInfo, transRecInfo}, OperateOption.create());
        } catch (Exception exception) {
            throw new KDException(exception, new ErrorCode("5",
                ResManager.loadKDString("中台修改任务状态失败", "ActivityInsServiceHelper_14",
                    HRCS_BUSINESS, new Object[] {})));
        }

        // 校验是否为由流程驱动，如是则调用流程机转交任务
        Integer flowParam = (Integer) getFlowParam(actInsInfo.getLong("actscheme.id"),
            actInsInfo.getLong("activity.id"));
        // 如果是由流程驱动，则执行流程
        if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam) == 0) {
            // 流程机执行流程任务
            Long wfTaskId = actInsInfo.getLong("wfcurtaskid");
            // The audit message is wrapped as a locale string for the engine's transfer opinion.
            ILocaleString transferOpinion = new LocaleString(auditMessage);
            try {
                // Workflow-driven activities also have their workflow task handed to the new
                // handler; engine failures become code 4 KDExceptions.
                WorkflowServiceHelper.taskTransfer(wfTaskId, newHandlerId, transferOpinion,
                    Boolean.TRUE);
            } catch (Exception ex) {
                throw new KDException(ex, new ErrorCode("4", ResManager.loadKDString("中台调用工作流失败",
                    "ActivityInsServiceHelper_13", HRCS_BUSINESS, new Object[] {})));
            }
        }

        return result;
    }

    /**
     * 更新任务关联单据信息
     * 
     * @param taskId 活动任务id
     * @param bindBizBillId 新绑定的业务单据id
     * @param bindBizNum 新绑定的业务单据编号
     */
    public static void updateTaskBindBillInfo(Long taskId, Object bindBizBillId, String bindBizNum) {
        // Only non-empty Long or String ids are accepted; other types, such as Integer, raise a
        // business exception.
        if (ObjectUtils.isEmpty(bindBizBillId)
            || !(bindBizBillId instanceof Long || bindBizBillId instanceof String)) {
            throw new KDBizException(ActivityErrorCode.billCanNotBeNullOrThisTypeError());
        }

        // A missing instance is silently ignored.
        Optional.ofNullable(getActivityInsById("", taskId)).ifPresent(taskInfo -> {
            // The id is stored as a string, so Long and String inputs compare alike in later
            // queries on bindbizbillid.
            taskInfo.set("bindbizbillid",
                String.valueOf(bindBizBillId));
            taskInfo.set("bindbiznum", bindBizNum);
            // Writes straight through SaveServiceHelper.update, with no save operation, handling
            // record or node log.
            SaveServiceHelper.update(new DynamicObject[] {taskInfo});
        });
    }

    /**
     * 根据绑定的业务单据id查询活动方案
     * 
     * @param bindBizBillId 绑定的业务单据id
     * @return 活动方案
     */
    public static DynamicObject getActivitySchemeByBindBizBillId(Object bindBizBillId) {
        // Same type rule as updateTaskBindBillInfo: only non-empty Long or String ids.
        if (ObjectUtils.isEmpty(bindBizBillId)
            || !(bindBizBillId instanceof Long || bindBizBillId instanceof String)) {
            throw new KDBizException(ActivityErrorCode.billCanNotBeNullOrThisTypeError());
        }

        HRBaseServiceHelper serviceHelper =
            new HRBaseServiceHelper(ENTITYNAME_INS);
        // Returns one instance bound to the bill, with only its actscheme field loaded.
        return serviceHelper.queryOne("actscheme", new QFilter[] {
            new QFilter("bindbizbillid", "=",
                String.valueOf(bindBizBillId))});
    }

    /**
     * 根据业务数据主键获取业务实体标识
     * 
     * @param entityId 业务数据主键
     * @return 业务实体标识
     */
    public static String getBizKey(Object entityId) {
        // Looks up bos_entityobject by primary key and returns its id as a string, or null when no
        // row is found.
        return (String)Optional
            .ofNullable(new HRBaseServiceHelper("bos_entityobject").queryOne("id", entityId))
            .map(it -> it.getString("id")).orElse(null);
    }

    /**
     * 根据业务单据主键和活动类型获取最新的活动任务
     * 
     * @param bizBillId 核心人力云业务单据主键
     * @param activityId 活动类型ID
     * @return 活动任务
     */
    public static DynamicObject getLatestActivityTask(Object bizBillId, Long activityId) {
        // Only non-empty Long or String bill ids are accepted.
        if (ObjectUtils.isEmpty(bizBillId)
            || !(bizBillId instanceof Long || bizBillId instanceof String)) {
            throw new KDBizException(ActivityErrorCode.billCanNotBeNullOrThisTypeError());
        }

        // Business bill ids are stored as strings, so Long inputs are converted before filtering.
        QFilter billFilter =
            new QFilter("bizbillid", "=",
                String.valueOf(bizBillId));
        QFilter actFilter = new QFilter("activity.id", "=",
            activityId);
        QFilter[] filters = new QFilter[] {billFilter, actFilter};
        // Ordering by createtime descending with a limit of 1 returns only the newest instance; of
        // two matching instances, the later-created one wins.
        DynamicObjectCollection dyColl = QueryServiceHelper.query(
            ENTITYNAME_INS, PROPERTIES_INS, filters,
            "createtime desc", 1);
        // An empty result gives null rather than an empty object.
        return dyColl.size() > 0 ? dyColl.get(0) : null;
    }

    /**
     * 根据自定义过滤条件获取活动任务集合
     * 
     * @param selectProperties 查询字段
     * @param filters 查询条件集
     * @return 活动任务集合
     */
    public static DynamicObjectCollection getActivityTasks(String selectProperties,
        QFilter filters) {
        // Runs the caller's filter as is, with only the selector fallback applied.
        HRBaseServiceHelper hrBaseServiceHelper =
            new HRBaseServiceHelper(ENTITYNAME_INS);
        String selector = getSelector(selectProperties);
        DynamicObject[] dyArr = hrBaseServiceHelper.query(selector, new QFilter[] {filters});
        // The array from the query is copied into a new collection for callers that expect one.
        return arrToColl(dyArr);
    }

    /**
     * 根据用户和核心人力云业务单据ID获取活动信息
     * 
     * @param selectProperties 查询字段
     * @param bizKey 业务单据标识 [可空]
     * @param userId 用户id
     * @param isQueryAll 是否查询所有，true:查询所有，false：仅查询处理中的
     * @return 活动任务集合
     */
    public static DynamicObjectCollection getActivityTasks(String selectProperties, String bizKey,
        Long userId, boolean isQueryAll) {
        // A null or 0 user falls back to the request's current user.
        if (userId == null || userId == 0L) {
            // 查询当前用户
            userId = RequestContext.get().getCurrUserId();
        }
        // The in operator on handlers.fbasedataid matches instances whose handler rows include
        // this user.
        QFilter filter = new QFilter(
            "handlers.fbasedataid",
            "in", userId);
        // The business key filter is added only when a key is given.
        if (StringUtils.isNotEmpty(bizKey)) {
            filter.and(new QFilter("bizkey", "=", bizKey));
        }
        // Without isQueryAll, only status 20 instances are returned.
        if (!isQueryAll) {
            filter.and(new QFilter("taskstatus", "=", "20"));
        }

        QFilter[] filters = new QFilter[] {filter};
        String selector = getSelector(selectProperties);
        DynamicObject[] dyArr = new HRBaseServiceHelper(ENTITYNAME_INS)
            .query(selector, filters);
        return arrToColl(dyArr);
    }

    /**
     * 根据用户和核心人力云业务单据ID获取活动信息
     * 
     * @param selectProperties 查询字段
     * @param bizKey 业务单据标识
     * @param bindBizKey 业务绑定单据标识
     * @param userId 用户
     * @param isQueryAll 是否查询所有，true:查询所有,false：仅查询处理中的
     * @return 活动任务集合
     */
    public static DynamicObjectCollection getActivityTasks(String selectProperties,
        String bizKey, String bindBizKey, Long userId, boolean isQueryAll) {
        // A null or 0 user falls back to the request's current user.
        if (userId == null || userId == 0L) {
            // 查询当前用户
            userId = RequestContext.get().getCurrUserId();
        }
        QFilter filter = new QFilter(
            "handlers.fbasedataid",
            "in", userId);
        if (StringUtils.isNotEmpty(bizKey)) {
            filter.and(new QFilter("bizkey", "=", bizKey));
        }
        // Same as the bizKey overload, with an extra optional bindbizkey filter; each key is
        // applied only when non-empty.
        if (StringUtils.isNotEmpty(bindBizKey)) {
            filter.and(new QFilter("bindbizkey", "=",
                bindBizKey));
        }

        HRBaseServiceHelper hrBaseServiceHelper =
            new HRBaseServiceHelper(ENTITYNAME_INS);
        // Without isQueryAll, only status 20 instances are returned.
        if (!isQueryAll) {
            filter.and(new QFilter("taskstatus", "=", "20"));
        }

        QFilter[] filters = new QFilter[] {filter};
        String selector = getSelector(selectProperties);

        DynamicObject[] dyArr = hrBaseServiceHelper.query(selector, filters);
        return arrToColl(dyArr);
    }

    /**
     * 根据用户id获取活动信息
     * 
     * @param userId 用户id
     * @return 活动任务集合
     */
    public static DynamicObjectCollection getActivityTasksByUser(Long userId) {
        // A null or 0 user falls back to the request's current user.
        if (userId == null || userId == 0L) {
            // 查询当前用户
            userId = RequestContext.get().getCurrUserId();
        }
        // 处理人过滤条件
        QFilter billFilter = new QFilter(
            "handlers.fbasedataid",
            "in", userId);

        QFilter[] filters = new QFilter[] {billFilter};
        HRBaseServiceHelper hrBaseServiceHelper =
            new HRBaseServiceHelper(ENTITYNAME_INS);
        // Always uses the default field list and no status filter, so instances in every status
        // are included.
        DynamicObject[] dyArr =
            hrBaseServiceHelper.query(PROPERTIES_INS, filters);
        return arrToColl(dyArr);
    }

    /**
     * Copies every element of the array into a new collection in the same order.
     */
    private static DynamicObjectCollection arrToColl(DynamicObject[] dynArr) {
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        dyColl.addAll(Arrays.asList(dynArr));
        return dyColl;
    }

    /**
     * For example, null or "" gives the default field list, while "id,taskstatus" is used as
     * given.
     */
    private static String getSelector(String selectProperties) {
        String selector = PROPERTIES_INS;
        if (StringUtils.isNotEmpty(selectProperties)) {
            selector = selectProperties;
        }
        return selector;
    }

    /**
     * 查询工作流驱动类型，确定活动驱动方式
     * 
     * @param activitySchemeId 活动方案id
     * @param activityId 活动类型id
     * @return Integer 活动创建启动方式参数
     */
    public static Integer getFlowParam(Long activitySchemeId, Long activityId) {
        // Reads the task configuration for the scheme and activity pair.
        DynamicObject taskConfigInfo = ActivitySchemeServiceHelper
            .getTaskConfigByIdAndActivityId(activitySchemeId, activityId);
        // Null when no task configuration exists. The action methods compare this value with
        // FLOW_BY_HANDLE and FLOW_BY_ACTIVATE to choose their branch.
        return (Integer)Optional.ofNullable(taskConfigInfo).map(it -> (it.getInt("flowparam")))
            .orElse(null);
    }

    /**
     * 查询工作流驱动类型，确定活动驱动方式
     *
     * @param actInsId 活动实例id
     * @return Integer 活动创建启动方式参数，null 为活动实例不存在
     */
    public static Integer getFlowParam(Long actInsId) {
        // Loads the instance with the default fields to reach its scheme and activity ids.
        DynamicObject insInfo = getActivityInsById("", actInsId);
        // A missing instance gives null; otherwise the scheme and activity overload decides.
        return (Integer) Optional.ofNullable(insInfo).map(it -> {
            Long activitySchemeId = it.getLong("actscheme.id");
            Long activityId = it.getLong("activity.id");

            return getFlowParam(activitySchemeId, activityId);
        }).orElse(null);
    }

    /**
     * 查询活动实例集合
     *
     * @param selectProperties 查询字段
     * @param bizBillId 活动实例所绑定的业务id
     * @return 活动实例DynamicObject[]
     */
    public static DynamicObject[] getActivityInsByBizId(String selectProperties, String bizBillId) {

        String selector = PROPERTIES_INS;
        if (HRStringUtils.isNotEmpty(selectProperties)) {
            selector = selectProperties;
        }

        HRBaseServiceHelper insHelper =
            new HRBaseServiceHelper(ENTITYNAME_INS);

        // Matches by bizbillid only, so every instance of the bill is returned whatever its
        // status.
        return insHelper.query(selector,
            new QFilter[] {new QFilter("bizbillid", "=",
                bizBillId)});
    }

    /**
     * 异常修复
     *
     * @param result 修复信息
     * @param  exceptionId id
     */
    public static void updateExceptionStatus(String result, Long exceptionId){
        // Works on the activity exception entity rather than on instances.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_activityexception");
        // Loads only the fields that are rewritten, by primary key.
        DynamicObject dynamicObject = helper.queryOne("id,result,modifytime,modifier",new QFilter[]{new QFilter("id","=",exceptionId)});
        dynamicObject.set("result",result);
        dynamicObject.set("modifytime",new Date());
        dynamicObject.set("modifier",RequestContext.get().getCurrUserId());
        // Writes the row back with the given result text, the current time and the current user as
        // modifier.
        helper.updateOne(dynamicObject);
    }

    /**
     * 撤销
     *
     * @param bizBillId 活动实例所绑定的业务id
     * @param userId 用户id
     * @param auditMessage 审批意见
     * @param result 操作结果
     */
    public static OperationResult revocation(String bizBillId, Long userId, String auditMessage,OperationResult result) {
        //查询实例
        ArrayList<DynamicObject> runningActInsByBillid = getRunningActInsByBillid(bizBillId);
        // If the bill has no running instance there is nothing to revoke, and the caller's result
        // is returned unchanged.
        if (CollectionUtils.isEmpty(runningActInsByBillid)){
            return result;
        }
        // Running instances are sorted by createtime descending, so the newest one drives the
        // checks, the node log and, in the workflow-driven case, the only status change.
        DynamicObject taskInsInfo = runningActInsByBillid.get(0);
        String preTaskstatus = taskInsInfo.getString("taskstatus");
        Long activityInsId = taskInsInfo.getLong("id");
        // taskInsInfo为空返回fail
        revocationBasicCheck(Boolean.FALSE, taskInsInfo, activityInsId, result);
        // Errors are added by revocationBasicCheck to the caller's own result, so any earlier
        // errors in it also stop the revocation here.
        if (result.getAllErrorInfo().size() > 0) {
            return result;
        }

        // 查询活动方案是由流程驱动还是激活驱动
        Integer flowParam = (Integer)getFlowParam(taskInsInfo.getLong("actscheme.id"),taskInsInfo.getLong("activity.id"));

        // 如果是由流程驱动，则执行原有逻辑
        if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam) == 0) {
            // 校验是否可以进行处理
            if (!ActivityCommonUtil.canConsentOrTerminateStatus(taskInsInfo)) {
                // The error is added without setting success false, matching revocationBasicCheck.
                result.addErrorInfo(new OperateErrorInfo(
                    ResManager.loadKDString("只有运行中的任务允许撤回", "ActivityInsServiceHelper_2",
                        HRCS_BUSINESS, new Object[] {}),
                    ErrorLevel.Error, activityInsId));
                return result;
            }
            // Status 70 is written to the newest running instance only.
            constructTaskInfo(taskInsInfo, "70");

            // Every instance of the same business bill, running or not, is flagged abandoned
            // before the save below.
            abandonActivityIns(taskInsInfo);

            // 构造处理记录
            DynamicObject recInfo =
                ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, "REVOCATION",
                    userId, auditMessage, null);

            // 执行操作
            try {
                // The newest instance and its REVOCATION record are saved together, replacing the
                // caller's result with the save result.
                result = OperationServiceHelper.executeOperate("save", ENTITYNAME_INS, new DynamicObject[] {taskInsInfo, recInfo}, OperateOption.create());
            } catch (Exception exception) {
                throw new KDException(exception, new ErrorCode("5",
                    ResManager.loadKDString("中台修改任务状态失败", "ActivityInsServiceHelper_14",
                        HRCS_BUSINESS, new Object[] {})));
            }

            // Logs the move to 70 with the REVOKE event. No workflow call follows in this branch.
            ActivityNodeLogServiceHelper.save(preTaskstatus, "70",
                WorkflowEventEnum.REVOKE.name(), userId, taskInsInfo.getLong("wfprocessinsid"),
                taskInsInfo.getString("wfnode"));

        }
        // 如果是由激活驱动，则只执行此方法本身
        else if (ActivityConstants.FLOW_BY_ACTIVATE.compareTo(flowParam) == 0) {

            // Activation-driven revocation marks every running instance 70, each saved with its
            // own REVOCATION record; the result holds the outcome of the last save.
            for (DynamicObject dynamicObject : runningActInsByBillid) {
                constructTaskInfo(dynamicObject, "70");
                // 构造处理记录
                DynamicObject recInfo = ActivityRecConstructHelper
                    .genRecInfoWithOutHandlers(dynamicObject.getLong("id"), "REVOCATION", userId, auditMessage, null);
                // 执行操作
                try {
                    result = OperationServiceHelper.executeOperate("save", ENTITYNAME_INS, new DynamicObject[] {dynamicObject, recInfo}, OperateOption.create());
                } catch (Exception exception) {
                    throw new KDException(exception, new ErrorCode("5",
                        ResManager.loadKDString("中台修改任务状态失败", "ActivityInsServiceHelper_14",
                            HRCS_BUSINESS, new Object[] {})));
                }
            }
            try {
                // The abandon flag is set after all the saves here, the reverse of the order in
                // the workflow-driven branch; its failures become code 5 KDExceptions.
                abandonActivityIns(taskInsInfo);
            }catch (Exception exception){
                throw new KDException(exception, new ErrorCode("5",
                    ResManager.loadKDString("中台修改任务状态失败", "ActivityInsServiceHelper_14",
                        HRCS_BUSINESS, new Object[] {})));
            }
            // Only one node log is written, using the newest instance's old status and workflow
            // ids.
            ActivityNodeLogServiceHelper.save(preTaskstatus, "70", WorkflowEventEnum.REVOKE.name(), userId,
                taskInsInfo.getLong("wfprocessinsid"), taskInsInfo.getString("wfnode"));
        } else {
            throw new KDBizException(ActivityErrorCode.analyzeSchemeFlowParamError(flowParam));
        }

        return result;
    }

    /**
     * Marks all instances of the given instance's business bill as abandoned by setting isabandon
     * to "1".
     */
    private static void abandonActivityIns(DynamicObject taskInsInfo) {
        HRBaseServiceHelper insHelper =
            new HRBaseServiceHelper(ENTITYNAME_INS);

        // Matches by bizbillid only, so status is loaded but not used as a filter.
        DynamicObject[] query = insHelper.query("taskstatus,isabandon", new QFilter[] {new QFilter("bizbillid", "=", taskInsInfo.getString("bizbillid"))});
        for (DynamicObject dynamicObject : query) {
            dynamicObject.set("isabandon","1");
        }
        // One batch update writes the flag for all matched rows.
        insHelper.update(query);
    }

    /**
     * 根据单据ID 查询单据正在运行中的活动实例
     *
     * @param  bizbillid 单据ID
     */
    public static ArrayList<DynamicObject> getRunningActInsByBillid(String bizbillid){
        HRBaseServiceHelper insHelper =
            new HRBaseServiceHelper(ENTITYNAME_INS);
        ArrayList<DynamicObject> actList = Lists.newArrayListWithCapacity(16);
        // Loads every instance of the bill, newest first, with the fields revocation needs.
        DynamicObject[] query = insHelper.query("actscheme,activity,handlers,taskstatus,handletime,bizbillid,isabandon,wfprocessinsid,wfnode",new QFilter[]{new QFilter("bizbillid","=",bizbillid)},"createtime desc");
        for (DynamicObject dynamicObject : query) {
            // Running means status 20 or 10. Filtering happens in memory, so the descending
            // createtime order is kept in the returned list.
            if ("20".equals(dynamicObject.getString("taskstatus")) || "10".equals(dynamicObject.getString("taskstatus"))) {
                actList.add(dynamicObject);
            }
        }
        return actList;
    }


    /**
     * 驳回到指定节点的实现，根据任务状态及流程参数驱动情况进行逻辑拆分
     * 1. 如果是由流程驱动，则验证是否为正在运行的任务，是则进行驱动实现节点任务驳回
     * 2. 由激活状态驱动，则只执行当前任务的驳回。
     *
     * @param activityInsId 活动实例id
     * @param userId 用户id
     * @param auditMessage 审批意见
     * @param nodeId 节点id
     * @param rejectBackToNode 是否驳回到指定节点
     *
     * @return OperationResult 操作结果
     */
    public static OperationResult rejectToNode(Long activityInsId, Long userId, String auditMessage, String nodeId, boolean rejectBackToNode) {
        // Same checks, status 30 update, record, save and node log as reject. Only the workflow
        // call differs: it passes nodeId as the target node.
        DynamicObject taskInsInfo =
            getActivityInsById("actscheme,activity,handlers,taskstatus,handletime,wfprocessinsid,wfnode", activityInsId);

        // TRUE requires the current user to be one of the handlers before anything else happens.
        OperationResult result = basicCheck(Boolean.TRUE, taskInsInfo, activityInsId);
        if (result.getAllErrorInfo().size() > 0) {
            return result;
        }

        String preTaskstatus = taskInsInfo.getString("taskstatus");

        // 查询活动方案是由流程驱动还是激活驱动
        Integer flowParam = (Integer) getFlowParam(taskInsInfo.getLong("actscheme.id"),
            taskInsInfo.getLong("activity.id"));

        // 如果是由流程驱动，则执行原有逻辑
        if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam) == 0) {
            // 校验是否可以进行处理
            if (!ActivityCommonUtil.canRejectStatus(taskInsInfo)) {
                // Workflow-driven instances need a status accepted by canRejectStatus; otherwise
                // one error is returned and nothing is saved.
                result.addErrorInfo(new OperateErrorInfo(
                    ResManager.loadKDString("只有运行中的任务允许驳回", "ActivityInsServiceHelper_1",
                        HRCS_BUSINESS, new Object[] {}),
                    ErrorLevel.Error, activityInsId));
                result.setSuccess(false);
                return result;
            }

            constructTaskInfo(taskInsInfo, "30");

            // 构造处理记录
            DynamicObject recInfo =
                ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, "REJECT",
                    userId, auditMessage, null);

            // 执行操作
            try {
                result = OperationServiceHelper.executeOperate(
                    "save", ENTITYNAME_INS,
                    new DynamicObject[] {taskInsInfo, recInfo}, OperateOption.create());
            } catch (Exception exception) {
                throw new KDException(exception, new ErrorCode("5",
                    ResManager.loadKDString("中台修改任务状态失败", "ActivityInsServiceHelper_14",
                        HRCS_BUSINESS, new Object[] {})));
            }

            // The node-targeted workflow rejection runs after this log, so an engine failure
            // surfaces after the save and the log.
            ActivityNodeLogServiceHelper.save(preTaskstatus, "30", WorkflowEventEnum.REJECT.name(),
                userId, taskInsInfo.getLong("wfprocessinsid"), taskInsInfo.getString("wfnode"));

            // 流程机执行流程任务
            rejectWorkFlowToNodeTask(activityInsId, userId, auditMessage,rejectBackToNode,nodeId);

        }
        // 如果是由激活驱动，则只执行此方法本身
        else if (ActivityConstants.FLOW_BY_ACTIVATE.compareTo(flowParam) == 0) {

            // Activation-driven path: no status rule and no workflow call, and nodeId is not used.
            constructTaskInfo(taskInsInfo, "30");

            // 构造处理记录
            DynamicObject recInfo =
                ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, "REJECT",
                    userId, auditMessage, null);

            // 执行操作
            try {
                result = OperationServiceHelper.executeOperate(
                    "save", ENTITYNAME_INS,
                    new DynamicObject[] {taskInsInfo, recInfo}, OperateOption.create());
            } catch (Exception exception) {
                throw new KDException(exception, new ErrorCode("5",
                    ResManager.loadKDString("中台修改任务状态失败", "ActivityInsServiceHelper_14",
                        HRCS_BUSINESS, new Object[] {})));
            }
            ActivityNodeLogServiceHelper.save(preTaskstatus, "30", WorkflowEventEnum.REJECT.name(),
                userId, taskInsInfo.getLong("wfprocessinsid"), taskInsInfo.getString("wfnode"));
        } else {
            // Unknown flow parameter values stop the rejection with a business exception.
            throw new KDBizException(ActivityErrorCode.analyzeSchemeFlowParamError(flowParam));
        }

        return result;
    }

}
