/*
 * Finds data subjects whose privacy retention period has expired for one privacy object role and
 * saves them as pending retained-due records. Execute checks the privacy switch parameter and
 * reads the role code from the schedule parameter dataRoleNumber. It loads the role and its
 * retention period settings, then passes both to getRetainedDuePoolData. That method queries
 * subjects per role sort with a start-date cutoff from getRoleSort2PoolDateMap. It pairs each
 * subject with every business scene of that role sort, drops pairs that already exist, and keeps
 * the shortest period per pair. formatData then turns the result into hrcs_retaineddueperson
 * objects for PrivacyServiceHelper.saveRetainedDuePerson.
 */
package kd.hr.hrcs.bussiness.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.common.enums.DataSubjectIdTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.service.PrivacyServiceHelper;
import kd.hr.hrcs.common.constants.PrivacyConstants;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;

/**
 * @Description 人员隐私信息留存期到期调度任务
 */
public class RetainedDuePersonTask extends AbstractTask implements PrivacyConstants {

    private static final Log LOGGER = LogFactory.getLog(RetainedDuePersonTask.class);
    /** 隐私对象实体字段：业务对象 */
    private static final String FIELD_BUSINESS_OBJECT = "businessobject";
    // 隐私对象实体字段：留存期起始时间
    private static final String FIELD_RETENTION_START_DATE = "startdatefield";
    // 隐私对象实体字段：提出到留存库前的条件
    private static final String FIELD_TYPE_CONDITION = "condition";
    // 隐私对象实体字段：留存期
    private static final String FIELD_RETENTION_PERIOD = "retentionperiod";
    // 隐私未决上指定的实体标识
    private static final String ENTITY_RETAINED_DUE_PERSON = "hrcs_retaineddueperson";
    // 业务对象标识和主体类型枚举关系
    private static HashMap<String, String> dataSubjectIdTypeMap = Maps.newHashMapWithExpectedSize(8);

    static {
        // 员工
        dataSubjectIdTypeMap.put("hrpi_employee", DataSubjectIdTypeEnum.PERSONID.getName());
        // 候选人
        dataSubjectIdTypeMap.put("hcf_candidate", DataSubjectIdTypeEnum.CANDIDATEID.getName());
        // 简历管理
        dataSubjectIdTypeMap.put("tstpm_rsm", DataSubjectIdTypeEnum.RESUMEID.getName());
    }

    /**
     * 读取调度参数 dataRoleNumber 对应的隐私对象角色，筛选已到留存期的数据主体并写入留存未决库。
     *
     * @param requestContext 调度服务上下文信息
     * @param map            调度任务参数
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 当前组织ID,requestContext可能为null
        long orgId = OrgUnitServiceHelper.getRootOrgId();
        // Falls back to the root org when there is no context or its org id is 0, so the parameter
        // lookup always has an org.
        if (requestContext != null && requestContext.getOrgId() != 0) {
            orgId = requestContext.getOrgId();
        }
        // 当前隐私数据开关是否开启
        Map<String, Object> paramsMap = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("15NPDX/GJFOO", orgId));
        // A null parameter map skips the switch check and the task goes on; only a present map
        // with a missing or false privacydataswitch stops it.
        if (paramsMap != null) {
            Boolean isOpenPrivacySwitch = (Boolean) paramsMap.get("privacydataswitch");
            if (isOpenPrivacySwitch == null || !isOpenPrivacySwitch) {
                LOGGER.warn("privacy_data_switch_is_not_opened");
                return;
            }
        }

        // A missing map or key is a configuration error and is thrown, not just logged, so the run
        // fails visibly.
        if (null == map || null == map.get("dataRoleNumber")) {
            throw new KDBizException(ResManager.loadKDString("请配置调度参数[dataRoleNumber]，对应的值为隐私对象角色编码",
                    "RetainedDuePersonTask_0", "hrmp-hrcs-formplugin"));
        }
        LOGGER.info("RetainedDuePersonTask_is_started");
        String dataRoleNumber = map.get("dataRoleNumber").toString();
        LOGGER.info("开始执行{}的隐私留存调度任务！", dataRoleNumber);
        // 隐私对象角色
        DynamicObject privacyObjectDy = PrivacyServiceHelper.getPrivacyObjectRole(dataRoleNumber);
        if (null == privacyObjectDy) {
            throw new KDBizException(ResManager.loadKDString(String.format(Locale.ROOT, "没有找到%s对应的隐私对象角色", dataRoleNumber),
                    "RetainedDuePersonTask_1", "hrmp-hrcs-formplugin"));
        }
        // 留存期
        DynamicObject[] retentionPeriodColls = PrivacyServiceHelper.getRetentionPeriod(dataRoleNumber);
        // 检索留存的员工信息
        DynamicObjectCollection retainedColls = getRetainedDuePoolData(privacyObjectDy, retentionPeriodColls);
        // 保存到留存未决
        PrivacyServiceHelper.saveRetainedDuePerson(retainedColls);
        // The count is the size of the collection passed to the save call, that is the number of
        // new pairs built in this run.
        LOGGER.info("{}的隐私留存调度任务执行结束！共新增{}条数据！", dataRoleNumber, retainedColls.size());
    }

    /**
     * 检索留存的员工信息
     */
    private DynamicObjectCollection getRetainedDuePoolData(DynamicObject privacyObjectDy, DynamicObject[] retentionPeriodColls) {
        // 业务对象
        DynamicObject businessObjectDy = privacyObjectDy.getDynamicObject(FIELD_BUSINESS_OBJECT);
        // 业务实体标识
        String entityNumber = businessObjectDy.getString("number");
        // 留存起始字段
        String startDateField = privacyObjectDy.getString(FIELD_RETENTION_START_DATE);
        // 角色id
        long roleId = privacyObjectDy.getLong("id");
        // 业务主体类型
        String dataSubjectType = dataSubjectIdTypeMap.get(entityNumber);
        // 处理后留存多少天后处理
        int beforeDays = privacyObjectDy.getInt("beforedays");
        // 角色业务分类下，设置的留存条件
        Map<Long, String> roleSort2ConditionMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // 须进入留存池的条件设置
        DynamicObjectCollection entryEntity = privacyObjectDy.getDynamicObjectCollection("entryentity");
        // Each condition entry's id is the role-sort key that is later looked up in the cutoff map
        // and the period map. An entry with an empty condition still gets a key, so its role sort
        // is queried without an extra filter.
        if (null != entryEntity && !entryEntity.isEmpty()) {
            for (DynamicObject dy : entryEntity) {
                // 须进入留存池的员工条件
                roleSort2ConditionMap.put(dy.getLong("id"), dy.getString(FIELD_TYPE_CONDITION));
            }
        }
        // 角色留存期，到此后的时间，在留存处置实际执行业务前,就转移到留存未决库，并避免重复计算
        Map<Long, Date> beforeDateMap = getRoleSort2PoolDateMap(beforeDays, retentionPeriodColls);
        // 角色留存期，到此后的对应留存人员： 留存期角色分类、元数据ID、主体ID、主体留存起始时间
        Map<Long, List<Map<String, Object>>> roleSort2DataSubjectMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // 起始日期不能为空
        QFilter filter = new QFilter(startDateField, "is not null", null);
        // Only used to size the result map below.
        int dataSubjectCount = 0;
        for (Map.Entry<Long, String> entry : roleSort2ConditionMap.entrySet()) {
            // 符合进入留存的员工日期条件
            QFilter beforeDateFilter = new QFilter(startDateField, "<=", beforeDateMap.get(entry.getKey()));
            // 当前版本
            QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
            // With a condition string, the role's filter condition is turned into a QFilter for
            // the business entity and added in front of the three common filters.
            QFilter[] qFilters = StringUtils.isEmpty(entry.getValue()) ? new QFilter[]{filter, beforeDateFilter, isCurrentVersionFilter} :
                    new QFilter[]{HRPermCommonUtil.getQFilterFromFilterCondition(entityNumber, entry.getValue()), filter, beforeDateFilter, isCurrentVersionFilter};
            // 查询留存期员工
            DynamicObjectCollection dataSubjectColls = PrivacyServiceHelper.queryDataSubject(entityNumber, startDateField, qFilters);
            if (null != dataSubjectColls && !dataSubjectColls.isEmpty()) {
                List<Map<String, Object>> dataSubjectList = Lists.newArrayListWithExpectedSize(dataSubjectColls.size());
                // For employees the subject id is the person field, for every other entity the
                // record id, so keys and saved rows refer to the person rather than the employee
                // record.
                for (DynamicObject dy : dataSubjectColls) {
                    Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(4);
                    // 业务对象主体ID
                    if (entityNumber.equals("hrpi_employee")) {
                        // 员工留存主体ID
                        dataMap.put("dataSubjectId", dy.getString("person"));
                    } else {
                        // 其他留存主体
                        dataMap.put("dataSubjectId", dy.getString("id"));
                    }
                    dataMap.put(FIELD_RETENTION_START_DATE, dy.getDate(startDateField));
                    dataSubjectList.add(dataMap);
                }
                // Role sorts whose query returned nothing get no key, which the later loop uses to
                // skip them.
                roleSort2DataSubjectMap.put(entry.getKey(), dataSubjectList);
                dataSubjectCount += dataSubjectList.size();
            }
        }
        // 角色留存期的业务场景留存
        Map<Long, List<Map<String, Object>>> roleSort2RetentionPeriodMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // 角色留存期的业务场景标识、留存期限
        for (DynamicObject retentionPeriodDy : retentionPeriodColls) {
            // Builds role sort to list of scene/period pairs from every period setting and every
            // entry in it.
            DynamicObjectCollection retentionPeriodEntry = retentionPeriodDy.getDynamicObjectCollection("entryentity");
            if (null != retentionPeriodEntry && !retentionPeriodEntry.isEmpty()) {
                for (DynamicObject dy : retentionPeriodEntry) {
                    // The business apps are read from the period header, not the entry, so every
                    // entry of that header is paired with all of its apps. Example: two entries
                    // and three apps give six maps.
                    DynamicObjectCollection bizAppColls = retentionPeriodDy.getDynamicObjectCollection("bizappid");
                    if (null != bizAppColls && !bizAppColls.isEmpty()) {
                        // 留存期
                        int retentionPeriod = dy.getInt(FIELD_RETENTION_PERIOD);
                        // 角色留存期：业务分类
                        long roleSortId = dy.getLong("rolesort.id");
                        // getOrDefault plus the put below appends to an existing list, so several
                        // entries or headers with the same role sort add up in one list.
                        List<Map<String, Object>> retentionPeriodList = roleSort2RetentionPeriodMap.getOrDefault(roleSortId, Lists.newArrayListWithExpectedSize(16));
                        for (DynamicObject bizAppDy : bizAppColls) {
                            // 放入业务场景
                            Map<String, Object> map = Maps.newHashMapWithExpectedSize(4);
                            map.put("bizAppId", bizAppDy.getString("fbasedataid_id"));
                            map.put(FIELD_RETENTION_PERIOD, retentionPeriod);
                            retentionPeriodList.add(map);
                        }
                        roleSort2RetentionPeriodMap.put(roleSortId, retentionPeriodList);
                    }
                }
            }
        }
        LOGGER.info("角色分类下的应用留存期：{}", roleSort2RetentionPeriodMap.toString());
        // 已存在的 bizAppId_dataSubjectId，以此过滤
        List<String> keys = PrivacyServiceHelper.getRetainedDuePersonKeys();
        Date today = new Date();
        // Keyed by bizAppId_dataSubjectId, so one subject under one scene yields at most one
        // record even if several role sorts or periods match it.
        Map<String, RetainedInfo> retainedInfoMap = Maps.newHashMapWithExpectedSize(dataSubjectCount);
        for (Map.Entry<Long, List<Map<String, Object>>> entry : roleSort2RetentionPeriodMap.entrySet()) {
            // 角色
            Long roleSortId = entry.getKey();
            // 根据角色获得对应的数据主体
            List<Map<String, Object>> dataSubjectList = roleSort2DataSubjectMap.get(roleSortId);
            // A role sort that has periods but no queried subjects is skipped.
            if (null == dataSubjectList) {
                // 角色下没有留存期员工
                continue;
            }
            // 留存期 场景，bizAppId、retentionPeriod 对应多个角色
            for (Map<String, Object> retentionPeriodMap : entry.getValue()) {
                String bizAppId = (String) retentionPeriodMap.get("bizAppId");
                int retentionPeriod = (Integer) retentionPeriodMap.get(FIELD_RETENTION_PERIOD);
                for (Map<String, Object> dataSubjectMap : dataSubjectList) {
                    String dataSubjectId = (String) dataSubjectMap.get("dataSubjectId");

                    //过滤已存在的
                    String key = getKey(bizAppId, dataSubjectId);
                    // Pairs already stored as retained-due records are not created again.
                    if (keys.contains(key)) {
                        continue;
                    }

                    Date startDate = (Date) dataSubjectMap.get(FIELD_RETENTION_START_DATE);
                    // Due when start date plus the period in months, minus beforeDays days, is
                    // before now. Example: a 12-month period and beforeDays 5 make a subject due 5
                    // days before its first anniversary. The query cutoff only narrows the
                    // candidates; this check decides per scene and period.
                    if (addDuration(startDate, retentionPeriod, -beforeDays).before(today)) {
                        // 已经到了留存日期，需要转移到留存处置
                        // 同一个角色主体下映射的业务场景：判断数据主体留存期，多个取最靠前
                        if (!retainedInfoMap.containsKey(key) || (retainedInfoMap.containsKey(key) && retainedInfoMap.get(key).getRetentionPeriod() > retentionPeriod)) {
                            RetainedInfo retainedInfo = new RetainedInfo();
                            // 留存员工ID或业务对象主键
                            retainedInfo.setDataSubjectId(dataSubjectId);
                            // 业务对象主体类型
                            retainedInfo.setDataSubjectType(dataSubjectType);
                            // 所属角色（隐私对象）
                            retainedInfo.setRoleId(roleId);
                            // 角色留存期业务分组标识
                            retainedInfo.setRoleSortId(roleSortId);
                            // 业务动作
                            retainedInfo.setBizAppId(bizAppId);
                            // 留存起始日期范围字段
                            retainedInfo.setStartDate(startDate);
                            // 留存期限
                            retainedInfo.setRetentionPeriod(retentionPeriod);
                            // 处理后留存多少天后处理
                            retainedInfo.setBeforedays(beforeDays);
                            // 计划执行日期(计算结果=起始日期+留存期限) 不考虑beforeDays
                            retainedInfo.setPlanExecDate(HRDateTimeUtils.addMonth(startDate, retentionPeriod));
                            // 执行状态(待定A)
                            retainedInfo.setExecStatus("A");
                            // Replaces any earlier record for the key, so the last smaller period
                            // seen is kept.
                            retainedInfoMap.put(key, retainedInfo);
                        }
                    }
                }
            }
        }
        Collection<RetainedInfo> valueCollection = retainedInfoMap.values();
        // Map order is not defined, so the saved rows come in no fixed order.
        return formatData(new ArrayList<>(valueCollection));
    }

    /**
     * Builds the dedup key; its form must match what getRetainedDuePersonKeys returns, or existing
     * records will not be filtered.
     */
    private String getKey(String bizAppId, String dataSubjectId) {
        return String.format(Locale.ROOT, "%s_%s", bizAppId, dataSubjectId);
    }

    /**
     * Copies each RetainedInfo into a new hrcs_retaineddueperson object. Start date, retention
     * period and beforeDays are used for the choice above but are not written.
     */
    private DynamicObjectCollection formatData(List<RetainedInfo> retainedInfoList) {
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        for (RetainedInfo retainedInfo : retainedInfoList) {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY_RETAINED_DUE_PERSON);
            dy.set("datasubjectid", retainedInfo.getDataSubjectId());
            dy.set("datasubjecttype", retainedInfo.getDataSubjectType());
            dy.set("roleid", retainedInfo.getRoleId());
            dy.set("rolesortid", retainedInfo.getRoleSortId());
            dy.set("bizappid", retainedInfo.getBizAppId());
            dy.set("planexecdate", retainedInfo.getPlanExecDate());
            // 实际执行日期
            dy.set("actualexecdate", retainedInfo.getActualExecDate());
            // 执行状态
            dy.set("execstatus", retainedInfo.getExecStatus());
            dynamicObjectCollection.add(dy);
        }
        return dynamicObjectCollection;
    }


    /**
     * 角色留存期，到此后的时间，在留存处置实际执行业务前,就转移到留存未决库，并避免重复计算
     *
     * @return 角色留存期，到此后的数据池日期
     */
    private Map<Long, Date> getRoleSort2PoolDateMap(Integer beforeDays, DynamicObject[] retentionPeriodColls) {
        Date today = new Date();
        // 角色下应用场景，到此留存日期后的数据
        Map<Long, Date> retainedDataMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject retentionPeriodDy : retentionPeriodColls) {
            DynamicObjectCollection retainedDueEntry = retentionPeriodDy.getDynamicObjectCollection("entryentity");
            if (null != retainedDueEntry && !retainedDueEntry.isEmpty()) {
                for (DynamicObject dy : retainedDueEntry) {
                    // Moves now back by the period in months, then forward by beforeDays. Example:
                    // period 12 and beforeDays 5 give 12 months ago plus 5 days; subjects that
                    // started on or before then are candidates.
                    Date retainedDue = addDuration(today, -dy.getInt(FIELD_RETENTION_PERIOD), beforeDays);
                    Date poolDate = retainedDataMap.get(dy.getLong("rolesort.id"));
                    // Keeps the latest cutoff per role sort, which comes from the shortest period.
                    // Periods 6 and 12 keep the 6-month date, so the query covers subjects due
                    // under any period of that sort.
                    if (null == poolDate || retainedDue.after(poolDate)) {
                        retainedDataMap.put(dy.getLong("rolesort.id"), retainedDue);
                    }
                }
            }
        }
        return retainedDataMap;
    }

    /**
     * Adds months first, then days; either count may be negative, so the same helper shifts dates
     * forward and back.
     */
    private Date addDuration(Date dDate, int iNbMonth, int iNbDay) {
        Date result = dDate;

        result = HRDateTimeUtils.addMonth(result, iNbMonth);
        result = HRDateTimeUtils.addDay(result, iNbDay);

        return result;
    }

    /**
     * 内部查询类
     */
    static class RetainedInfo {
        // 数据主体ID
        private String dataSubjectId;
        // 数据主体类型（主体对象）
        private String dataSubjectType;
        // 角色
        private long roleId;
        // 角色留存期：业务分类
        private long roleSortId;
        // 业务动作
        private String bizAppId;
        // 计划执行日期
        private Date planExecDate;
        // 实际执行日期
        private Date actualExecDate;
        // 执行状态
        private String execStatus;
        // 留存起始日期
        private Date startDate;
        // 留存期限
        private int retentionPeriod;
        // 执行后留存多久
        private int beforedays;

        public String getDataSubjectId() {
            return dataSubjectId;
        }

        public void setDataSubjectId(String dataSubjectId) {
            this.dataSubjectId = dataSubjectId;
        }

        public String getDataSubjectType() {
            return dataSubjectType;
        }

        public void setDataSubjectType(String dataSubjectType) {
            this.dataSubjectType = dataSubjectType;
        }

        public long getRoleId() {
            return roleId;
        }

        public void setRoleId(long roleId) {
            this.roleId = roleId;
        }

        public long getRoleSortId() {
            return roleSortId;
        }

        public void setRoleSortId(long roleSortId) {
            this.roleSortId = roleSortId;
        }

        public String getBizAppId() {
            return bizAppId;
        }

        public void setBizAppId(String bizAppId) {
            this.bizAppId = bizAppId;
        }

        public Date getPlanExecDate() {
            return planExecDate;
        }

        public void setPlanExecDate(Date planExecDate) {
            this.planExecDate = planExecDate;
        }

        public Date getActualExecDate() {
            return actualExecDate;
        }

        public void setActualExecDate(Date actualExecDate) {
            this.actualExecDate = actualExecDate;
        }

        public String getExecStatus() {
            return execStatus;
        }

        public void setExecStatus(String execStatus) {
            this.execStatus = execStatus;
        }

        public Date getStartDate() {
            return startDate;
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

        /**
         * Compared when two scene/period pairs map to the same key, so that the shorter period is
         * kept.
         */
        public int getRetentionPeriod() {
            return retentionPeriod;
        }

        public void setRetentionPeriod(int retentionPeriod) {
            this.retentionPeriod = retentionPeriod;
        }

        public int getBeforedays() {
            return beforedays;
        }

        public void setBeforedays(int beforedays) {
            this.beforedays = beforedays;
        }
    }
}
