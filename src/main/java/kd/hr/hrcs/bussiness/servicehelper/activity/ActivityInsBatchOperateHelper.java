/*
 * Runs batch actions on activity instances (consent, reject, terminate, assign and transfer) and
 * returns one OperationResult that merges the save outcome with per-instance errors. Each public
 * method loads the instances and checks each one. It collects every changed instance together with
 * a new record object in one list, plus node logs where the method builds them, while failing ids
 * become OperateErrorInfo entries through getErrorInfo. The list is written by a single save
 * operation. Only after that save, and only for instances whose flow parameter is FLOW_BY_HANDLE,
 * the matching workflow task is driven: consent, reject, terminate, participant update or
 * transfer. The workflow calls depend on the save coming first, since they run only over the ids
 * the save reports as successful.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.ActivityCommonUtil;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.ActivityRecConstructHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.WorkflowEventEnum;
import kd.hr.hrcs.common.constants.activity.ActivityConstants;

/**
 * @Description: 活动实例业务辅助类
 */
public class ActivityInsBatchOperateHelper {
    private final static Log LOGGER = LogFactory.getLog(ActivityInsBatchOperateHelper.class);

    /**
     * Entity of the assign and transfer records built in batchAssignTask and batchTransferTask.
     */
    private static final String ENTITYNAME_REC = "hrcs_actassignrec";
    private final static String ENTITYNAME_INS = "hrcs_activityins";
    /**
     * Resource project passed to every ResManager.loadKDString call here, so each message key is
     * resolved within it.
     */
    private static final String HRCS_BUSINESS = "hrmp-hrcs-business";

    /**
     * 批量同意任务
     *
     * @param taskIdList  任务id
     * @param userId      操作用户
     * @param auditMessage 审批意见
     * @return 任务执行结果
     */
    public static OperationResult batchConsentTask(List<Long> taskIdList, Long userId, String auditMessage) {
        // Consent accepts two status codes and moves the task to the same code under either flow
        // parameter; the checkHandler TRUE passed here is replaced, for each instance, by the
        // scheme's own setting inside doThing4Task.
        String failTipStr = ResManager.loadKDString("只有运行中的任务允许处理", "ActivityInsBatchOperateHelper_7", HRCS_BUSINESS, new Object[0]);
        return doThing4Task("CONSENT", taskIdList, userId, new String[]{"20", "10"}, "40", "40",
                failTipStr, auditMessage, Boolean.TRUE, WorkflowEventEnum.CONSENT);
    }

    /**
     * 批量驳回工作流任务
     *
     * @param taskIdList  任务id
     * @param userId      操作用户
     * @param auditMessage 审批意见
     * @return 任务执行结果
     */
    public static OperationResult batchRejectTask(List<Long> taskIdList, Long userId, String auditMessage) {
        String failTipStr =  ResManager.loadKDString("只有运行中的任务允许驳回","ActivityInsBatchOperateHelper_6",HRCS_BUSINESS, new Object[0]);
        // Reject accepts only a single status code, so an instance that consent or terminate would
        // take can fail here with the tip message.
        return doThing4Task("REJECT", taskIdList, userId, new String[]{"20"}, "30", "30",
                failTipStr, auditMessage, Boolean.TRUE, WorkflowEventEnum.REJECT);
    }

    /**
     * 批量终止
     *
     * @param taskIdList   任务id
     * @param userId       操作用户
     * @param auditMessage  审批意见
     * @return 任务执行结果
     */
    public static OperationResult batchTerminateTask(List<Long> taskIdList, Long userId, String auditMessage) {
        String failTipStr =  ResManager.loadKDString("只有运行中的任务允许终止","ActivityInsBatchOperateHelper_5",HRCS_BUSINESS, new Object[0]);
        // Terminate passes checkHandler FALSE, so basicCheck skips the current-handler check for
        // every instance that reaches it.
        return doThing4Task("TERMINATE", taskIdList, userId, new String[]{"20", "10"}, "50", "50",
                failTipStr, auditMessage, Boolean.FALSE, WorkflowEventEnum.TERMINATE);
    }

    /**
     * 批量处理任务
     *
     * @param opStr               操作标识
     * @param taskIdList           任务id
     * @param userId               操作用户
     * @param checkStatusStr       检查状态，判断任务实例是否可进行下一步操作
     * @param statusWithFlowByHandle 流转参数为处理流转时，下一步任务状态
     * @param statusFlowByAct       流转参数为活动流转时，下一步任务状态
     * @param tipStr               状态不一致时的提示文案
     * @param auditMessage          审批意见
     * @param checkHandler          校验处理人
     * @return 任务执行结果
     */
    private static OperationResult doThing4Task(String opStr, List<Long> taskIdList, Long userId,
                                                String[] checkStatusStr, String statusWithFlowByHandle, String statusFlowByAct,
                                                String tipStr, String auditMessage, boolean checkHandler, WorkflowEventEnum workflowEventEnum) {
        // Each id is handled independently: a failing check adds an error and continues, so one
        // bad id never stops the batch; all three callers pass the same status code for both
        // target-status parameters.
        LOGGER.info("Got params with opStr:[{}], taskIdList:[{}].", opStr, taskIdList);
        OperationResult result = new OperationResult();
        List<OperateErrorInfo> errorInfoList = new ArrayList<>(taskIdList.size());
        List<DynamicObject> actAndRecInfoList = new ArrayList<>(taskIdList.size());
        //历史记录
        List<DynamicObject> nodeLogs = Lists.newArrayListWithCapacity(16);
        // Only FLOW_BY_HANDLE instances are put in this map, so only they get a workflow call
        // after the save; FLOW_BY_ACTIVATE instances are saved without one.
        Map<Long, DynamicObject> toDoWorkFlowInsMap = new HashMap<>(taskIdList.size());
        for (Long activityInsId : taskIdList) {
            //校验基础信息
            long start = System.currentTimeMillis();
            // Fields read later: actscheme and activity for the flow parameter, handlers,
            // taskstatus and handletime for the update, bizbillid and bindbizbillid for error
            // details, and wfprocessinsid and wfnode for the node log.
            String openSelectField = "actscheme,activity,handlers,taskstatus,handletime,bindbizbillid,bizbillid,wfprocessinsid,wfnode";
            DynamicObject taskInsInfo = ActivityInsServiceHelper.getActivityInsById(openSelectField, activityInsId);
            long end = System.currentTimeMillis();
            LOGGER.info("GetActivityInsById task coast: {}.", end - start);


            // This null check must come before the CONSENT branch, which dereferences taskInsInfo
            // to reach the scheme.
            if (!checkNull(errorInfoList, taskInsInfo, activityInsId)) {
                continue;
            }
            //同意场景根据方案配置决定是否校验处理人
            if (HRStringUtils.equals(opStr, "CONSENT") ) {
                DynamicObject activityScheme = taskInsInfo.getDynamicObject("actscheme");
                DynamicObject tempActivityScheme = ActivitySchemeServiceHelper.getByNumberAndVersionAndActivityId("actschemeentry.checkhandler", activityScheme.getString("number"), activityScheme.getString("version"), taskInsInfo.getLong("activity.id"));
                // Reads checkhandler from the first actinfo row of the first actschemeentry row of
                // the scheme matched by number, version and activity id; "1" turns the handler
                // check on and any other value turns it off, overriding the caller's flag.
                checkHandler = HRStringUtils.equals("1",((DynamicObject) ((DynamicObject) tempActivityScheme.getDynamicObjectCollection("actschemeentry").get(0)).getDynamicObjectCollection("actinfo").get(0)).getString("checkhandler"));
            }
            if (!basicCheck(checkHandler, errorInfoList, taskInsInfo, activityInsId)) {
                continue;
            }

            //根据参数判断任务单据操作后提交方式
            Long schemeId = taskInsInfo.getLong("actscheme.id");
            Long activityId = taskInsInfo.getLong("activity.id");
            start = System.currentTimeMillis();
            // The flow parameter picks the branch below: FLOW_BY_HANDLE checks the status and
            // later drives the workflow task, FLOW_BY_ACTIVATE only updates the instance, and any
            // other value is reported as a parse error that shows the value.
            Integer flowParam = ActivityInsServiceHelper.getFlowParam(schemeId, activityId);
            end = System.currentTimeMillis();
            LOGGER.info("GetFlowParam task coast: {}.", end - start);

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activitynodelog");

            if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam) == 0) {
                boolean statusCheckFlagSuccess = false;
                // Compares the raw taskstatus with String.equals; e.g. for reject, which passes
                // {"20"}, a status of "10" matches nothing, so tipStr is added as the error and
                // the id is skipped.
                for (String checkStatus : checkStatusStr) {
                    if (checkStatus.equals(taskInsInfo.get("taskstatus"))) {
                        statusCheckFlagSuccess = true;
                        break;
                    }
                }
                if (!statusCheckFlagSuccess) {
                    errorInfoList.add(getErrorInfo(tipStr, taskInsInfo, activityInsId));
                    continue;
                }
                // The node log is built before constructTaskInfo changes taskstatus and handlers,
                // so it receives the instance as loaded; a null userId falls back to the request's
                // current user.
                ActivityNodeLogServiceHelper.constructNodeLog(nodeLogs, serviceHelper, taskInsInfo, statusWithFlowByHandle, workflowEventEnum, userId == null ? RequestContext.get().getCurrUserId() : userId, taskInsInfo.getLong("wfprocessinsid"), taskInsInfo.getString("wfnode"));
                //使用当前操作人作为处理人
                constructTaskInfo(taskInsInfo, statusWithFlowByHandle);
                toDoWorkFlowInsMap.put(activityInsId, taskInsInfo);
                // The record gets convertStatus(opStr), which for every caller here is opStr
                // itself, and the raw userId, which unlike in the node log may be null.
                DynamicObject recInfo = ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, convertStatus(opStr), userId, auditMessage, null);
                // Instance and record are appended as a pair so both go into the single save
                // below.
                actAndRecInfoList.add(taskInsInfo);
                actAndRecInfoList.add(recInfo);
            } else if (ActivityConstants.FLOW_BY_ACTIVATE.compareTo(flowParam) == 0) {
                // This branch has no status check: any instance that passed basicCheck is moved to
                // statusFlowByAct.
                ActivityNodeLogServiceHelper.constructNodeLog(nodeLogs, serviceHelper, taskInsInfo, statusFlowByAct, workflowEventEnum, userId == null ? RequestContext.get().getCurrUserId() : userId, taskInsInfo.getLong("wfprocessinsid"), taskInsInfo.getString("wfnode"));
                constructTaskInfo(taskInsInfo, statusFlowByAct);
                DynamicObject recInfo = ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, convertStatus(opStr), userId, auditMessage, null);
                actAndRecInfoList.add(taskInsInfo);
                actAndRecInfoList.add(recInfo);
            } else {
                errorInfoList.add(getErrorInfo(String.format(ResManager.loadKDString("流程流转参数解析错误，无法处理任务 ，流转参数：%s ", "ActivityErrorCode_1", HRCS_BUSINESS, new Object[0]), flowParam), taskInsInfo, activityInsId));
            }

        }

        // When every id failed, nothing is saved and no workflow call is made; the result then
        // carries only the collected errors.
        if (actAndRecInfoList.size() > 0) {
            long start = System.currentTimeMillis();
            try {
                // Instances and records share one save on the instance entity; an exception here
                // aborts the whole batch as a KDException before node logs are saved or workflow
                // tasks touched.
                result = OperationServiceHelper.executeOperate("save", ENTITYNAME_INS, actAndRecInfoList.toArray(new DynamicObject[0]), OperateOption.create());
            } catch (Exception exception) {
                throw new KDException(exception, new ErrorCode("5", ResManager.loadKDString("中台修改任务状态失败", "ActivityInsServiceHelper_14", HRCS_BUSINESS, new Object[0])));
            }
            // Node logs are saved only after the main save returns, whether or not every object in
            // it succeeded.
            ActivityNodeLogServiceHelper.batchSave(nodeLogs.toArray(new DynamicObject[0]));
            long end = System.currentTimeMillis();
            LOGGER.info("SaveActivityIns task coast: {}.", end - start);

            //处理流程实例
            for (Object successId : result.getSuccessPkIds()) {
                Long successInsID = (Long) successId;
                // Success ids absent from the map, which holds only FLOW_BY_HANDLE instances, are
                // skipped.
                DynamicObject dyn = toDoWorkFlowInsMap.get(successId);
                if (dyn == null) {
                    continue;
                }

                start = System.currentTimeMillis();
                // The flow parameter is read again here instead of reused, so it is the value at
                // this point, after the save.
                Integer flowParam = ActivityInsServiceHelper.getFlowParam(dyn.getLong("actscheme.id"), dyn.getLong("activity.id"));
                end = System.currentTimeMillis();
                LOGGER.info("GetFlowParam2 task coast: {}.", end - start);
                // opStr selects the workflow action; exceptions from these calls are not caught
                // here, so a workflow failure propagates after the save call has returned.
                if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam) == 0) {
                    if ("TERMINATE".equals(opStr)) {
                        start = System.currentTimeMillis();
                        ActivityInsServiceHelper.terminateWorkFlowTask(successInsID, userId, auditMessage);
                        end = System.currentTimeMillis();
                        LOGGER.info("TerminateWorkFlowTask task coast: {}.", end - start);
                    } else if ("REJECT".equals(opStr)) {
                        ActivityInsServiceHelper.rejectWorkFlowTask(successInsID, userId, auditMessage, false);
                    } else if ("CONSENT".equals(opStr)) {
                        ActivityInsServiceHelper.consentWorkFlowTask(successInsID, userId, auditMessage);
                    }
                }
            }
        }
        // Check errors are appended to whatever result the save produced, so the returned result
        // holds both the save outcome and the per-id failures.
        for (OperateErrorInfo rs : errorInfoList) {
            result.addErrorInfo(rs);
        }
        return result;
    }

    /**
     * Returns opStr unchanged when it is non-empty; a null or empty value becomes "ASSIGN".
     */
    private static String convertStatus(String opStr) {
        if (StringUtils.isNotEmpty(opStr)) {
            return opStr;
        }
        //默认分配
        return "ASSIGN";
    }

    /**
     * 任务实例基础校验
     *
     * @param checkHandler  校验处理人
     * @param errorInfoList  错误信息
     * @param taskInsInfo    任务实例信息
     * @param activityInsId 任务实例id
     * @return boolean逻辑
     */
    private static boolean basicCheck(boolean checkHandler, List<OperateErrorInfo> errorInfoList, DynamicObject taskInsInfo, Long activityInsId) {
        // The null check runs first so validateCanHandleByCurUser never receives a null instance;
        // the handler check runs only when checkHandler is true.
        if (!checkNull(errorInfoList, taskInsInfo, activityInsId)) {
            return false;
        }

        if (checkHandler) {
            if (!ActivityInsServiceHelper.validateCanHandleByCurUser(taskInsInfo)) {
                errorInfoList.add(getErrorInfo(ResManager.loadKDString("非当前活动处理人不允许进行此项操作", "ActivityInsBatchOperateHelper_2", HRCS_BUSINESS, new Object[0]), taskInsInfo, activityInsId));
                return false;
            }
        }
        return true;
    }

    /**
     * 实例不存在校验
     *
     * @param errorInfoList  错误列表
     * @param taskInsInfo    任务实例
     * @param activityInsId  活动实例id
     * @return boolean逻辑
     */
    private static boolean checkNull(List<OperateErrorInfo> errorInfoList, DynamicObject taskInsInfo, Long activityInsId) {
        // A missing instance is reported with null instance info, so getErrorInfo fills empty bill
        // ids and uses the raw id as the error's pk.
        if (taskInsInfo == null) {
            errorInfoList.add(getErrorInfo(ResManager.loadKDString("活动实例不存在", "ActivityInsBatchOperateHelper_1", HRCS_BUSINESS, new Object[0]), null, activityInsId));
            return false;
        }
        return true;
    }

    /**
     * 设置当前登录人为处理人
     *
     * @param handlerColl 处理人
     */
    private static void constructHandler(DynamicObjectCollection handlerColl) {
        // Replaces the whole handler collection with a single entry for the request's current
        // user, not any userId passed to the batch methods.
        DynamicObjectType dynamicObjectType = handlerColl == null ? new DynamicObjectType("handlers") : handlerColl.getDynamicObjectType();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
        Objects.requireNonNull(handlerColl).clear();
        DynamicObject mulBasedataDy = new DynamicObject(dynamicObjectType);
        // Each entry is a multi-basedata row whose fbasedataid holds a new bos_user object
        // carrying only the id.
        DynamicObject handlerUsers = hrBaseServiceHelper.generateEmptyDynamicObject("bos_user");
        handlerUsers.set("id", RequestContext.get().getCurrUserId());
        mulBasedataDy.set("fbasedataid", handlerUsers);
        handlerColl.add(mulBasedataDy);
    }

    /**
     * 设置任务实例基础信息
     *
     * @param taskInsInfo 任务实例信息
     * @param taskStatus  任务状态
     */
    private static void constructTaskInfo(DynamicObject taskInsInfo, String taskStatus) {
        // Sets the target status and the handle time from TimeServiceHelper.now(), then makes the
        // current request user the only handler.
        taskInsInfo.set("taskstatus", taskStatus);
        taskInsInfo.set("handletime", TimeServiceHelper.now());
        DynamicObjectCollection handlerColl = taskInsInfo.getDynamicObjectCollection("handlers");
        constructHandler(handlerColl);
    }

    /**
     * 批量进行活动分配
     *
     * @param taskIdList     任务id
     * @param destHandlerIdList 处理人
     * @return 分配结果
     */
    public static OperationResult batchAssignTask(List<Long> taskIdList, List<Long> destHandlerIdList, String auditMessage) {

        // Checks each id in turn for existence, a non-empty handler list and
        // canAssignOrTransferStatus; the first failing check adds its error and skips the id.
        OperationResult result = new OperationResult();

        List<OperateErrorInfo> errorInfoList = new ArrayList<>(taskIdList.size());
        List<DynamicObject> actAndRecInfoList = new ArrayList<>(taskIdList.size());

        Map<Long, DynamicObject> toDoWorkFlowInsMap = new HashMap<>(taskIdList.size());
        List<DynamicObject> nodeLogs = Lists.newArrayListWithCapacity(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activitynodelog");

        for (Long activityInsId : taskIdList) {
            DynamicObject actInsInfo = ActivityInsServiceHelper.getActivityInsById("", activityInsId);
            if (actInsInfo == null) {
                errorInfoList.add(getErrorInfo(ResManager.loadKDString("活动实例不存在", "ActivityInsServiceHelper_2", HRCS_BUSINESS, new Object[0]), null, activityInsId));
                continue;
            } else if (destHandlerIdList == null || destHandlerIdList.size() == 0) {
                errorInfoList.add(getErrorInfo(ResManager.loadKDString("待分配的处理人不能为空", "ActivityInsServiceHelper_3", HRCS_BUSINESS, new Object[0]), actInsInfo, activityInsId));
                continue;
            } else if (!ActivityCommonUtil.canAssignOrTransferStatus(actInsInfo)) {
                errorInfoList.add(getErrorInfo(ResManager.loadKDString("非待处理或进行中的活动不允许进行分配操作", "ActivityInsServiceHelper_1", HRCS_BUSINESS, new Object[0]), actInsInfo, activityInsId));
                continue;
            }

            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
            DynamicObjectCollection dyColl = actInsInfo.getDynamicObjectCollection("handlers");
            // Existing handlers are cleared and replaced by one entry per id in destHandlerIdList,
            // in list order; repeated ids in the list are kept as repeated entries.
            dyColl.clear();
            for (Long handlerId : destHandlerIdList) {
                DynamicObject mulBasedataDy = new DynamicObject(dyColl.getDynamicObjectType());
                DynamicObject handlerUsers = hrBaseServiceHelper.generateEmptyDynamicObject("bos_user");
                handlerUsers.set("id", handlerId);
                mulBasedataDy.set("fbasedataid", handlerUsers);
                dyColl.add(mulBasedataDy);
            }
            // A node log is built only when the status changes to "20", so assigning an instance
            // already at that status logs nothing.
            if (!"20".equals(actInsInfo.getString("taskstatus"))) {
                ActivityNodeLogServiceHelper.constructNodeLog(nodeLogs, serviceHelper, actInsInfo, "20", WorkflowEventEnum.ASSIGN, RequestContext.get().getCurrUserId(), actInsInfo.getLong("wfprocessinsid"), actInsInfo.getString("wfnode"));
            }
            actInsInfo.set("taskstatus", "20");
            // Unlike the transfer record, this record gets no mulhandler rows; its creator and
            // time come from the request user and TimeServiceHelper.now().
            DynamicObject assignRec = BusinessDataServiceHelper.newDynamicObject(ENTITYNAME_REC);
            assignRec.set("assigntype", "ASSIGN");
            assignRec.set("creator", RequestContext.get().getCurrUserId());
            assignRec.set("createtime", TimeServiceHelper.now());
            assignRec.set("activityins", activityInsId);
            assignRec.set("auditmessage", auditMessage);

            actAndRecInfoList.add(actInsInfo);
            actAndRecInfoList.add(assignRec);

            // Every accepted instance goes in the map whatever its flow parameter; the flow
            // parameter is checked only after the save.
            toDoWorkFlowInsMap.put(activityInsId, actInsInfo);
        }

        if (actAndRecInfoList.size() > 0) {
            // Exceptions from this save are not wrapped as in doThing4Task; they propagate
            // straight from this call.
            result = OperationServiceHelper.executeOperate("save", ENTITYNAME_INS, actAndRecInfoList.toArray(new DynamicObject[0]), OperateOption.create());
        }
        // Runs whether or not anything was saved, so an empty array is passed when every id
        // failed.
        ActivityNodeLogServiceHelper.batchSave(nodeLogs.toArray(new DynamicObject[0]));
        for (Object successId : result.getSuccessPkIds()) {
            Long sId = (Long) successId;
            DynamicObject sDyn = toDoWorkFlowInsMap.get(sId);
            if (sDyn == null) {
                continue;
            }
            Integer flowParam = ActivityInsServiceHelper.getFlowParam(sDyn.getLong("actscheme.id"), sDyn.getLong("activity.id"));
            if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam) == 0) {
                // A zero wfcurtaskid skips the workflow update; otherwise the workflow task's
                // participants are set to the whole destHandlerIdList.
                long wfTaskId = sDyn.getLong("wfcurtaskid");
                if (wfTaskId != 0) {
                    try {
                        LOGGER.info("Batch assign task [{}] with handlers [{}].", wfTaskId, destHandlerIdList);
                        WorkflowServiceHelper.updateTaskInfoAndParticipant(WorkflowServiceHelper.findTaskById(wfTaskId), destHandlerIdList);
                    } catch (KDException ex) {
                        // 中台实例状态已更新，记录错误信息，不抛出异常
                        LOGGER.error(ex.getMessage(), ex);
                        errorInfoList.add(getErrorInfo(ex.getMessage(), sDyn, sId));
                    }
                }
            }
        }
        for (OperateErrorInfo error : errorInfoList) {
            result.addErrorInfo(error);
        }
        return result;
    }

    /**
     * 错误信息封装
     *
     * @param errorCode     错误码（国际化）
     * @param actInsInfo    活动实例信息
     * @param actInsId     活动实例id
     * @return 错误信息实例
     */
    private static OperateErrorInfo getErrorInfo(String errorCode, DynamicObject actInsInfo, Long actInsId) {
        // The first argument is message text, not a code: callers pass loaded resource strings or
        // exception messages. With instance info, the pk comes from the instance and its bill ids
        // are copied into the custom info; without it, both bill ids are empty strings and
        // actInsId is the pk, e.g. a missing id 5 gives {bizbillid: "", bindbizbillid: "", id:
        // "5"}.
        LOGGER.info("ActivityInsBatchOperateHelper : errorCode {} ,actInsId is {}" , errorCode, actInsId);
        OperateErrorInfo opErrorInfo;
        Map<String, String> cusMap = new HashMap<>();
        if (actInsInfo != null) {
            cusMap.put("bizbillid", actInsInfo.getString("bizbillid"));
            cusMap.put("bindbizbillid", actInsInfo.getString("bindbizbillid"));
            cusMap.put("id", String.valueOf(actInsId));
            opErrorInfo = new OperateErrorInfo(errorCode, ErrorLevel.Error, actInsInfo.getPkValue());
        } else {
            cusMap.put("bizbillid", "");
            cusMap.put("bindbizbillid", "");
            cusMap.put("id", String.valueOf(actInsId));
            opErrorInfo = new OperateErrorInfo(errorCode, ErrorLevel.Error, actInsId);
        }
        opErrorInfo.setErrorCustInfos(cusMap);
        return opErrorInfo;
    }

    /**
     * 批量进行活动转交
     *
     * @param taskIdList     任务id
     * @param destHandlerId 处理人
     * @return 转交结果
     */
    public static OperationResult batchTransferTask(List<Long> taskIdList, Long destHandlerId, String auditMessage) {
        LOGGER.info("Batch transfer task.");
        OperationResult result = new OperationResult();
        // Every handler comparison below uses this id, so a transfer needs the current request
        // user to be one of the instance's handlers.
        Long curUserId = RequestContext.get().getCurrUserId();

        List<OperateErrorInfo> errorInfoList = new ArrayList<>(taskIdList.size());
        List<DynamicObject> actAndRecInfoList = new ArrayList<>(taskIdList.size());


        Map<Long, DynamicObject> toDoWorkFlowInsMap = new HashMap<>(taskIdList.size());
        // Loads all instances in one call over the distinct ids; if two returned objects share an
        // id the first is kept, and ids with no object are reported as missing in the loop.
        Map<Long, DynamicObject> actInsInfoMap = Arrays.stream(ActivityInsServiceHelper.getActivityInsByIds("", new HashSet<>(taskIdList))).collect(Collectors.toMap(it -> it.getLong("id"), it -> it, (oldValue, newValue) -> oldValue));
        for (Long activityInsId : taskIdList) {
            DynamicObject actInsInfo = actInsInfoMap.get(activityInsId);
            if (actInsInfo == null) {
                errorInfoList.add(getErrorInfo(ResManager.loadKDString("活动实例不存在", "ActivityInsBatchOperateHelper_1", HRCS_BUSINESS, new Object[0]), null, activityInsId));
                continue;
            } else if (!ActivityCommonUtil.canAssignOrTransferStatus(actInsInfo)) {
                errorInfoList.add(getErrorInfo(ResManager.loadKDString("非待处理或进行中的活动不允许进行转交", "ActivityInsBatchOperateHelper_3", HRCS_BUSINESS, new Object[0]), actInsInfo, activityInsId));
                continue;
            }

            DynamicObjectCollection handlerColl = actInsInfo.getDynamicObjectCollection("handlers");

            boolean isCurrentHandler = false;
            boolean isDupHandler = false;
            Set<Long> oriHandlerIds = new HashSet<>(handlerColl.size());
            DynamicObject transRecInfo = null;
            // Walks every handler row without stopping early, so a repeated or matching id
            // anywhere in the list is still found.
            for (int idx = 0; idx < handlerColl.size(); idx++) {
                DynamicObject temp = ((DynamicObject) handlerColl.get(idx));
                if (temp.get("fbasedataid") != null && ((DynamicObject) temp.get("fbasedataid")).getPkValue() != null) {
                    Long oriHandlerId = (Long) ((DynamicObject) temp.get("fbasedataid")).getPkValue();
                    // isDupHandler is set when an id repeats in the list or equals destHandlerId;
                    // e.g. handlers [current user, B] with destination B is rejected, while
                    // destination C replaces the current user's row with C.
                    if (oriHandlerIds.contains(oriHandlerId)) {
                        isDupHandler = true;
                    }

                    if (oriHandlerId.compareTo(destHandlerId) == 0) {
                        isDupHandler = true;
                    }
                    oriHandlerIds.add(oriHandlerId);

                    // The current user's row gets destHandlerId written into fbasedataid, and a
                    // TRANSFER record naming destHandlerId in mulhandler is built; if the user
                    // appears twice, the later record replaces the earlier one.
                    if (oriHandlerId.compareTo(curUserId) == 0) {
                        isCurrentHandler = true;
                        temp.set("fbasedataid", destHandlerId);
                        handlerColl.set(idx, temp);
                        //记录
                        transRecInfo = BusinessDataServiceHelper.newDynamicObject(ENTITYNAME_REC);
                        transRecInfo.set("assigntype", "TRANSFER");
                        transRecInfo.set("creator", curUserId);
                        transRecInfo.set("createtime", TimeServiceHelper.now());
                        transRecInfo.set("activityins", activityInsId);
                        transRecInfo.set("auditmessage", auditMessage);
                        DynamicObjectCollection curHandlerColl = transRecInfo.getDynamicObjectCollection("mulhandler");
                        DynamicObjectType curDyType = curHandlerColl.getDynamicObjectType();
                        DynamicObject curMulBasedataDy = new DynamicObject(curDyType);
                        curMulBasedataDy.set("fbasedataid", destHandlerId);
                        curHandlerColl.add(curMulBasedataDy);
                    }
                } else {
                    errorInfoList.add(getErrorInfo(ResManager.loadKDString("活动处理人不存在", "ActivityInsBatchOperateHelper_9", HRCS_BUSINESS, new Object[0]), actInsInfo, activityInsId));
                }

            }

            // The handler check comes before the duplicate check, so an instance failing both
            // reports only the first error.
            if (!isCurrentHandler) {
                errorInfoList.add(getErrorInfo(ResManager.loadKDString("非当前活动处理人不允许进行转交", "ActivityInsBatchOperateHelper_4", HRCS_BUSINESS, new Object[0]), actInsInfo, activityInsId));
                continue;
            } else if (isDupHandler) {
                errorInfoList.add(getErrorInfo(ResManager.loadKDString("该人员已为当前任务的处理人，不可以转交给此人", "ActivityInsBatchOperateHelper_8", HRCS_BUSINESS, new Object[0]), actInsInfo, activityInsId));
                continue;
            }

            // transRecInfo is non-null here because isCurrentHandler is only ever set in the same
            // step that builds it.
            actAndRecInfoList.add(actInsInfo);
            actAndRecInfoList.add(transRecInfo);
            toDoWorkFlowInsMap.put(activityInsId, actInsInfo);
        }


        LOGGER.info("Begin batch save instance.");
        if (actAndRecInfoList.size() > 0) {
            result = OperationServiceHelper.executeOperate("save", ENTITYNAME_INS, actAndRecInfoList.toArray(new DynamicObject[0]), OperateOption.create());
        }
        LOGGER.info("End batch save instance.");
        LOGGER.info("Got result: {}.", result);
        for (Object successId : result.getSuccessPkIds()) {
            Long sId = (Long) successId;
            DynamicObject sDyn = toDoWorkFlowInsMap.get(sId);
            if (sDyn == null) {
                continue;
            }
            // Only FLOW_BY_HANDLE instances get a workflow transfer; any other flow parameter
            // leaves the change in the instance data alone.
            Integer flowParam = ActivityInsServiceHelper.getFlowParam(sDyn.getLong("actscheme.id"), sDyn.getLong("activity.id"));
            if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam) == 0) {
                Long wfTaskId = sDyn.getLong("wfcurtaskid");
                ILocaleString transferOpinion = new LocaleString(auditMessage);
                try {
                    // participantIds is read only for the log line; the transfer itself uses
                    // wfTaskId, destHandlerId and auditMessage wrapped as a LocaleString opinion.
                    List<Long> participantIds = TaskUtils.getParticipantIdsByTaskId(wfTaskId);
                    LOGGER.info("Batch transfer task [{}], participantIds: [{}], handlers [{}].",
                            wfTaskId, participantIds, destHandlerId);
                    WorkflowServiceHelper.taskTransfer(wfTaskId, destHandlerId, transferOpinion, Boolean.TRUE);
                } catch (KDException ex) {
                    // 中台实例状态已更新，记录错误信息，不抛出异常
                    LOGGER.error(ex.getMessage(), ex);
                    errorInfoList.add(getErrorInfo(ex.getMessage(), sDyn, sId));
                }
            }
        }
        LOGGER.info("End batch transfer workflow.");
        // Workflow failures caught above join the check errors here, so a returned error may
        // belong to an instance the save reported as successful.
        for (OperateErrorInfo error : errorInfoList) {
            result.addErrorInfo(error);
        }
        return result;
    }


}
