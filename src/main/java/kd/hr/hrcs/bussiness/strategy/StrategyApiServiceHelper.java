/*
 * Keeps HR strategy records in step with the admin organization structure. One path answers
 * lookups: it maps org teams or HR business units, together with business types, to matching
 * strategy entry rows, and it tries org strategies before employee strategies. The other path,
 * batchModifyStrategyByOrg, turns change requests into models and validates them, then loads
 * subordinate orgs and the existing org and employee strategies. It rewrites each affected
 * strategy from its new parent, group or company, follows inheritance links downward, saves, and
 * hands logging and messaging to background tasks. Org and employee strategies are processed in
 * separate maps, which collect every strategy to be saved.
 */
package kd.hr.hrcs.bussiness.strategy;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.StrategyLogServiceHelper;
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;
import kd.hr.hrcs.common.strategy.InitStrategyOrgModel;
import kd.hr.hrcs.common.strategy.ModifyStrategyModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Only static members are used, and both fields are final, so calls share no instance state.
 */
public class StrategyApiServiceHelper {

    private static final Log LOG = LogFactory.getLog(StrategyApiServiceHelper.class);

    /**
     * Upper bound on the rounds of doGetAndSetInherited. Since time is checked before it is
     * incremented, at most ten rounds query storage before the walk stops and logs an error.
     */
    private static final int MAX_TIMES = 10;

    public StrategyApiServiceHelper() {
    }

    /**
     * Returns one map per matching strategy entry row, with keys adminOrgId, businessTypeId and
     * hrBuId. The list can be longer or shorter than the input map, because an org can match
     * several rows or none. An empty input returns an empty list without querying.
     */
    public static List<Map<String, Long>> getHrBuByBusinessType(
        Map<Long, Set<Long>> orgId2BusinessType, Long businessObjectId) {

        if (CollectionUtils.isEmpty(orgId2BusinessType)) {
            LOG.info("getHrBuByBusinessType() param is empty.");
            return Collections.emptyList();
        }

        LOG.info("getHrBuByBusinessType() param orgId2BusinessType:{},businessObjectId:{}",
            orgId2BusinessType,
            businessObjectId);

        String entityName;
        // The employee business object id selects employee strategy entries. Any other id,
        // including null, falls back to org strategy entries.
        if (ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP.equals(businessObjectId)) {
            entityName = "hrcs_empstrentry";
        } else {
            entityName = "hrcs_orgstrentry";
        }

        final HRBaseServiceHelper strategyEntryHelper = new HRBaseServiceHelper(entityName);

        QFilter paramFilter = null;
        // Builds one OR'ed condition. For input {10:{1,2}, 20:{3}} it becomes (orgteam 10 and type
        // in {1,2}) or (orgteam 20 and type in {3}). The results of and/or are not kept, so the
        // combined condition lives in the filter objects themselves. The map is non-empty here, so
        // paramFilter is set before the query.
        for (Map.Entry<Long, Set<Long>> entry : orgId2BusinessType.entrySet()) {
            final long adminOrgId = entry.getKey();
            final Set<Long> businessTypeIds = entry.getValue();
            final QFilter tempFilter = new QFilter("orgteam.id", QCP.equals, adminOrgId);
            tempFilter.and(
                new QFilter("bussinessfield.bussinesstype.id", QCP.in, businessTypeIds));
            if (paramFilter == null) {
                paramFilter = tempFilter;
            } else {
                paramFilter.or(tempFilter);
            }
        }

        // Unlike queryStrategyEntry, no enable condition is applied, so disabled entries are
        // returned as well.
        final DynamicObject[] strategyEntry =
            strategyEntryHelper.queryOriginalArray(
                "orgteam.id,bussinessfield.bussinesstype.id,hrbu.id", new QFilter[] {paramFilter});

        if (ObjectUtils.isEmpty(strategyEntry)) {
            LOG.info("getHrBuByBusinessType() result is null");
            return Collections.emptyList();
        }

        final List<Map<String, Long>> result =
            Lists.newArrayListWithExpectedSize(orgId2BusinessType.size());

        // Each row becomes its own insertion-ordered map. Rows are not merged by org or type, so
        // rows repeated in storage produce repeated maps.
        Arrays.stream(strategyEntry)
            .forEach(
                entry -> {
                    final Map<String, Long> tempMap =
                        Maps.newLinkedHashMapWithExpectedSize(4);
                    tempMap.put("adminOrgId", entry.getLong("orgteam.id"));
                    tempMap.put("businessTypeId", entry.getLong("bussinessfield.bussinesstype.id"));
                    tempMap.put("hrBuId", entry.getLong("hrbu.id"));
                    result.add(tempMap);
                });

        LOG.info("getHrBuByBusinessType() result:{}", result);
        return result;
    }

    /** 根据人力业务单元（单据上的人力业务单元）和 业务类型 判断策略是否存在 存在就返回策略中的业务类型 */
    public static Map<Long, Set<Long>> judgeStrategyExist4HrBu(
        Map<Long, Set<Long>> hrBuAndBusinessTypes) {

        // Each result value is either the business types found in a strategy for that HR BU, or
        // null. Null means the BU has an org strategy but none of its types match and no employee
        // strategy matches either. BUs found in neither entity are absent from the result. An
        // empty input returns null rather than an empty map.
        LOG.info("judgeStrategyExist4HrBu() param:{}", hrBuAndBusinessTypes);

        if (CollectionUtils.isEmpty(hrBuAndBusinessTypes)) {
            return null;
        }

        final Map<Long, Set<Long>> result = Maps.newHashMapWithExpectedSize(hrBuAndBusinessTypes.size());

        // 人事BU 没有找到组织策略 需要去查询员工的策略
        final Map<Long, Set<Long>> unExist4Org = Maps.newHashMapWithExpectedSize(16);

        // One query covers all BUs and the union of all their types, so it can return a row whose
        // type was asked for under a different BU. For example, {5:{1}, 6:{2}} can return (5, 2),
        // which the per-BU intersection below discards.
        final String ORG_STRATEGY_ENTRY = "hrcs_orgstrentry";
        final DynamicObject[] orgStrategyEntry =
            queryStrategyEntry(
                ORG_STRATEGY_ENTRY,
                hrBuAndBusinessTypes.keySet(),
                hrBuAndBusinessTypes.values().stream()
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet()));

        // Groups the rows by HR BU into the set of business types present; repeated rows collapse
        // in the set.
        final Map<Long, Set<Long>> existOrgHrBu2BusinessType =
            Arrays.stream(orgStrategyEntry)
                .collect(
                    Collectors.groupingBy(
                        entry -> entry.getLong("hrbu.id"),
                        Collectors.mapping(
                            entry -> entry.getLong("bussinessfield.bussinesstype.id"),
                            Collectors.toSet())));

        LOG.info("judgeStrategyExist4HrBu() existOrgHrBu2BusinessType:{}", existOrgHrBu2BusinessType);

        hrBuAndBusinessTypes.forEach(
            (hrBu, types) -> {
                final Set<Long> existTypes = existOrgHrBu2BusinessType.get(hrBu);
                if (!CollectionUtils.isEmpty(existTypes)) {
                    // Sets.intersection returns an unmodifiable view over both sets rather than a
                    // copy, and that view is what gets stored in the result.
                    final Sets.SetView<Long> intersection = Sets.intersection(existTypes, types);
                    if (!CollectionUtils.isEmpty(intersection)) {
                        result.put(hrBu, intersection);
                    } else {
                        // A null value marks a BU that has org strategies but none for the
                        // requested types. judgeEmpStrategy treats null and absent alike and may
                        // replace it.
                        result.put(hrBu, null);
                        unExist4Org.put(hrBu, types);
                    }
                } else {
                    unExist4Org.put(hrBu, types);
                }
            });

        // When every BU matched in org strategies, the employee query is skipped.
        if (CollectionUtils.isEmpty(unExist4Org)) {
            return result;
        }

        // 通过未查询到策略的hrbu 和 业务类型到员工策略中查询 查询到结果的添加到result中
        judgeEmpStrategy(hrBuAndBusinessTypes, unExist4Org, result);

        return result;
    }

    /**
     * Fills in result for the BUs the org lookup left unresolved, using employee strategy entries.
     * It loops over all input BUs, but the query covered only unExist4Org keys, and the
     * result.get(hrBu) == null check skips BUs that are already resolved. An employee match with
     * no overlapping type leaves the earlier null or absence in place.
     */
    private static void judgeEmpStrategy(
        Map<Long, Set<Long>> hrBuAndBusinessTypes,
        Map<Long, Set<Long>> unExist4Org,
        Map<Long, Set<Long>> result) {
        LOG.info("judgeEmpStrategy() unExist4Org:{}", unExist4Org);

        final String EMP_STRATEGY_ENTRY = "hrcs_empstrentry";
        final DynamicObject[] empStrategyEntry =
            queryStrategyEntry(
                EMP_STRATEGY_ENTRY,
                unExist4Org.keySet(),
                unExist4Org.values().stream()
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet()));

        final Map<Long, Set<Long>> existEmpHrBu2BusinessType =
            Arrays.stream(empStrategyEntry)
                .collect(
                    Collectors.groupingBy(
                        entry -> entry.getLong("hrbu.id"),
                        Collectors.mapping(
                            entry -> entry.getLong("bussinessfield.bussinesstype.id"),
                            Collectors.toSet())));

        LOG.info("judgeEmpStrategy() existEmpHrBu2BusinessType:{}", existEmpHrBu2BusinessType);
        hrBuAndBusinessTypes.forEach(
            (hrBu, types) -> {
                final Set<Long> existTypes = existEmpHrBu2BusinessType.get(hrBu);
                if (result.get(hrBu) == null && !CollectionUtils.isEmpty(existTypes)) {
                    final Sets.SetView<Long> intersection = Sets.intersection(existTypes, types);
                    if (!CollectionUtils.isEmpty(intersection)) {
                        result.put(hrBu, intersection);
                    }
                }
            });
    }

    /**
     * Queries only enabled entries (enable = "1") whose HR BU is in one set and whose business
     * type is in the other. The two IN conditions are independent, so any combination of BU and
     * type from the sets can come back.
     */
    private static DynamicObject[] queryStrategyEntry(
        String entityName, Set<Long> hrBu, Set<Long> businessTypes) {
        final HRBaseServiceHelper strategyEntryHelper = new HRBaseServiceHelper(entityName);
        return strategyEntryHelper.queryOriginalArray(
            "hrbu.id,bussinessfield.bussinesstype.id",
            new QFilter[] {
                new QFilter("enable", QCP.equals, "1"),
                new QFilter("hrbu", QCP.in, hrBu),
                new QFilter("bussinessfield.bussinesstype.id", QCP.in, businessTypes)
            });
    }

    /**
     * 根据管理组织变更批量修改策略
     */
    public static HRMServiceResult batchModifyStrategyByOrg(List<Map<String, Object>> params) {

        // Starts as a success result, and only checkParam can turn it into a failure. An empty
        // params list returns success with an explanatory message.
        final HRMServiceResult result = getResult();

        if (CollectionUtils.isEmpty(params)) {
            result.setMessage(
                "StrategyApiServiceHelper.batchModifyStrategyByOrg() params is empty.");
            LOG.info(result.getMessage());
            return result;
        }

        LOG.info("StrategyApiServiceHelper.batchModifyStrategyByOrg(),params:{}", params);

        // Each param map becomes a ModifyStrategyModel. Parent ids are collected only for parent
        // changes, so that their strategies are loaded as sources for the moved orgs.
        final List<ModifyStrategyModel> models = Lists.newArrayListWithExpectedSize(params.size());
        final Set<Long> currentOrgTeamIds = Sets.newHashSetWithExpectedSize(params.size());
        final Set<Long> parentIds = Sets.newHashSetWithExpectedSize(params.size());
        params.forEach(
                param -> {
                    final ModifyStrategyModel model = new ModifyStrategyModel(param);
                    models.add(model);
                    currentOrgTeamIds.add(model.getId());
                    if (model.isParentChange()) {
                    	parentIds.add(model.getParentId());
                    }
                });

        // Validation runs after all models are built. The first invalid model stops the whole
        // batch before any query or save.
        checkParam(models, result);
        if (!result.isSuccess()) {
            LOG.info(result.getMessage());
            return result;
        }

        // 调整后管理组织所有层级部门OrgTeamId
        final Map<Long, List<InitStrategyOrgModel>> org2Subs =
                getSubOrgIdIncludeGrand(currentOrgTeamIds, false);

        // Passing isDisable false above limits subordinates to enabled orgs. This set joins the
        // changed orgs, their new parents and every enabled subordinate, so a single load brings
        // in every strategy that doSetStrategy may read as a source or rewrite.
        final Set<Long> allOrgTeamIds = Sets.newHashSetWithExpectedSize(16);
        allOrgTeamIds.addAll(currentOrgTeamIds);
        allOrgTeamIds.addAll(parentIds);
        allOrgTeamIds.addAll(collectOrgTeamIds(org2Subs));

        LOG.info("StrategyApiServiceHelper.batchModifyStrategyByOrg(),allOrgTeamIds:{}", allOrgTeamIds);

        // Strategies keyed by org team id under "org" and "emp". doSetStrategy reads these maps
        // and may add group and company strategies to them.
        final Map<String, Map<Long, DynamicObject>> existsStrategies = getStrategies(allOrgTeamIds);

        // Collect every strategy changed in memory, keyed by org team id, separately for org and
        // employee strategies. Later models in the loop read earlier changes from these maps, so
        // the order of params matters when one changed org is the parent of another.
        Map<Long, DynamicObject> orgToBeModify = Maps.newHashMapWithExpectedSize(16);
        Map<Long, DynamicObject> empToBeModify = Maps.newHashMapWithExpectedSize(16);
        
        // For each model the org pass runs before the employee pass. The two passes share org2Subs
        // but use separate strategy maps and separate toBeModify maps.
        models.forEach(
                model -> {
                    doSetStrategy(
                            orgToBeModify,
                            org2Subs.getOrDefault(model.getId(), Collections.emptyList()),
                            existsStrategies.get("org"),
                            model,
                            "org");

                    doSetStrategy(
                            empToBeModify,
                            org2Subs.getOrDefault(model.getId(), Collections.emptyList()),
                            existsStrategies.get("emp"),
                            model,
                            "emp");
                });

        //解决下级继承问题
        updateInherited(orgToBeModify, "org");
        updateInherited(empToBeModify, "emp");

        // These snapshots are read from storage before the save below, so they hold the stored
        // entries that the log and messages compare against. They cover allOrgTeamIds only, not
        // strategies reached through updateInherited.
        final String selectProperties = "entryentity,bussinessfield,entrydefstrategy,entryhrbu,entryinheritedorg,entryeffdt";
        final QFilter[] logQFilter = {new QFilter("orgteam", QCP.in, allOrgTeamIds)};
        final DynamicObject[] tempEmpStrategies = new HRBaseServiceHelper("hrcs_empstrategy").query(selectProperties, logQFilter);
        final DynamicObject[] tempOrgStrategies = new HRBaseServiceHelper("hrcs_orgstrategy").query(selectProperties, logQFilter);

        // The save runs on this thread. Writing the change log and publishing change messages go
        // to ThreadPools.executeOnce and are not awaited, so the returned result does not reflect
        // their outcome.
        if (!CollectionUtils.isEmpty(orgToBeModify.values())) {
            new HRBaseServiceHelper("hrcs_orgstrategy")
                    .save(orgToBeModify.values().toArray(new DynamicObject[0]));
            ThreadPools.executeOnce("StrategyApiServiceHelper.batchModifyStrategyByOrg.writeModifyLog.org",
                    () -> StrategyLogServiceHelper.writeModifyLog(orgToBeModify, tempOrgStrategies));
            ThreadPools.executeOnce("StrategyApiServiceHelper.batchModifyStrategyByOrg.publishMsg.org",
                    () -> StrategyChangeServiceHelper.publishMsg("org", orgToBeModify, tempOrgStrategies));
        }
        // Employee strategies are saved and reported the same way, whether or not any org strategy
        // changed.
        if (!CollectionUtils.isEmpty(empToBeModify.values())) {
            new HRBaseServiceHelper("hrcs_empstrategy")
                    .save(empToBeModify.values().toArray(new DynamicObject[0]));
            ThreadPools.executeOnce("StrategyApiServiceHelper.batchModifyStrategyByOrg.writeModifyLog.emp",
                    () -> StrategyLogServiceHelper.writeModifyLog(empToBeModify, tempEmpStrategies));
            ThreadPools.executeOnce("StrategyApiServiceHelper.batchModifyStrategyByOrg.publishMsg.emp",
                    () -> StrategyChangeServiceHelper.publishMsg("emp", empToBeModify, tempEmpStrategies));
        }
        return result;
    }


    /**
     * Checks the models in order and records only the first failure. A parent change needs a
     * non-zero parent id, a type change needs non-zero new and old type ids, and every model must
     * change at least one of the two. Zero counts the same as null.
     */
    private static void checkParam(List<ModifyStrategyModel> models, HRMServiceResult result) {
        for (ModifyStrategyModel model : models) {

            if (model.isParentChange()) {
                if (model.getParentId() == null || model.getParentId() == 0) {
                    result.setSuccess(false);
                    result.setMessage(
                        "batchModifyStrategyByOrg() checkParam is fail. parentChange but parentOrgTeamId is null.");
                    break;
                }
            }

            if (model.isOrgTypeChange()) {
                if (model.getOrgTypeId() == null || model.getOrgTypeId() == 0) {
                    result.setSuccess(false);
                    result.setMessage(
                        "batchModifyStrategyByOrg() checkParam is fail. orgTypeChange but orgTypeId is null.");
                    break;
                }

                if (model.getOldOrgTypeId() == null || model.getOldOrgTypeId() == 0) {
                    result.setSuccess(false);
                    result.setMessage(
                        "batchModifyStrategyByOrg() checkParam is fail. orgTypeChange but oldOrgTypeId is null.");
                    break;
                }
            }

            if (!model.isParentChange() && !model.isOrgTypeChange()) {
                result.setSuccess(false);
                result.setMessage(
                    "batchModifyStrategyByOrg() checkParam is fail. not parentChange and not orgTypeChange.");
                break;
            }
        }
    }

    /**
     * Applies one model to one strategy type ("org" or "emp") and adds each rewritten strategy to
     * toBeModify. It handles the parent change first, then group or company type changes, then
     * re-derives subordinates after a parent change. Later steps read the strategies rewritten by
     * earlier steps through toBeModify.
     */
    private static void doSetStrategy(
        Map<Long, DynamicObject> toBeModify,
        List<InitStrategyOrgModel> subOrgIdIncludeGrand,
        Map<Long, DynamicObject> existsStrategies,
        ModifyStrategyModel param,
        String strategyType) {

        // Ids whose strategies are already in existsStrategies; supplyGroupAndCompany uses them to
        // avoid loading those strategies again.
        final Set<Long> allOrgTeamIds = Sets.newHashSetWithExpectedSize(16);
        allOrgTeamIds.add(param.getId());
        if (param.isParentChange()) {
            allOrgTeamIds.add(param.getParentId());
        }

        Set<Long> subIds =
            subOrgIdIncludeGrand.stream()
                .map(InitStrategyOrgModel::getId)
                .collect(Collectors.toSet());
        allOrgTeamIds.addAll(subIds);

        LOG.info("StrategyApiServiceHelper-doSetStrategy(),allOrgTeamIds:{}", allOrgTeamIds);

        // Null when the changed org has no strategy of this type; doUpdateStrategy then logs and
        // does nothing for it.
        final DynamicObject currentStrategy = existsStrategies.get(param.getId());

        // 当前部门父部门变更
        if (param.isParentChange()) {
            // A parent already rewritten earlier in this batch is preferred over its stored
            // strategy. Change type "0" marks the moved org itself, while "1" marks changes
            // derived for subordinates or inheritors.
            final DynamicObject parentStrategy =
                toBeModify.getOrDefault(
                    param.getParentId(), existsStrategies.get(param.getParentId()));
            doUpdateStrategy(currentStrategy, parentStrategy, toBeModify, null, strategyType, "0");
        }

        // For example, an old type of group and a new type of company sets both flags, so both a
        // new group id and a new company id are looked up. A change between two other types sets
        // neither flag and changes nothing in this block.
        if (param.isOrgTypeChange()) {

            // 管理组织类型变更为集团 或 集团变更为其他类型
            boolean group = false;
            // 管理组织类型变更为公司 或 公司变更为其他类型
            boolean company = false;
            // 变更新的集团，原有的集团
            if (ManageStrategyConstants.ADMINORG_TYPE_GROUP.equals(param.getOldOrgTypeId())
                    || ManageStrategyConstants.ADMINORG_TYPE_GROUP.equals(param.getOrgTypeId())) {
                group = true;
            }
            // 变更新的公司，原有的公司
            if (ManageStrategyConstants.ADMINORG_TYPE_COMPANY.equals(param.getOldOrgTypeId())
                || ManageStrategyConstants.ADMINORG_TYPE_COMPANY.equals(param.getOrgTypeId())) {
                company = true;
            }

            // Either side is 0 when its flag is false or when no owning org was found.
            final Pair<Long, Long> newGroupAndCompany = getNewGroupAndCompany(param, group, company);

            final long newGroupId = newGroupAndCompany.getLeft();
            final long newCompanyId = newGroupAndCompany.getRight();

            // 将新集团、新公司策略放到map中 继承时使用
            supplyGroupAndCompany(existsStrategies, allOrgTeamIds, newGroupId, newCompanyId, strategyType);
            LOG.info("StrategyApiServiceHelper-after supplyGroupAndCompany ,existsStrategies:{}",
                    existsStrategies.keySet());
            // 集团或公司类型发生变化 需要处理下级部门
            if (group || company) {
                // subIds is passed so that subordinates whose header or entries already take
                // values from another subordinate keep that source.
                handleSubs4GroupOrComp(
                    existsStrategies, subOrgIdIncludeGrand, toBeModify, subIds, strategyType);
            }

            // 当前部门父部门没有发生变化 但是当前部门组织类型发生了变化
            if (!param.isParentChange() && (group || company)) {
                // Without a parent change, subordinates are re-derived here from their direct
                // parents as rewritten in toBeModify. With a parent change this happens in the
                // block below instead, so it runs only once.
                handleSubs(existsStrategies, subOrgIdIncludeGrand, toBeModify, strategyType);
            }
        }

        // 当前部门父部门变更 需要处理下级部门
        if (param.isParentChange()) {
            LOG.info("StrategyApiServiceHelper-doSetStrategy(),toBeModify:{},subOrgIdIncludeGrand:{},strategyType:{}",
                    toBeModify.keySet(),
                    subOrgIdIncludeGrand,
                    strategyType);
                // Subordinates arrive sorted by level, so each child's direct parent is rewritten
                // into toBeModify before the child is reached. A child whose parent was not
                // rewritten is skipped by the null check in doUpdateStrategy.
                handleSubs(existsStrategies, subOrgIdIncludeGrand, toBeModify, strategyType);

        }
    }

    /**
     * Seeds the walk with every strategy changed so far. Marking them as handled keeps a strategy
     * that was already rewritten from being rewritten again from an inherited source.
     */
    private static void updateInherited(Map<Long, DynamicObject> toBeModify, String businessObjectType) {
        // 处理上级组织变化导致的下级继承问题
        final Set<Long> handledIds = Sets.newHashSetWithExpectedSize(16);
        handledIds.addAll(toBeModify.keySet());
        doGetAndSetInherited(toBeModify.keySet(), toBeModify, handledIds, businessObjectType , 0);
    }

    /**
     * Each round loads the strategies of this type whose header or any entry inherits from an org
     * in inhIds. It rewrites the ones not yet handled from their source in toBeModify, then
     * recurses with their org team ids. It stops on an empty id set, an empty query, a round
     * containing only handled orgs, or after MAX_TIMES rounds.
     */
    private static void doGetAndSetInherited(Set<Long> inhIds, Map<Long, DynamicObject> toBeModify, Set<Long> handledIds, String businessObjectType, int time) {
        if (CollectionUtils.isEmpty(inhIds)) {
            LOG.info("doGetAndSetInherited() time:{}", time);
            return;
        }

        if (time >= MAX_TIMES) {
            LOG.error("doGetAndSetInherited() time greater than ten.");
            return;
        }
        time++;
        HRBaseServiceHelper serviceHelper;
        if ("org".equals(businessObjectType)) {
            serviceHelper = new HRBaseServiceHelper("hrcs_orgstrategy");
        } else {
            serviceHelper = new HRBaseServiceHelper("hrcs_empstrategy");
        }
        // The header and entry conditions are OR'ed, so a strategy that inherits through a single
        // entry is found too.
        QFilter inhFilter =
                new QFilter("inheritedorg", QCP.in, inhIds);
        QFilter entryInhFilter = new QFilter("entryentity.entryinheritedorg", QCP.in, inhIds);
        DynamicObject[] inhStrategies =
                serviceHelper.loadDynamicObjectArray(new QFilter[]{inhFilter.or(entryInhFilter)});
        if (ObjectUtils.isEmpty(inhStrategies)) {
            return;
        } else {
            LOG.info("updateInherited() inhStrategies size:{}", inhStrategies.length);
            // Keyed by org team id; two loaded strategies for the same org team make toMap throw.
            Map<Long, DynamicObject> orgTeam2Strategies =
                    Arrays.stream(inhStrategies)
                            .collect(Collectors.toMap(dy -> dy.getLong("orgteam.id"), Function.identity()));

            // 此处是处理下级表头 继续获取下级表头 这一次查出来的表头组织不应再处理
            final Set<Long> inhOrgTeamIds = orgTeam2Strategies.keySet();
            // keySet is a view of the map, so removing handled ids also drops those strategies
            // from orgTeam2Strategies. Only the unhandled strategies are rewritten below and
            // passed to the next round.
            inhOrgTeamIds.removeAll(handledIds);
            if (CollectionUtils.isEmpty(inhOrgTeamIds)) {
                LOG.info("doGetAndSetInherited() inhOrgTeamIds removeAll is null.");
                return;
            }
            handledIds.addAll(inhOrgTeamIds);

            // Each rewritten strategy enters toBeModify, so it can serve as the source that
            // getInhSource finds in the next round.
            orgTeam2Strategies.forEach((orgTeamId, strategy) -> doUpdateStrategy(strategy, getInhSource(strategy, toBeModify), toBeModify));
            // 判断该策略（表头）是否有下级继承（表头、表体）
            doGetAndSetInherited(orgTeam2Strategies.keySet(), toBeModify, handledIds, businessObjectType, time);
        }
    }

    /**
     * Finds the changed strategy this one inherits from: the header's inherited org first, then
     * the first entry whose inherited org is in toBeModify. Returns null when neither is there,
     * which makes the three-argument doUpdateStrategy log and skip.
     */
    private static DynamicObject getInhSource(DynamicObject strategy, Map<Long, DynamicObject> toBeModify) {
        DynamicObject source = toBeModify.get(strategy.getLong("inheritedorg.id"));
        if (source == null) {
            for (DynamicObject entry : strategy.getDynamicObjectCollection("entryentity")) {
                source = toBeModify.get(entry.getLong("entryinheritedorg.id"));
                if (source != null) {
                    break;
                }
            }
        }
        return source;
    }

    /**
     * Re-derives each subordinate only from its direct parent's strategy in toBeModify, never from
     * the stored one. As a result, only chains that reach an already rewritten parent are updated.
     */
    private static void handleSubs(
        Map<Long, DynamicObject> orgTeam2Strategy,
        List<InitStrategyOrgModel> subOrgIdIncludeGrand,
        Map<Long, DynamicObject> toBeModify,
        String strategyType) {
        if (CollectionUtils.isEmpty(subOrgIdIncludeGrand)) {
            return;
        }

        subOrgIdIncludeGrand.forEach(
            sub -> {
                // 当前修改的部门的下级部门策略
                final DynamicObject currentStrategy = orgTeam2Strategy.get(sub.getId());
                // 当前修改的部门的下级部门的直属上级部门
                final long parentId = sub.getParentId();
                // 按直属上级部门的新策略更新下级部门策略
                doUpdateStrategy(
                    currentStrategy,
                    toBeModify.get(parentId),
                    toBeModify,
                    null,
                    strategyType,
                    "1");
            });
    }

    /**
     * Unlike handleSubs, this falls back to the stored parent strategy when the parent was not
     * rewritten. So after a group or company type change, every subordinate that has a strategy
     * and a loaded parent strategy is re-derived.
     */
    private static void handleSubs4GroupOrComp(
        Map<Long, DynamicObject> existsStrategy,
        List<InitStrategyOrgModel> subOrgIdIncludeGrand,
        Map<Long, DynamicObject> toBeModify,
        Set<Long> subIds,
        String strategyType) {
        if (CollectionUtils.isEmpty(subOrgIdIncludeGrand)) {
            return;
        }
        // 切换为集团 切换为公司
        subOrgIdIncludeGrand.forEach(
            sub ->
                doUpdateStrategy(
                    existsStrategy.get(sub.getId()),
                    toBeModify.getOrDefault(
                        sub.getParentId(), existsStrategy.get(sub.getParentId())),
                    toBeModify,
                    subIds,
                    strategyType,
                    "1"));
    }

    // 部门策略修改 部门变化的处理
    private static void doUpdateStrategy(
        DynamicObject currentStrategy,
        DynamicObject parentStrategy,
        Map<Long, DynamicObject> toBeModify,
        Set<Long> subIds,
        String strategyType,
        String changeType){

        // Rewrites currentStrategy from parentStrategy: the header unless its inherited org is in
        // subIds, and each entry unless its inherited org is in subIds. Group-type and
        // company-type entries are resolved to that org's own strategy. A null subIds skips
        // nothing, and anything processed is put in toBeModify under its org team id.
        if (Objects.isNull(currentStrategy)) {
            LOG.error("doUpdateStrategy() currentStrategy is null");
            return;
        }

        if (Objects.isNull(parentStrategy)) {
            LOG.error(
                "doUpdateStrategy() currentStrategyOrg:{} parentStrategy is null.",
                currentStrategy.getLong("orgteam.id"));
            return;
        }

        LOG.info(
            "StrategyApiServiceHelper--doUpdateStrategy(),currentStrategy:{},parentStrategy:{},strategyType:{}",
            currentStrategy.getLong("id"),
            parentStrategy.getLong("id"),
            strategyType);

        // Set when the header or any entry was processed, even if an entry found no matching
        // parent entry and stayed unchanged.
        boolean flag = false;
        
        // 表头当前的取值部门
        final long currentInhOrgTeam = currentStrategy.getLong("inheritedorg.id");
        // 表头取值部门不在下级部门中时 更新表头策略
        if (CollectionUtils.isEmpty(subIds) || !subIds.contains(currentInhOrgTeam)) {
        	setCurrentStrategy(currentStrategy, parentStrategy, changeType);
        	flag = true;
        }

        // 遍历当前策略表体 更新策略内容
        final DynamicObjectCollection currentEntries =
            currentStrategy.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : currentEntries) {

            // 默认使用表头的上级
            Long id = (Long) parentStrategy.getDynamicObject("orgteam").getPkValue();
            final String entryStrategyType = entry.getString("entrydefstrategy.strategytype");

        	final long entryInhOrgTeam = entry.getLong("entryinheritedorg.id");
            // 表体取值部门为下级部门时跳过
            if (!CollectionUtils.isEmpty(subIds) && subIds.contains(entryInhOrgTeam)) {
            	continue;
            }
            DynamicObject parentStrategyTemp = null;
            // Entry type "1" resolves through getCompanyByAdminOrgId and type "2" through
            // getOnlyCompanyByAdminOrgId, both starting from the parent's org team. When the
            // header has an inherited org, it is overwritten with the resolved org after
            // setCurrentStrategy has already set it. So the last type 1 or type 2 entry decides
            // the header's inherited org.
            if ("1".equals(entryStrategyType)) {
                // 集团策略
				final DynamicObject groupOrg = StrategyServiceHelper.getCompanyByAdminOrgId(id, true);
				if (groupOrg != null) {
					id = (Long) groupOrg.getPkValue();
				}
                if (currentStrategy.get("inheritedorg") != null) {
                    currentStrategy.set("inheritedorg",groupOrg);
                }
                // 获取集团的策略
                parentStrategyTemp = getParentStrategy(strategyType, id);
            } else if ("2".equals(entryStrategyType)) {
				// 公司策略
				final DynamicObject adminOrg = StrategyServiceHelper.getOnlyCompanyByAdminOrgId(id, true);
            	if (adminOrg != null) {
            		id = (Long) adminOrg.getPkValue();
				}
            	if (currentStrategy.get("inheritedorg") != null) {
            		currentStrategy.set("inheritedorg",adminOrg);
				}
                parentStrategyTemp = getParentStrategy(strategyType, id);
			}
            // 未取到集团或公司策略时 使用上级部门的策略
            parentStrategyTemp = null == parentStrategyTemp ? parentStrategy : parentStrategyTemp;

            // Entries are matched by business field id. A field missing from the source strategy
            // leaves the entry unchanged.
            setCurrentStrategyEntry(
                entry,
                getEntryMap(parentStrategyTemp).get(entry.getLong("bussinessfield.id")),
                changeType);
            flag = true;
        }

        if (flag) {
            // A processed header already received changeType from setCurrentStrategy. When the
            // header was skipped, an existing change type is kept, and only an empty one takes
            // this call's value.
            if (HRStringUtils.isEmpty(currentStrategy.getString("changetype"))){
                currentStrategy.set("changetype", changeType);
            }
            toBeModify.put(currentStrategy.getLong("orgteam.id"), currentStrategy);
        }
    }

    /**
     * "org" selects the org strategy of the given org team; any other value selects the employee
     * strategy.
     */
    private static DynamicObject getParentStrategy(String strategyType, Long id) {
        return "org".equals(strategyType) ? StrategyServiceHelper.getOrgStrategyByOrg(id) : StrategyServiceHelper.getEmpStrategyByOrg(id);
    }

    /**
     * Rewrites a strategy that inherits from inhStrategy during the inheritance walk, always with
     * change type "1". Headers and entries of types 3 and 4 are never copied, and type 5 is copied
     * only when it takes its values from the source's org team. For example, a type 5 entry with
     * inherited org 100 is updated from a source whose org team is 100 and skipped for a source
     * with org team 200.
     */
    private static void doUpdateStrategy(
        DynamicObject currentStrategy,
        DynamicObject inhStrategy,
        Map<Long, DynamicObject> toBeModify) {
        boolean flag = false;
        if (Objects.isNull(inhStrategy)) {
            LOG.error("doUpdateStrategy2Inh() inhStrategy is null.");
            return;
        }

        final String currentStrategyType =
            currentStrategy.getString("defstrategytype.strategytype");

        final long currentOrg =  currentStrategy.getLong("inheritedorg.id");

        // 策略类型不为3、4 且不为取值部门不同的5时 才将上级策略直接复制
        if (!"3".equals(currentStrategyType)
                && !"4".equals(currentStrategyType)
                && (!"5".equals(currentStrategyType) || currentOrg == inhStrategy.getLong("orgteam.id"))) {

            setCurrentStrategy(currentStrategy, inhStrategy, "1");
            flag = true;
        }

        final DynamicObjectCollection currentEntries =
            currentStrategy.getDynamicObjectCollection("entryentity");

        // Source entries are indexed once by business field id and reused for every entry below.
        final Map<Long, DynamicObject> parentEntries = getEntryMap(inhStrategy);

        for (DynamicObject entry : currentEntries) {

            // 表体策略类型
            final String entryStrategyType = entry.getString("entrydefstrategy.strategytype");
            if (!"3".equals(entryStrategyType) && !"4".equals(entryStrategyType)) {
                final long entryOrg = entry.getLong("entryinheritedorg.id");
                // 类型为5且取值部门不是上级部门时 跳出本次循环
                if ("5".equals(entryStrategyType) && entryOrg != inhStrategy.getLong("orgteam.id")) {
                    continue;
                }

                DynamicObject parentEntry = parentEntries.get(entry.getLong("bussinessfield.id"));
                setCurrentStrategyEntry(entry, parentEntry, "1");
                flag = true;
            }
        }

        // 若更新则 将此次修改的策略收集 用于后续继续查询下级继承关系 并修改
        if (flag) {
            toBeModify.put(currentStrategy.getLong("orgteam.id"), currentStrategy);
        }
    }

    /**
     * Always stamps the current time and the change type. For header types other than 3, 4 and 5
     * it also copies the source org and HR BU, and points the inherited org at the source
     * strategy's own org team.
     */
    private static void setCurrentStrategy(
        DynamicObject currentStrategy, DynamicObject inhStrategy, String changeType) {
        currentStrategy.set("effdt", new Date());
        currentStrategy.set("changetype", changeType);

        final String strategyType = currentStrategy.getString("defstrategytype.strategytype");
        // 策略类型为3、4、5时 不修改来源组织、继承组织和人力业务单元
        if (!"3".equals(strategyType) && !"5".equals(strategyType) && !"4".equals(strategyType)) {
            currentStrategy.set("sourceorg", inhStrategy.get("sourceorg"));
            currentStrategy.set("inheritedorg", inhStrategy.get("orgteam"));
            currentStrategy.set("hrbu", inhStrategy.get("hrbu"));
        }
    }

    /**
     * Entry counterpart of setCurrentStrategy. With no source entry nothing is stamped. Otherwise
     * the effective date and change type are set, and for entry types other than 3, 4 and 5 the
     * inherited org becomes the source entry's org team, with its source org and HR BU copied.
     */
    private static void setCurrentStrategyEntry(
        DynamicObject entry, DynamicObject parentEntry, String changeType) {
        if (null == parentEntry) {
            LOG.warn(
                "StrategyApiServiceHelper--setCurrentStrategyEntry()--parentEntry is null,strategyId:{},changeType:{}",
                entry.getLong("id"),
                changeType);
            return;
        }
        entry.set("entryeffdt", new Date());
        entry.set("entrychangetype", changeType);

        final String strategyType = entry.getString("entrydefstrategy.strategytype");
        if (!"3".equals(strategyType) && !"5".equals(strategyType) && !"4".equals(strategyType)) {
            entry.set("entryinheritedorg", parentEntry.get("entryorgteam"));
            entry.set("entrysourceorg", parentEntry.get("entrysourceorg"));
            entry.set("entryhrbu", parentEntry.get("entryhrbu"));
        }
    }

    /**
     * Loads the strategies of the new group and company into the shared existsStrategies map, so
     * later lookups for those org teams find them. An id of 0 means none was determined. Ids
     * already in temp are skipped because their strategies were loaded with the batch.
     */
    private static void supplyGroupAndCompany(
        Map<Long, DynamicObject> existsStrategies, Set<Long> temp, long newGroupId, long newCompanyId, String strategyType) {
        final Set<Long> groupAndComId = Sets.newHashSetWithExpectedSize(2);
        if (newGroupId != 0 && !temp.contains(newGroupId)) {
            groupAndComId.add(newGroupId);
        }

        if (newCompanyId != 0 && !temp.contains(newCompanyId)) {
            groupAndComId.add(newCompanyId);
        }

        if (!CollectionUtils.isEmpty(groupAndComId)) {

            DynamicObject[] strategies;
            if ("org".equals(strategyType)) {
                strategies = StrategyServiceHelper.loadOrgStrategyByOrgTeamIdList(groupAndComId);
            } else {
                strategies = StrategyServiceHelper.loadEmpStrategyByOrgTeamIdList(groupAndComId);
            }

            existsStrategies.putAll(
                Arrays.stream(strategies)
                    .collect(Collectors.toMap(dy -> dy.getLong("orgteam.id"), Function.identity())));
        }
    }

    /**
     * Indexes a strategy's entries by business field id; two entries with the same business field
     * make toMap throw.
     */
    private static Map<Long, DynamicObject> getEntryMap(DynamicObject strategy) {
        final DynamicObjectCollection entries = strategy.getDynamicObjectCollection("entryentity");
        return entries.stream()
                .collect(
                        Collectors.toMap(dy -> dy.getLong("bussinessfield.id"), Function.identity()));
    }

    /**
     * Finds all subordinates at any depth for each org, using current-version rows of the admin
     * org structure project. For example, an org with long number A!B matches A!B!C and A!B!C!D
     * but not A!B itself or A!BX, because the pattern is the long number plus "!" and a wildcard.
     * If no structure rows are found for the given orgs, an empty map is returned.
     */
    private static Map<Long, List<InitStrategyOrgModel>> getSubOrgIdIncludeGrand(Set<Long> orgIds, Boolean isDisable) {

        //当前部门下的所有下级部门
        final QFilter orgIdFilter = new QFilter("adminorg.id", QCP.in, orgIds);
        final QFilter currentVersionFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        // currentVersionFilter is extended here and reused in the second query, so subordinates
        // are also limited to current rows of the same project.
        currentVersionFilter.and("structproject", QCP.equals, ManageStrategyConstants.ADMINORG_STRUCT_PROJECT);

        final DynamicObject[] orgStructs = HRBaseDaoFactory.getInstance("haos_adminorgstruct").query(
                "adminorg.id,structlongnumber", new QFilter[]{orgIdFilter, currentVersionFilter});

        if (ObjectUtils.isEmpty(orgStructs)) {
            return Maps.newHashMapWithExpectedSize(16);
        }

        QFilter longNumberFilter = null;
        for (DynamicObject orgStruct : orgStructs) {
            final String longNumber = orgStruct.getString("structlongnumber");
            final QFilter tempFilter = new QFilter("structlongnumber", QCP.like, longNumber + "!" + "%");
            if (longNumberFilter == null) {
                longNumberFilter = tempFilter;
            } else {
                longNumberFilter.or(tempFilter);
            }
        }

        QFilter[] filters;
        // With isDisable true, disabled subordinates are kept. Otherwise only orgs whose enable
        // value is "1" or "10" remain.
        if (isDisable) {
            filters = new QFilter[]{longNumberFilter, currentVersionFilter};
        } else {
            final QFilter enableFilter = new QFilter("adminorg.enable", QCP.in, Arrays.asList("1", "10"));
            filters = new QFilter[]{longNumberFilter, enableFilter, currentVersionFilter};
        }
        final String select = "adminorg.id,adminorg,parentorg,structlongnumber";
        final DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance("haos_adminorgstruct")
            .queryColl(select, filters, null);

        // The like query returns the subordinates of all orgs together; getAdminOrg splits them
        // back out per org.
        final Map<Long, List<InitStrategyOrgModel>> result = getAdminOrg(orgStructs, dyColl, "adminorg", "parentorg");

        LOG.info("getSubOrgIdIncludeGrand() result:{}", result);
        return result;
    }

    /**
     * Groups the rows of dyColl under each org in orgStructs whose long number they extend, and
     * sorts each group by getLevel. orgTeamkey is read as the key plus ".id" from orgStructs but
     * as the plain key from dyColl. When an org has several structure rows, the first long number
     * is used. Each org scans all of dyColl, so an org with no matches maps to an empty list.
     */
    public static Map<Long, List<InitStrategyOrgModel>> getAdminOrg(DynamicObject[] orgStructs,
                                                                    DynamicObjectCollection dyColl, String orgTeamkey, String parentKey) {
        Map<Long, String> orgId2LongNumber =
                Arrays.stream(orgStructs)
                        .collect(
                                Collectors.toMap(
                                        dy -> dy.getLong(orgTeamkey + ".id"),
                                        dy -> dy.getString("structlongnumber"),
                                        (x1, x2) -> x1));

        Map<Long, List<InitStrategyOrgModel>> result =
                Maps.newHashMapWithExpectedSize(dyColl.size());

        orgId2LongNumber.forEach(
                (orgId, longNumber) -> {
                    List<InitStrategyOrgModel> subs = Lists.newArrayListWithExpectedSize(16);
                    for (DynamicObject object : dyColl) {
                        // Excludes the org itself. Any row whose long number starts with the org's
                        // long number followed by "!" counts as a subordinate.
                        if (!orgId.equals(object.getLong(orgTeamkey))
                                && object.getString("structlongnumber").startsWith(longNumber + "!")) {
                            InitStrategyOrgModel model =
                                    new InitStrategyOrgModel(
                                            object.getLong(orgTeamkey),
                                            object.getString("structlongnumber"),
                                            object.getLong(parentKey));
                            subs.add(model);
                        }
                    }
                    // 按层级排序 使上级在集合中排在下级前 以便下级取值到上级新策略
                    result.put(
                            orgId,
                            subs.stream()
                                    .sorted(Comparator.comparing(InitStrategyOrgModel::getLevel))
                                    .collect(Collectors.toList()));
                });
        return result;
    }

    /**
     * Flattens every subordinate list into one id set; an org that sits under several changed orgs
     * appears once.
     */
    private static Set<Long> collectOrgTeamIds(Map<Long, List<InitStrategyOrgModel>> org2Subs) {
        return org2Subs.values().stream()
            .flatMap(Collection::stream)
            .map(InitStrategyOrgModel::getId)
            .collect(Collectors.toSet());
    }

    /**
     * Loads both strategy types for the same ids into maps keyed by org team id under "org" and
     * "emp", the same keys batchModifyStrategyByOrg passes as strategyType. A second strategy for
     * the same org team makes toMap throw.
     */
    private static Map<String, Map<Long, DynamicObject>> getStrategies(Set<Long> allOrgTeamIds) {
        final Map<String, Map<Long, DynamicObject>> business2Strategies =
            Maps.newHashMapWithExpectedSize(2);

        final DynamicObject[] orgStrategies =
            StrategyServiceHelper.loadOrgStrategyByOrgTeamIdList(allOrgTeamIds);
        business2Strategies.put(
            "org",
            Arrays.stream(orgStrategies)
                .collect(
                    Collectors.toMap(
                        dy -> dy.getLong("orgteam.id"), Function.identity())));

        final DynamicObject[] empStrategies =
            StrategyServiceHelper.loadEmpStrategyByOrgTeamIdList(allOrgTeamIds);
        business2Strategies.put(
            "emp",
            Arrays.stream(empStrategies)
                .collect(
                    Collectors.toMap(
                        dy -> dy.getLong("orgteam.id"), Function.identity())));
        return business2Strategies;
    }

    /**
     * Returns (group id, company id), each 0 when its flag is false or its lookup found nothing.
     * An org whose new type is group or company is its own group or company; otherwise the owning
     * org is looked up from the org id. For example, old type company and new type group give
     * group = the org's own id and a company taken from getOnlyCompanyByAdminOrgId.
     */
    private static Pair<Long, Long> getNewGroupAndCompany(ModifyStrategyModel param, boolean group, boolean company) {
        long newGroupId = 0;
        long newCompanyId = 0;
        // 变更新的集团，原有的集团
        if (group) {
            // 最新组织类型是集团 直接用 现组织作为集团
            if (ManageStrategyConstants.ADMINORG_TYPE_GROUP.equals(param.getOrgTypeId())) {
                newGroupId = param.getId();
            } else {
                // 最新组织类型不是集团时 查询当前部门所属的集团
                final DynamicObject newGroup =
                        StrategyServiceHelper.getCompanyByAdminOrgId(param.getId(), true);
                if (Objects.isNull(newGroup)) {
                    LOG.error("setEntryInheritedOrgByType() get new group is null");
                } else {
                    newGroupId = newGroup.getLong("id");
                }
            }
        }

        // 变更新的公司，原有的公司
        if (company) {
            // 最新组织类型是公司 直接用 现组织作为公司
            if (ManageStrategyConstants.ADMINORG_TYPE_COMPANY.equals(param.getOrgTypeId())) {
                newCompanyId = param.getId();
            } else {
                // 最新组织类型不是公司时 查询当前部门所属的公司
                final DynamicObject newCompany = StrategyServiceHelper.getOnlyCompanyByAdminOrgId(param.getId(), true);
                if (Objects.isNull(newCompany)) {
                    LOG.error("setEntryInheritedOrgByType() get new company is null");
                } else {
                    newCompanyId = newCompany.getLong("id");
                }
            }
        }
        return Pair.of(newGroupId, newCompanyId);
    }


    /**
     * Each call builds a new result: success, message "success" and an empty return code. Callers
     * change it to report failures.
     */
    public static HRMServiceResult getResult() {
        HRMServiceResult result = new HRMServiceResult();
        result.setSuccess(true);
        result.setMessage("success");
        result.setReturnCode("");
        return result;
    }
}
