/*
 * Runs one label policy task from start to finish. The constructor deletes search indexes left by
 * older tasks of the policy. execute() then checks that the task is still in status "0", takes a
 * per-policy distributed lock, copies the business object IDs into an ID index split into 2 to 20
 * groups, and processes each group on a shared thread pool. When every group returns, finish()
 * runs and a finish message is published. An exception marks the task failed and drops the result
 * index. Whenever the lock was taken, the ID index is deleted and the lock released at the end.
 */
package kd.hr.hrcs.bussiness.service.label;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.util.TraceIdUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.ruleengine.PolicyResult;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelPolicyServiceHelper;
import kd.hr.hrcs.bussiness.util.LruPolicyCacheMap;

public class LabelTaskService implements ILabelTaskService{
    private static final Log logger = LogFactory.getLog(LabelTaskService.class);

    /**
     * Page size for copying IDs from the query service into the ID index in execute().
     */
    private static final int PAGESIZE_ID = 200000;

    public static final String TASK_STATUS_INIT = "0";
    public static final String TASK_STATUS_DOING = "1";
    public static final String TASK_STATUS_SUCCESS = "2";
    public static final String TASK_STATUS_FAIL = "3";
    public static final String TASK_STATUS_CANCEL = "4";

    private static final int SPLIT_MIN_COUNT = 2;
    private static final int SPLIT_MAX_COUNT = 20;
    /**
     * IDs per group used to derive the split count; the result is clamped to the two bounds above.
     */
    private static final int THREAD_PROCESS_COUNT = 10000;

    private static final String POLICY_TASK_ENTRY = "hrcs_labelpolicytask";
    private static final HRBaseServiceHelper policyTaskServiceHelper = new HRBaseServiceHelper(POLICY_TASK_ENTRY);

    private Long policyId;
    private String taskNumber;
    private ILabelTaskQueryService taskQueryService;
    private ILabelTaskStorageService taskStorageService;
    private ILabelTaskProcessService taskProcessService;
    /**
     * Distributed lock keyed by "lbl_" plus the policy ID, shared by every task of the same
     * policy; it is only taken with tryLock, so a competing call gives up instead of waiting.
     */
    private DLock lock;

    //线程池，用于执行标签计算任务
    private static final ExecutorService executorServiceCustom = ThreadPools.newCachedExecutorService("hrcs-label-Thread", 20, 50);

    public LabelTaskService(Long policyId,String taskNumber){
        this.policyId = policyId;
        this.taskNumber = taskNumber;
        this.init();
    }

    private void init(){
        this.lock = DLock.create("lbl_" + policyId,"label process lock");
        this.taskQueryService = new LabelTaskQueryService(policyId,taskNumber);
        this.taskStorageService = new LabelTaskStorageService(policyId,taskNumber);
        this.taskProcessService = new LabelTaskProcessService(policyId,taskNumber);
        // clearHisEs uses taskStorageService, so this call must stay after the service assignments
        // above.
        this.clearHisEs();
    }

    private void clearHisEs() {
        // Selects earlier tasks of this policy whose esstatus is not 1. The current task and the
        // policy's lasttasknumber are excluded, so their indexes survive. Each selected task has
        // both its indexes deleted and is then passed to updateEsStatusPolicyTask.
        DynamicObject labelPolicy = LabelPolicyServiceHelper.getPolicyDy(this.policyId);

        QFilter[] filters = new QFilter[3];
        List<String> taskNumbers = new ArrayList<>();
        taskNumbers.add(this.taskNumber);
        taskNumbers.add(labelPolicy.getString("lasttasknumber"));
        filters[0] = new QFilter("labelpolicy.id", "=", this.policyId);
        filters[1] = new QFilter("esstatus", "!=", 1);
        filters[2] = new QFilter("number", "not in", taskNumbers);
        DynamicObject[] hisTasks = LabelPolicyServiceHelper.listNeedClearEsPolicyTask(filters);

        for (DynamicObject dynamicObject : hisTasks) {
            // Index names follow the same patterns as getLabelIndexName and getLabelIdIndexName,
            // built with the old task's number.
            taskStorageService.deleteIndex("hrcs_label_" + this.policyId + "_" + dynamicObject.getString("number"));
            taskStorageService.deleteIndex("hrcs_label_id_" + this.policyId + "_" + dynamicObject.getString("number"));
            LabelPolicyServiceHelper.updateEsStatusPolicyTask(dynamicObject);
        }
    }

    /**
     * 获取任务拆分数，根据需要执行的总任务数决定拆分数，每1w条数据一组，最少2组，最多20组
     */
    private int getTaskSplitCount(int totalCount){
        // Integer division, then clamping, e.g. 35,000 IDs give 3 groups, 5,000 give 0 and become
        // 2, and 250,000 give 25 and become 20.
        int tempCount = totalCount / THREAD_PROCESS_COUNT;
        if(tempCount > SPLIT_MAX_COUNT){
            return SPLIT_MAX_COUNT;
        }
        else if(tempCount < SPLIT_MIN_COUNT){
            return SPLIT_MIN_COUNT;
        }
        return tempCount;
    }

    private DynamicObject getLabelPolicyTask(){
        QFilter qFilter = new QFilter("labelpolicy","=",policyId);
        QFilter taskNumberFilter = new QFilter("number","=",taskNumber);
        // execute() reads only taskstatus from this row; a null result means no task with this
        // policy and number exists.
        return policyTaskServiceHelper.queryOne("labelpolicy,creator,createtime,modifier,modifytime,taskstatus,taskmessage", new QFilter[]{qFilter,taskNumberFilter});
    }

    @Override
    public void execute() {
        boolean exeFlag = false;
        try{
            DynamicObject labelPolicyTask = this.getLabelPolicyTask();
            // Only a task still in status "0" starts. A missing row or any other status returns
            // before the lock is tried, so a rerun of a started, finished, failed or cancelled
            // task does nothing.
            if(labelPolicyTask == null || !TASK_STATUS_INIT.equals(labelPolicyTask.get("taskstatus"))){
                logger.info("executeLabelPolicyTask taskstatus is not 0, task end. policyId:{},taskNumber:{}",policyId,taskNumber);
                return;
            }

            // If another task of the same policy holds the lock, this call only logs. Its status
            // stays "0", and because exeFlag stays false the finally block neither deletes the ID
            // index nor unlocks.
            if(this.getPolicyProcessFlag()){
                exeFlag = true;
            }
            else{
                logger.info("executeLabelPolicyTask tryLock fail.policyId:{},taskNumber:{}",policyId,taskNumber);
            }

            if(exeFlag){
                logger.info("executeLabelPolicyTask Begin,taskNumber:{}",taskNumber);
                // 更新任务状态为执行中
                LabelPolicyServiceHelper.updatePolicyTask(policyId,taskNumber,TASK_STATUS_DOING,null);
                // 获取需要执行的标签对象数量
                int idCount = taskQueryService.getBizIdCount();
                logger.info("executeLabelPolicyTask getIdcount ,idCount:{}",idCount);
                // idCount drives both the split count and the paging loop below.
                LabelPolicyServiceHelper.updatePolicyTaskTotalQuantity(policyId,taskNumber,idCount);

                // 计算任务拆分数，根据总的数据量每1w条数据一组，最少2组，最多20组
                int taskSplitCount = getTaskSplitCount(idCount);

                // 重建本次任务的ES索引
                taskStorageService.createLabelIndex(true);

                // 获取当前线程的环境，任务中需要使用
                RequestContext requestContext = RequestContext.get();

                // 将本次需要执行的主对象ID列表存入ES中，可以避免主对象变更造成的数据一致性问题
                for(int start = 0;start < idCount;start += PAGESIZE_ID){
                    // IDs are read in pages of 200,000 at offsets 0, 200000, and so on, below
                    // idCount. Each page is stored with isprocess "0" and a splitno from 0 to
                    // taskSplitCount-1, e.g. 450,000 IDs take three pages.
                    List<Map<String,Object>> idList = taskQueryService.getBizIds(start,PAGESIZE_ID);
                    // 根据总数据量计算需要拆分的数量
                    taskStorageService.saveIdList(idList,"0",taskSplitCount);
                    LabelPolicyServiceHelper.addPolicyTaskQuantity(policyId,taskNumber,0,0);
                }

                logger.info("executeLabelPolicyTask saveId2ES ");
                List<CompletableFuture<Long>> futureList = new ArrayList<>(taskSplitCount);
                for(int splitNo = 0;splitNo < taskSplitCount;splitNo++){
                    // One future per split on the shared pool. Each carries the RequestContext
                    // captured above, since pool threads run outside the calling thread.
                    futureList.add(intSplitTask(splitNo,requestContext));
                }

                logger.info("executeLabelPolicyTask task trigger ,splitCount:{}",taskSplitCount);

                // 等待全部任务执行完成
                boolean succussFlag = true;
                long resultCount = 0;
                for(int splitNo = 0;splitNo < taskSplitCount;splitNo++){
                    // get() blocks until that split ends. A split that throws surfaces here as an
                    // exception and lands in the catch below, which marks the task failed.
                    long curResultCount = futureList.get(splitNo).get();
                    // 结果为负数表示该分组执行出现异常
                    if(curResultCount <= -1){
                        // On a negative count the loop stops without waiting for later splits.
                        // finish() and the publish below are then skipped, and the task status is
                        // not changed here.
                        succussFlag = false;
                        break;
                    }
                    else{
                        // The sum counts label result entries produced, not IDs processed.
                        resultCount += curResultCount;
                    }
                }

                logger.info("executeLabelPolicyTask splitTask finished! ");

                if(succussFlag){
                    // 执行标签处理过程中的最终结果处理方法
                    taskProcessService.finish();

                    LabelPublishService.publishPolicyFinishMsg(policyId,taskNumber,resultCount);
                }
            }
        }
        catch(Exception exp){
            logger.error(exp);
            logger.error("executeLabelPolicyTask error ,{}",exp.getMessage());
            // The stored message is a traceId prefix plus the exception message, cut to its first
            // 1500 characters before being saved with status "3".
            String errorMsg = "traceId:" + TraceIdUtil.getCurrentTraceIdString() + ";";
            if(exp != null){
                errorMsg += exp.getMessage();
                if(errorMsg.length() > 1500){
                    errorMsg = errorMsg.substring(0,1500);
                }
            }
            LabelPolicyServiceHelper.updatePolicyTask(policyId,taskNumber,TASK_STATUS_FAIL,errorMsg);
            // Only the result index is dropped here; the ID index is removed in the finally block.
            taskStorageService.deleteIndex(taskStorageService.getLabelIndexName());
        }
        finally{
            // Cleanup runs only when the lock was acquired. A call that lost tryLock therefore
            // never deletes the running task's ID index or releases its lock.
            if(exeFlag){
                // 清空ES中的临时id数据
                taskStorageService.deleteIndex(taskStorageService.getLabelIdIndexName());
                this.releasePolicyProcessFlag();
            }
        }
    }

    private CompletableFuture<Long> intSplitTask(int splitNo, RequestContext requestContext){
        int currentSplitNo = splitNo;
        // Each split gets its own query service instead of the shared field, so concurrent splits
        // do not use one instance.
        ILabelTaskQueryService curQuery = new LabelTaskQueryService(policyId,taskNumber);
        return CompletableFuture.supplyAsync(() -> executeSplitTask(currentSplitNo,curQuery,requestContext), executorServiceCustom);
    }

    /**
     * Groups parameter rows by their "id" value. Each ID keeps at most its first 500 rows and
     * later rows are dropped silently, e.g. 620 rows for one ID leave 500.
     */
    private Map<Long,List<Map<String,Object>>> getGroupMapById(List<Map<String,Object>> paramsList){
        // 按主对象ID分组，每个ID最多保留500条参数
        Map<Long,List<Map<String,Object>>> resultMap = new HashMap<>(16);
        for(Map<String,Object> params : paramsList){
            List<Map<String,Object>> curParams = resultMap.get(params.get("id"));
            if(curParams == null){
                curParams = new ArrayList<Map<String,Object>>();
                // The key is parsed from the value's string form, so Integer and Long ids both
                // become Long keys.
                resultMap.put(Long.parseLong(String.valueOf(params.get("id"))),curParams);
            }

            if(curParams.size() < 500){
                curParams.add(params);
            }
        }

        return resultMap;
    }

    private Long executeSplitTask(Integer splitNo, ILabelTaskQueryService taskQueryService,RequestContext requestContext){
        // Installs a copy of the caller's context on this pool thread before any service call is
        // made.
        RequestContext.copyAndSet(requestContext);
        long resultCount = 0;
        long exeCount = 0;
        // 每累计queryIdCnt条ID批量查询一次
        int queryIdCnt = 1000;
        int curCnt = 0;
        List<Long> pkIds = new ArrayList<>(10);
        // The cache is created per split, so its entries are reused across this split's pages but
        // are not shared with other splits.
        Map<String, List<PolicyResult>> lruCacheMap = new LruPolicyCacheMap(200);
        // Reads up to 2000 unprocessed IDs of this split; the loop ends when a read returns null
        // or an empty list.
        List<Map<String,Object>> idList = taskStorageService.getProcessDataList(splitNo,2000);
        while(idList != null && idList.size() > 0){
            logger.info("executeLabelPolicyTask splitTask loop begin,splitNo:{}",splitNo);
            // 本批次的标签结果
            List<LabelResultInfo> resultList = new ArrayList<>(idList.size());
            for(Map<String,Object> idMap : idList){
                curCnt ++;
                pkIds.add(Long.parseLong(String.valueOf(idMap.get("id"))));
                // Parameters are fetched every 1000 IDs and once more at the page's last ID. A
                // page of 2000 queries at 1000 and 2000; a page of 1500 queries at 1000 and 1500.
                // Resetting curCnt per page keeps this aligned.
                if(curCnt % queryIdCnt != 0 && curCnt != idList.size()){
                    continue;
                }

                // 查询本次需要处理的相关ID对应的标签对象参数值
                logger.info("executeLabelPolicyTask splitTask loop getLabelObjectFieldParams-begin,splitNo:{}",splitNo);
                List<Map<String,Object>> paramsList = taskQueryService.getLabelObjectFieldParams(pkIds);
                logger.info("executeLabelPolicyTask splitTask loop getLabelObjectFieldParams-end,splitNo:{}",splitNo);
                Map<Long,List<Map<String,Object>>> mapParams = getGroupMapById(paramsList);
                logger.info("executeLabelPolicyTask splitTask loop getRuleResultList-begin,splitNo:{}",splitNo);
                List<LabelResultInfo> labelResultInfoList = taskProcessService.getRuleResultList(mapParams,lruCacheMap);
                logger.info("executeLabelPolicyTask splitTask loop getRuleResultList-end,splitNo:{}",splitNo);
                resultList.addAll(labelResultInfoList);

                // Empties the ID batch so the next parameter query covers only new IDs.
                pkIds.clear();
            }
            // 处理结果入ES
            resultCount += resultList.size();
            // Rewrites this page's IDs with isprocess "1". getProcessDataList always reads from
            // offset 0 and filters on isprocess "0", so this step is what lets the next read
            // return the following IDs.
            taskStorageService.saveIdList(idList,"1");
            taskStorageService.batchSaveLabelResult(resultList);
            // Adds this page's processed ID count and result count to the task's progress
            // quantities.
            LabelPolicyServiceHelper.addPolicyTaskQuantity(policyId,taskNumber,idList.size(),resultList.size());
            exeCount += idList.size();
            logger.info("executeLabelPolicyTask splitTask loop continue,splitNo-exeCount:{}",splitNo + "-" + exeCount);
            // 获取下一批要处理的数据
            idList = taskStorageService.getProcessDataList(splitNo,2000);
            curCnt = 0;
        }

        logger.info("executeLabelPolicyTask splitTask finished,splitNo：{} ",splitNo);
        return resultCount;
    }

    private boolean getPolicyProcessFlag(){
        return lock.tryLock();
    }

    private void releasePolicyProcessFlag(){
        lock.unlock();
    }
}
