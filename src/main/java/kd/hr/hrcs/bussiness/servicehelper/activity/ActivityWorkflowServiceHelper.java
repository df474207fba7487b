/*
 * Links business-activity instances to the workflow engine. notify passes a workflow node's
 * context to ActivityInsServiceHelper to create an activity task. The reject, consent and
 * terminate methods all go through completeWorkFlowTask, which finds the engine task stored on an
 * activity instance and completes it with a fixed decision number. The scheme-driven methods read
 * an activity scheme by number and version: invokePlugin runs one activity's configured plugins
 * through DispatchServiceHelper, and generateMappingDynaminObject fills a target object with
 * fields copied from the header bill or from bills bound to other activity instances of the same
 * bill.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 流程引擎调用
 */
public class ActivityWorkflowServiceHelper {

    private static final Log log = LogFactory.getLog(ActivityWorkflowServiceHelper.class);

    /**
     * 流程触发流程任务
     *
     * @param nodeId 流程节点ID
     * @param bizBillId  单据ID
     * @param bizEntityNumber  业务实体标识
     * @param bizBillNumber  单据编号
     * @param creatorId  创建人
     * @param activityId  活动ID
     * @param schemeVer  场景版本
     * @param schemeNum  场景标识
     */
    public static OperationResult notify(String nodeId, String bizBillId, String bizEntityNumber,
                                             String bizBillNumber, Long creatorId, Long activityId,
                                             String schemeVer, String schemeNum, String bindBizKey,
                                             String bindLayoutId, List<Long> approverList,Long wfProDefId,Long wfCurTaskId,Long wfProInsId) {
        log.info("ActivityWorkflowServiceHelper : generateActivityTask begin");
        // approverList is turned into an array, so it must not be null. The two empty strings fill
        // positional parameters between bizEntityNumber and bindBizKey. The workflow IDs go in the
        // order definition, instance, current task, which is not this method's own parameter
        // order.
        OperationResult operationResult =ActivityInsServiceHelper.generateActivityTask(nodeId,creatorId,bizBillId,
                bizBillNumber,bizEntityNumber,"","",bindBizKey,bindLayoutId,wfProDefId,wfProInsId,
                wfCurTaskId,schemeNum,schemeVer,activityId,approverList.toArray(new Long[approverList.size()]));
        log.info("ActivityWorkflowServiceHelper : generateActivityTask end");
        return  operationResult;
    }

    /**
     * 驳回工作流任务
     * @param actInsId  活动实例
     * @param userId 用户
     * @param auditMessage 审批意见
     */
    public static void rejectWorkFlowTask(Long actInsId, Long userId, String auditMessage) {
        String decOptionNumber = "reject";
        completeWorkFlowTask(actInsId, userId,decOptionNumber,auditMessage);
    }

    /**
     * 同意工作流任务
     * @param actInsId  活动实例
     * @param userId  用户
     * @param auditMessage  审批意见
     */
    public static void consentWorkFlowTask(Long actInsId, Long userId, String auditMessage) {
        String decOptionNumber = "consent";
        completeWorkFlowTask(actInsId, userId, decOptionNumber, auditMessage);
    }

    /**
     * 终止工作流任务
     * @param actInsId 活动实例ID
     * @param userId  用户
     * @param auditMessage 审批意见
     */
    public static void terminateWorkFlowTask(Long actInsId, Long userId, String auditMessage) {
        String decOptionNumber = "terminal";
        completeWorkFlowTask(actInsId, userId,decOptionNumber,auditMessage);
    }

    /**
     * 流程任务审批
     * @param actInsId  活动实例Id
     * @param userId  用户
     * @param decOptionNumber 审批结果
     * @param auditMessage   审批意见
     */
    private static void completeWorkFlowTask(Long actInsId, Long userId, String decOptionNumber, String auditMessage){
        // A null or zero user falls back to the user of the current request, so callers can pass 0
        // to act as the logged-in user.
        if (userId==null || userId.compareTo(new Long(0))==0){
            userId = RequestContext.get().getCurrUserId();
        }
        // Only the wfcurtaskid column is loaded; if no activity instance is found the call does
        // nothing.
        DynamicObject actInsInfo = ActivityInsServiceHelper.getActivityInsById("wfcurtaskid",
                actInsId);
        if (null!=actInsInfo) {
            Long taskId = actInsInfo.getLong("wfcurtaskid");
            try{
                // The task is looked up first, so a task the engine no longer knows is skipped
                // instead of completed. Engine errors from the lookup or the completion are logged
                // with both IDs and then rethrown.
                TaskInfo taskInfo = WorkflowServiceHelper.findTaskById(taskId);
                log.info("ActivityWorkflowServiceHelper : find taskInfo ? {} ,actInsId is {},taskId is {}",taskInfo,actInsId,taskId);
                if (taskInfo!=null){
                    WorkflowServiceHelper.completeTask(taskId, userId, decOptionNumber, auditMessage);
                }
            }catch (KDException ex){
                log.info(String.format("ActivityWorkflowServiceHelper : taskId : %d actInsId: %d",taskId,actInsId),ex);
                throw ex;
            }

        }

    }

    /**
     * 1 插件类型与pluginTime都为0时，以空的业务对象调用插件
     * 2 插件类型与pluginTime都为1时，以afterSetValue调用插件
     * @param bizBillId
     * @param activityId
     * @param schemeVer
     * @param schemeNum
     * @param pluginTime
     * @param afterSetValue
     * @return
     */
    public static DynamicObject invokePlugin(String bizBillId, Long activityId, String schemeVer, String schemeNum, String pluginTime,DynamicObject afterSetValue) {
        // The scheme must exist, since actScheme is used without a null check.
        DynamicObject actScheme =ActivitySchemeServiceHelper.getByNumberAndVersion("bizobj,"+"actschemeentry.tasktheme,actschemeentry.activity,actschemeentry.actbizobj,actschemeentry.plugintype,actschemeentry.bizapp,actschemeentry.service,actschemeentry.method",schemeNum,schemeVer);
        DynamicObjectCollection dynamicObjectCollection = actScheme.getDynamicObjectCollection("actschemeentry");
        DynamicObject actBizObjDy = null;
        for (DynamicObject dynamicObject:dynamicObjectCollection) {
            DynamicObject activity = dynamicObject.getDynamicObject("activity");
            // Only scheme rows for the requested activity are processed; if none matches,
            // afterSetValue is returned unchanged. activityId is unboxed here, so it must not be
            // null.
            if (activity.getLong("id")==activityId){
                DynamicObjectCollection actinfoColl = dynamicObject.getDynamicObjectCollection("actinfo");
                String actBizObjNum = "";
                // Each actinfo row builds a new empty object for its business-object number, so
                // with several rows the last one becomes the input for type-0 plugins.
                for (DynamicObject actinfo:actinfoColl) {
                    actBizObjNum =actinfo.getDynamicObject("actbizobj").getString("number");
                    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(actBizObjNum);
                    //empty dynamic object
                    actBizObjDy = hrBaseServiceHelper.generateEmptyDynamicObject();
                }
                DynamicObjectCollection pluginColl = dynamicObject.getDynamicObjectCollection("pluginentry");
                for(DynamicObject plugin:pluginColl){
                    String pluginType = plugin.getString("plugintype");
                    String bizApp = plugin.getDynamicObject("bizapp").getString("number");
                    String bizCloud = plugin.getDynamicObject("bizapp").getString("bizcloud.number");
                    String service = plugin.getString("service");
                    String method = plugin.getString("method");
                    // pluginTime selects a phase. With 0, only type-0 plugins run, each on the
                    // same empty object, so with two type-0 plugins the second one's result is
                    // returned. With 1, only type-1 plugins run, in a chain where each gets the
                    // previous result. Every other combination is skipped.
                    if ("0".equals(pluginType) && "0".equals(pluginTime)){
                         // The cloud number is lowercased with the root locale before dispatch.
                         DynamicObject resultDynamicObject = invokePlugin(bizCloud.toLowerCase(Locale.ROOT), bizApp, service, method, actBizObjDy);
                         afterSetValue =resultDynamicObject;

                    }
                    else if("1".equals(pluginType) && "1".equals(pluginTime)) {
                        DynamicObject resultDynamicObject = invokePlugin(bizCloud.toLowerCase(Locale.ROOT), bizApp, service, method, afterSetValue);
                        // A failed plugin returns null, and that null is what the next type-1
                        // plugin receives.
                        afterSetValue = resultDynamicObject;
                    }

                }
            }
        }
        return afterSetValue;
    }

    /**
     * 调用业务活动插件服务，失败时返回null
     * @param bizCloud
     * @param bizApp
     * @param service
     * @param method
     * @param actBizObjDy
     * @return
     */
    public static DynamicObject invokePlugin(String bizCloud, String bizApp, String service, String method, DynamicObject actBizObjDy) {
        //业务活动插件
        try {
            // The object goes into a map under businessObject, which is passed as the service's
            // only argument; the reply is cast to DynamicObject.
            HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
            paramMap.put("businessObject", actBizObjDy);
            DynamicObject resultDynamicObject = (DynamicObject)DispatchServiceHelper.invokeBizService(bizCloud, bizApp, service, method, new Object[] {paramMap});
            log.info("invokePlugin operationResult:{}", resultDynamicObject);
            return resultDynamicObject;
        } catch (Exception exception) {
          // Any exception, including a failed cast, is logged and becomes a null return, so
          // callers must handle null.
          log.error(exception);
            return null;
        }
    }

    /**
     * 1 获取目标实体DynamicObject
     * 2 获取场景配置
     * 3 获取活动实例
     * 4 取值并赋值
     * @param activityId
     * @param schemeVer
     * @param schemeNum
     * @param bizBillId
     * @param afterDy
     * @return
     */
    public static DynamicObject generateMappingDynaminObject(Long activityId, String schemeVer, String schemeNum, String bizBillId, DynamicObject afterDy) {
        // Starts from the caller's object; when afterDy is null, an empty object of the activity's
        // business object replaces it below.
        DynamicObject result = afterDy;
        String actBizObjNum = "";
        String targetFieldNum = "";
        DynamicObject actScheme =ActivitySchemeServiceHelper.getByNumberAndVersion("bizobj,"+
                "actschemeentry.tasktheme,actschemeentry.activity,actschemeentry.subentryentity,"+
                "actschemeentry.actbizobj,actschemeentry.plugin,actschemeentry.plugintype," +
                "actschemeentry.sourcefield,actschemeentry.targetfieldnumber,actschemeentry.fieldactivityid",schemeNum,schemeVer);
        DynamicObject mainBizObj = actScheme.getDynamicObject("bizobj");
        DynamicObjectCollection dynamicObjectCollection = actScheme.getDynamicObjectCollection("actschemeentry");
        DynamicObjectCollection fieldMappingEntry = new DynamicObjectCollection();
        // Maps each activity ID to a business-object number, later used to load the bill bound to
        // an activity instance.
        HashMap<Long, String> actBizObjMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject:dynamicObjectCollection) {
            DynamicObject activity = dynamicObject.getDynamicObject("activity");
            // A scheme row without an activity ends the method at once, before any field mapping,
            // and returns result as it stands.
            if (activity==null) { return result;}
            DynamicObjectCollection actinfoColl = dynamicObject.getDynamicObjectCollection("actinfo");
            for (DynamicObject actinfo:actinfoColl) {
                actBizObjNum =actinfo.getDynamicObject("actbizobj").getString("number");
                // For the requested activity, the mapping rows come from subentryentity; if
                // several actinfo rows create empty objects, the last one is kept.
                if (activity.getLong("id")==activityId){
                    targetFieldNum=actBizObjNum;//目标字段这里不一定是单据头关联的字段
                    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(targetFieldNum);
                    if (afterDy==null){
                        result = hrBaseServiceHelper.generateEmptyDynamicObject();
                    }
                    fieldMappingEntry = dynamicObject.getDynamicObjectCollection("subentryentity");

                }
            }
            actBizObjMap.put(activity.getLong("id"), actBizObjNum);
        }
        DynamicObject[] activityInsByBizId = ActivityInsServiceHelper.getActivityInsByBizId("", bizBillId);
        // Holds loaded source bills for this call, under the key mainEntity for the header bill
        // and otherwise under the field's activity ID, so several fields mapped from one source
        // share one load.
        HashMap<String, DynamicObject> cachedEntityMap = Maps.newHashMapWithExpectedSize(16);
        for(DynamicObject fieldDy:fieldMappingEntry){
            String sourceField = fieldDy.getString("sourcefield");
            String targetField = fieldDy.getString("targetfieldnumber");
            String fieldActivityId = fieldDy.getString("fieldactivityid");

            //字段活动id为空，取单据头实体的字段
            if (HRStringUtils.isEmpty(fieldActivityId) && mainBizObj!=null) {
                String mainNumber = mainBizObj.getString("number");
                HRBaseServiceHelper mainServiceHelp = new HRBaseServiceHelper(mainNumber);
                DynamicObject cachEntityObject = cachedEntityMap.get("mainEntity");
                if (cachEntityObject==null){
                    cachEntityObject=mainServiceHelp.loadSingle(bizBillId);
                    cachedEntityMap.put("mainEntity",cachEntityObject);
                }
                setFieldValue(targetField, result, sourceField, cachEntityObject);
                continue;
            }
            // A mapping row with an activity ID looks for instances of that activity; if none
            // exists, the target field keeps its current value.
            for(DynamicObject activityIns:activityInsByBizId){
                Long insActivityId = activityIns.getDynamicObject("activity").getLong("id");
                if (Long.valueOf(fieldActivityId).equals(insActivityId)){
                    Long bindbizbillid = activityIns.getLong("bindbizbillid");
                    // An instance with no bound bill clears this target field and moves on to
                    // the next mapping.
                    if (bindbizbillid==0) {
                        //找不到业务单据，取空值
                        setFieldValue(targetField, result, sourceField, null);
                        break;
                    }
                    DynamicObject cachEntityObject = cachedEntityMap.get(fieldActivityId);
                    if (cachEntityObject==null){
                        // The source bill is loaded with the business-object number recorded for
                        // that activity in actBizObjMap.
                        String sourceBizObjNum = actBizObjMap.get(insActivityId);
                        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(sourceBizObjNum);
                        cachEntityObject=hrBaseServiceHelper.loadSingle(bindbizbillid);
                        cachedEntityMap.put(fieldActivityId,cachEntityObject);
                    }
                    setFieldValue(targetField, result, sourceField, cachEntityObject);
                }

            }
        }
        return result;
    }


    /**
     * Writes one mapped value into result. A plain target such as name gets
     * cachEntityObject.get(sourceField). A two-part target such as dept.number writes the whole
     * source value to dept, the part before the dot. Targets with three or more parts are not
     * written, and a null source writes null.
     */
    private static void setFieldValue(String targetField, DynamicObject result, String sourceField, DynamicObject cachEntityObject) {
        //设置目标字段值
        String[] split = targetField.split("\\.");
        if (split.length==1){
            if (cachEntityObject==null){
                result.set(targetField,null);
            }else {
                result.set(targetField,cachEntityObject.get(sourceField));
            }

        }else if (split.length==2){
            String fieldName = targetField.substring(0, targetField.indexOf("."));
            if (cachEntityObject==null){
                result.set(fieldName,null);
            }else {
                result.set(fieldName,cachEntityObject.get(sourceField));
            }
        }
    }
}
