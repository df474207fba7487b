/*
 * Works out which organization or team history ids a user may reach through the org-team dimension
 * of their data permission rules. Dimension values are first gathered per role or per user-role
 * relation from cached data range groups. getAuthorizedOrgTeams then tags each value with its
 * org's own classification, loads the cross-classification configuration through a daily cache,
 * and sends every requested classification down either the single-classification path or the
 * cross-classification path. Selections that include sub-levels are widened down the tree by
 * matching long numbers that extend a parent's long number plus "!", and every path adds into one
 * shared result set. A date window turns each reached org into its history id, or 0 when it falls
 * outside, and zeros are dropped at the end.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.check.PermDimDataCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.common.constants.MethodSource;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;
import kd.hr.hrcs.common.model.OrgInfo;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * The class keeps no mutable fields; getCroConfig4Cache reads and writes the permission cache
 * through HRPermCacheMgr.
 */
public class HRBaseOrgServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HRBaseOrgServiceHelper.class);

    /**
     * 获取包含组织团队字段角色规则
     */
    public static Map<String, RoleRuleInfo> getRoleOrgTeamDim(Map<String, List<RoleRuleInfo>> roleDimPropRelat) {
        // Keyed by the outer map's key, and keys with no "orgteam" rule are absent. When one list
        // holds several such rules, put overwrites, so the last one in list order wins.
        Map<String, RoleRuleInfo> result = Maps.newHashMapWithExpectedSize(16);
        if(CollectionUtils.isEmpty(roleDimPropRelat)) {
            return result;
        }
        for (Map.Entry<String, List<RoleRuleInfo>> entry : roleDimPropRelat.entrySet()) {
            List<RoleRuleInfo> roleRuleInfoList = entry.getValue();
            for (RoleRuleInfo roleRuleInfo : roleRuleInfoList) {
                if(HRStringUtils.equals("orgteam", roleRuleInfo.getDimensionType())) {
                    result.put(entry.getKey(), roleRuleInfo);
                }
            }
        }
        return result;
    }

    /**
     * 根据角色信息获取角色维度维值
     */
    public static Map<String, List<DimValue>> getRoleDimValue(List<UserRoleInfo> userRoleInfoList, String appId, String entityNumber,
                                                                      Long dimId) {
        // The function id comes from the app and entity through the cached lookup, and it scopes
        // which dimension value groups are read for the roles.
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        Set<String> roleIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> relationIds = Sets.newHashSetWithExpectedSize(userRoleInfoList.size());
        userRoleInfoList.forEach(userRole -> {
            roleIds.add(userRole.getRoleId());
            relationIds.add(userRole.getRelatId());
        });
        // Only dimId is requested, and the returned map is keyed by role id.
        Map<String, List<DimValueGroup>> roleDimGroupMap = DataRangeServiceHelperWithCache.getRoleDimValGroupWithCache(roleIds, funcId,
                Collections.singleton(dimId));
        LOGGER.info("HRDataPermService getEntityDimValueByRelation dimId:{},roleDimGroupMap:{}", dimId, roleDimGroupMap);
        Map<String, List<DimValue>> result = Maps.newHashMapWithExpectedSize(roleDimGroupMap.size());

        // Each role's groups are flattened into one list in group order, with duplicates kept; a
        // role with two groups holding 2 and 3 values for dimId ends up with 5 values.
        for (Map.Entry<String, List<DimValueGroup>> entry : roleDimGroupMap.entrySet()) {
            List<DimValue> dimValues = Lists.newArrayListWithExpectedSize(16);
            for (DimValueGroup group : entry.getValue()) {
                dimValues.addAll(group.getDimValuesMap().get(dimId));
            }
            result.put(entry.getKey(), dimValues);
        }
        return result;
    }

    /**
     * Same flattening as getRoleDimValue, but groups are read by user-role relation id instead of
     * role id, so the result is keyed by relation id.
     */
    public static Map<Long, List<DimValue>> getUserRoleDimValue(List<UserRoleInfo> userRoleInfoList, String appId, String entityNumber,
                                                   Long dimId) {
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        Set<String> roleIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> relationIds = Sets.newHashSetWithExpectedSize(userRoleInfoList.size());
        userRoleInfoList.forEach(userRole -> {
            roleIds.add(userRole.getRoleId());
            relationIds.add(userRole.getRelatId());
        });
        Map<Long, List<DimValueGroup>> userRoleDimGroupMap = DataRangeServiceHelperWithCache.getUserRoleDimValGroupWithCache(relationIds, funcId,
                Collections.singleton(dimId));
        LOGGER.info("HRDataPermService getEntityDimValueByRelation dimId:{},userRoleDimGroupMap:{}", dimId, userRoleDimGroupMap);
        Map<Long, List<DimValue>> result = Maps.newHashMapWithExpectedSize(userRoleDimGroupMap.size());

        for (Map.Entry<Long, List<DimValueGroup>> entry : userRoleDimGroupMap.entrySet()) {
            List<DimValue> dimValues = Lists.newArrayListWithExpectedSize(16);
            for (DimValueGroup group : entry.getValue()) {
                dimValues.addAll(group.getDimValuesMap().get(dimId));
            }
            result.put(entry.getKey(), dimValues);
        }
        return result;
    }

    /**
     * 过滤数据权限维度角色规则，按权限项区分列表或F7来源
     */
    public static void filterDimAuthRange(Map<String, List<RoleRuleInfo>> roleDimPropRelat, String permItemId) {
        // The fixed permission item id selects the list source; any other id, including null,
        // falls back to the F7 source.
        if("47150e89000000ac".equals(permItemId)) {
            PermDimDataCheckService.filterDimAuthRange(roleDimPropRelat, MethodSource.METHOD_LIST.getCode());
        } else {
            PermDimDataCheckService.filterDimAuthRange(roleDimPropRelat, MethodSource.METHOD_F7.getCode());
        }
    }

    /**
     * Prefix of every cross-classification cache key; it is the same text as the entity number
     * queried on a cache miss.
     */
    private static final String croCfgCache = "hrcs_crossot";

    /**
     * 获取跨组织数据分类配置
     */
    public static List<Map<Long, Long>> getCroConfig4Cache(List<Long> dimCrossList) {
        // Shares the cache type used for role dimension values, so these entries are told apart
        // only by their key.
        String cacheType = HRPermCacheMgr.getType4RoleDimValue();
        // The list's toString is appended, so [10, 20] gives the key hrcs_crossot[10, 20]; order
        // matters, and [20, 10] is cached under a different key.
        String cacheKey = croCfgCache + dimCrossList;
        // The cache key includes dimCrossList, so each filtered list is cached separately for the
        // rest of the day.
        String cacheVal = HRPermCacheMgr.getCache(cacheType, cacheKey);
        LOGGER.info("getCroConfig4Cache:{}", cacheVal);
        // On a miss every row of the configuration entity is read, since the filter is null, and
        // getCrsCfg keeps only the requested classifications.
        if(HRStringUtils.isEmpty(cacheVal)) {
            HRBaseServiceHelper crossHelper = new HRBaseServiceHelper("hrcs_crossot");
            DynamicObject[] otClasses = crossHelper.queryOriginalArray("otclass, crossotclass",
                    null);
            List<Map<Long, Long>> otClassesList= getCrsCfg(otClasses, dimCrossList);
            // An empty result is not cached, so classifications without any configuration row are
            // queried again on every call.
            if(!CollectionUtils.isEmpty(otClassesList)) {
                HRPermCacheMgr.putCacheToday(cacheType, cacheKey, SerializationUtils.toJsonString(otClassesList));
            }
            return otClassesList;
        }
        // Cached JSON comes back with text or numeric keys and numeric values, so each entry is
        // rebuilt as one single-entry Long map per key.
        List<Map<Object, Number>> cacheList = SerializationUtils.fromJsonStringToList(cacheVal, Map.class);
        List<Map<Long, Long>> targetList = Lists.newArrayListWithExpectedSize(cacheList.size());
        for (Map<Object, Number> longMap : cacheList) {
            longMap.forEach((key, value) -> {
                Map<Long, Long> targetMap = new HashMap<>(1);
                // String.valueOf makes text and numeric keys parse alike, so a cached entry
                // {"10":30} becomes {10=30}, the same shape that is built on a miss.
                targetMap.put(Long.parseLong(String.valueOf(key)), value.longValue());
                targetList.add(targetMap);
            });
        }
        return targetList;
    }

    /**
     * 获取跨组织数据分类配置
     */
    private static List<Map<Long, Long>> getCrsCfg(DynamicObject[] otClasses, List<Long> dimCrossList) {
        // A null query result yields an empty list.
        if(Objects.isNull(otClasses)) {
            return Lists.newArrayList();
        }
        List<Map<Long, Long>> result = Lists.newArrayListWithExpectedSize(otClasses.length);
        // Output follows dimCrossList order and takes the first row whose otclass matches;
        // classifications without a row are skipped, and a repeated classification yields a
        // repeated entry. For [10, 20] and one row 10→30 the result is [{10=30}].
        for (Long dimCro : dimCrossList) {
            Optional<DynamicObject> otClass = Arrays.stream(otClasses)
                    .filter(it -> it.getLong("otclass") == dimCro).findFirst();
            if(otClass.isPresent()) {
                Map<Long, Long> objMap = Maps.newHashMapWithExpectedSize(1);
                objMap.put(otClass.get().getLong("otclass"), otClass.get().getLong("crossotclass"));
                result.add(objMap);
            }
        }
        return result;
    }

    /**
     * 根据启用日期，禁用日期，剔除非岗生效组织或团队
     */
    public static Set<Long> getAuthorizedOrgTeams(List<Long> dimCrossList,
                                                  List<DimValue> dimValues, Date bsedTime,
                                                  Date bsledTime) {
        LOGGER.info("HRDataPermService getAuthorizedOrgTeams dimCrossList:{} ,dimValues:{},bsedTime:{},bsledTime:{}",
                dimCrossList, dimValues, bsedTime, bsledTime);
        //允许他组织角色数据分配配置
        Map<Long, Long> otClassMap = Maps.newHashMapWithExpectedSize(16);
        List<Map<Long, Long>> croConfig4Cache = getCroConfig4Cache(dimCrossList);
        croConfig4Cache.forEach(otClassMap::putAll);

        // Every dimension value must hold a numeric org id as text, otherwise parsing throws
        // NumberFormatException.
        Set<Long> dimIdSet = dimValues.stream().map(it -> Long.parseLong(it.getDimVal())).collect(Collectors.toSet());
        // Each org found is matched back to every dimension value carrying its id, and its
        // classification is stored as that value's self classification, which dealSelfOrg and
        // dealCroOrg compare with the rule's own classification.
        List<OrgInfo> dimIdList = HRDataPermServiceHelper.getOrgTeamList(dimIdSet, false, Lists.newArrayList());
        for (OrgInfo org : dimIdList) {
            List<DimValue> dimValueLst = dimValues.stream().filter(it -> org.getId().equals(Long.parseLong(it.getDimVal())))
                    .collect(Collectors.toList());
            for (DimValue dv : dimValueLst) {
                dv.setSelfOtClassify(org.getOtclassify());
            }
        }
        Set<Long> allQFilterOrgSet = Sets.newHashSetWithExpectedSize(16);

        // A missing or zero configuration selects the single-classification path. With
        // configuration {10=30} and dimCrossList [10, 20], 10 goes to dealCroOT with 30 and 20
        // goes to dealNotCroOT.
        for (Long croCla : dimCrossList) {
            Long configCro = otClassMap.get(croCla);
            // 单一组织规则
            if(Objects.isNull(configCro) || configCro == 0) {
                dealNotCroOT(dimValues, croCla, allQFilterOrgSet,bsedTime, bsledTime);
                continue;
            }
            // 跨组织规则
            dealCroOT(dimValues, croCla, configCro, allQFilterOrgSet,bsedTime, bsledTime);
        }
        LOGGER.info("HRDataPermService getAuthorizedOrgTeams allQFilterOrgSet:{} ", allQFilterOrgSet);
        // 0 is what getOtOrgId returns for an org outside the date window, so removing it leaves
        // only reachable history ids.
        return allQFilterOrgSet.stream().filter(it -> !it.equals(0L)).collect(Collectors.toSet());
    }

    /**
     * Values of croCla are split by their contains-sub flag, and each id set is loaded limited to
     * croCla, the first with true and the second with false. Both lists are merged so the two
     * helpers below can pick their own members from one list.
     */
    private static void dealNotCroOT(List<DimValue> dimValues, Long croCla,
                                     Set<Long> allQFilterOrgSet,Date bsedTime,Date bsledTime) {
        // 选一个组织分类 或 包含下级
        Set<Long> containsSub = dimValues.stream().filter(el -> el.isContainsSub() && el.getOtClassify().equals(croCla))
                .map(dimValue -> Long.parseLong(dimValue.getDimVal())).collect(Collectors.toSet());
        Set<Long> notContainsSub = dimValues.stream().filter(el -> !el.isContainsSub() && el.getOtClassify().equals(croCla))
                .map(dimValue -> Long.parseLong(dimValue.getDimVal())).collect(Collectors.toSet());
        List<OrgInfo> containSubList = HRDataPermServiceHelper.getOrgTeamList(containsSub, true, Lists.newArrayList(croCla));
        List<OrgInfo> notContainSubList = HRDataPermServiceHelper.getOrgTeamList(notContainsSub, false, Lists.newArrayList(croCla));
        containSubList.addAll(notContainSubList);

        // 包含下级权限
        Set<Long> containNotSubSet = getAdminNotSub(containSubList, notContainsSub,bsedTime,bsledTime);
        Set<Long> containSubSet = getAdminSub(containSubList, dimValues, croCla,bsedTime,bsledTime);

        allQFilterOrgSet.addAll(containNotSubSet);
        allQFilterOrgSet.addAll(containSubSet);
    }


    /**
     * An empty org list gives an empty set; otherwise the croCla orgs are the candidates, and the
     * contains-sub selections are looked up among the loaded orgs before expansion.
     */
    private static Set<Long> getAdminSub(List<OrgInfo> containSubList, List<DimValue> dimValues, Long croCla,Date bsedTime,Date bsledTime) {
        if(containSubList.size() == 0) {
            return Sets.newHashSet();
        }
        List<OrgInfo> croOrgList = containSubList.stream().filter(el -> el.getOtclassify().equals(croCla)).collect(Collectors.toList());
        List<DimValue> containsSub = dimValues.stream().filter(el -> el.isContainsSub() && el.getOtClassify().equals(croCla)).collect(Collectors.toList());
        List<OrgInfo> croOtSubList = getOrgInfosById(containSubList, containsSub);
        return getOrgByLongNumber(croOrgList, croOtSubList,bsedTime,bsledTime);
    }

    /**
     * For each selected org, its own history id and those of candidates strictly below it are
     * added, each through the date window. The "!" suffix matters: for the long number A!B, A!B!C
     * matches but the sibling A!BC does not.
     */
    private static Set<Long> getOrgByLongNumber(List<OrgInfo> croOrgList,
                                                 List<OrgInfo> croOtSubList,Date bsedTime,Date bsledTime) {
        Set<Long> croOtSubSet = Sets.newHashSetWithExpectedSize(16);
        for (OrgInfo croOrg : croOtSubList) {
            List<OrgInfo> otSub = croOrgList.stream().filter(it -> it.getLongNumber()
                    .startsWith(croOrg.getLongNumber() + "!")).collect(Collectors.toList());
            //当前组织本身
            croOtSubSet.add(getOtOrgId(croOrg,bsedTime,bsledTime));
            //当前组织下级
            if (!CollectionUtils.isEmpty(otSub)) {
                croOtSubSet.addAll(otSub.stream().map(it -> getOtOrgId(it,bsedTime,bsledTime)).collect(Collectors.toSet()));
            }
        }
        return croOtSubSet;
    }

    /**
     * Same long-number walk as getOrgByLongNumber, but returns the OrgInfo objects with no date
     * check. The list can hold duplicates: if A and A!B are both selected, A!B appears once under
     * A and once as itself, and callers absorb this by collecting ids into sets.
     */
    private static List<OrgInfo> getOTByLongNumber(List<OrgInfo> croOrgList,
                                                   List<OrgInfo> croOtSubList) {
        List<OrgInfo> otSubList = Lists.newArrayListWithExpectedSize(croOrgList.size());
        for (OrgInfo croOrg : croOtSubList) {
            List<OrgInfo> otSub = croOrgList.stream().filter(it -> it.getLongNumber()
                    .startsWith(croOrg.getLongNumber() + "!")).collect(Collectors.toList());
            // 该组织
            otSubList.add(croOrg);
            // 组织下级
            if (!CollectionUtils.isEmpty(otSub)) {
                otSubList.addAll(otSub);
            }
        }
        return otSubList;
    }

    /**
     * Keeps each loaded org whose id was selected without sub-levels and maps it through the date
     * window; an empty list gives an empty set.
     */
    private static Set<Long> getAdminNotSub(List<OrgInfo> containSubList, Set<Long> notContainsSub,Date bsedTime,Date bsledTime) {
        if(containSubList.size() == 0) {
            return Sets.newHashSet();
        }
        List<OrgInfo> notSubOrgs = containSubList.stream().filter(it -> notContainsSub.contains(it.getId()))
                .collect(Collectors.toList());
        return notSubOrgs.stream().map(it -> getOtOrgId(it,bsedTime, bsledTime)).collect(Collectors.toSet());
    }

    /**
     * Returns the history id when both query dates are empty, or when the query range lies inside
     * the org's effective range, with the start not before the org's start and the end not after
     * its end; otherwise it returns 0. For an org effective on days 1 to 100, a query of days 10
     * to 20 returns the id, while days 90 to 110 returns 0.
     */
    public static Long getOtOrgId(OrgInfo orgInfo,Date bsedTime,
                                  Date bsledTime) {
        // 未指定日期，或查询日期范围落在组织有效日期范围之内 返回组织团队
        if(HRObjectUtils.isEmpty(bsedTime) && HRObjectUtils.isEmpty(bsledTime) ||
                (bsedTime.compareTo(orgInfo.getBsedTime()) >= 0 && bsledTime.compareTo(orgInfo.getBsledTime()) <= 0)) {
            return orgInfo.getOrgTeamHisId();
        }
        return 0L;
    }

    /**
     * 允许他组织数据分配
     */
    private static void dealCroOT(List<DimValue> dimValues, Long selfOtCla, Long croOtCla,
                                  Set<Long> allQFilterOrgSet,Date bsedTime,Date bsledTime) {
        // Both steps only add to the shared set and neither reads it, so their order does not
        // change the result.
        dealCroOrg(dimValues, selfOtCla, croOtCla, allQFilterOrgSet,bsedTime,bsledTime);
        dealSelfOrg(dimValues, selfOtCla, allQFilterOrgSet,bsedTime,bsledTime);

    }

    /**
     * Handles values whose org lies in the rule's own classification, so no cross step is needed.
     */
    private static void dealSelfOrg(List<DimValue> dimValues, Long selfOtCla,
                                    Set<Long> allQFilterOrgSet,Date bsedTime,Date bsledTime) {
        // otClassify selfOtClassify相等
        List<DimValue> dimValuesTag = dimValues.stream().filter(el -> el.getOtClassify().equals(selfOtCla)
                && el.getSelfOtClassify().equals(selfOtCla)).collect(Collectors.toList());

        if(CollectionUtils.isEmpty(dimValuesTag)) {
            return;
        }
        List<DimValue> otSubList = Lists.newArrayListWithExpectedSize(16);
        List<DimValue> otSelfList = Lists.newArrayListWithExpectedSize(16);
        for (DimValue dv : dimValuesTag) {
            if(dv.isContainsSub()) {
                otSubList.add(dv);
            } else {
                otSelfList.add(dv);
            }
        }
        // 包含下级权限 & 不包含下级权限
        Set<Long> totalIdSet = dimValuesTag.stream().map(it -> Long.parseLong(it.getDimVal())).collect(Collectors.toSet());
        List<OrgInfo> otSubLst = HRDataPermServiceHelper.getOrgTeamList(totalIdSet, true, Lists.newArrayList(selfOtCla));

        // getOTNotSub receives the values without sub-levels and getOTSub receives those with
        // them.
        Set<Long> containNotSubSet = getOTNotSub(otSubLst, otSelfList,bsedTime, bsledTime);
        Set<Long> containSubSet = getOTSub(otSubLst, otSubList, selfOtCla,bsedTime,bsledTime);
        allQFilterOrgSet.addAll(containNotSubSet);
        allQFilterOrgSet.addAll(containSubSet);
    }

    /**
     * Mirrors getAdminSub without its empty check: the selfOtCla orgs are the candidates,
     * selections are looked up by id, and getOrgByLongNumber adds each selection and its
     * descendants.
     */
    private static Set<Long> getOTSub(List<OrgInfo> otSubLst, List<DimValue> otSelfList, Long selfOtCla,
                                      Date bsedTime,Date bsledTime) {
        List<OrgInfo> croOrgList = otSubLst.stream().filter(it -> it.getOtclassify().equals(selfOtCla)).collect(Collectors.toList());
        List<OrgInfo> croOtSubList = getOrgInfosById(otSubLst, otSelfList);
        return getOrgByLongNumber(croOrgList, croOtSubList,bsedTime,bsledTime);
    }

    /**
     * Selected ids are looked up first, then every loaded org carrying one of those ids is kept
     * and passed through the date window.
     */
    private static Set<Long> getOTNotSub(List<OrgInfo> otSubLst, List<DimValue> otNSubList,Date bsedTime,Date bsledTime) {
        List<OrgInfo> otNSub = getOrgInfosById(otSubLst, otNSubList);
        Set<Long> otNSubIdSet = otNSub.stream().map(OrgInfo::getId).collect(Collectors.toSet());
        List<OrgInfo> notSubOrgs = otSubLst.stream()
                .filter(it -> otNSubIdSet.contains(it.getId())).collect(Collectors.toList());
        // 不包含下级直接从此结构赋权限
        return notSubOrgs.stream().map(it -> getOtOrgId(it,bsedTime,bsledTime)).collect(Collectors.toSet());
    }

    /**
     * 带跨组织组织处理逻辑
     */
    private static void dealCroOrg(List<DimValue> dimValues, Long selfOtCla, Long croOtCla,
                                   Set<Long> allQFilterOrgSet,Date bsedTime,
                                   Date bsledTime) {
        // Handles values whose rule belongs to selfOtCla while the selected org belongs to the
        // configured cross classification. The reachable orgs are the selfOtCla orgs below those
        // cross-classification orgs; they are gathered in fidSet and added to the shared set only
        // at the end.
        Set<Long> fidSet = Sets.newHashSetWithExpectedSize(16);
        List<DimValue> orgSubAndOtSub = Lists.newArrayListWithExpectedSize(16);
        List<DimValue> orgSelfAndOtSub = Lists.newArrayListWithExpectedSize(16);
        List<DimValue> orgSubAndOtSelf = Lists.newArrayListWithExpectedSize(16);
        List<DimValue> orgSelfAndOtSelf = Lists.newArrayListWithExpectedSize(16);
        // otClassify selfOtClassify 不相等
        List<DimValue> dimValuesCroTag = dimValues.stream().filter(el -> el.getOtClassify().equals(selfOtCla)
                && el.getSelfOtClassify().equals(croOtCla)).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(dimValuesCroTag)) {
            return;
        }
        // The four branches cover every combination of the admin contains-sub and contains-sub
        // flags, so each value lands in exactly one list.
        for (DimValue dv : dimValuesCroTag) {
            if(dv.isAdminContainsSub() && dv.isContainsSub()) {
                // org包含下级 ot包含下级
                orgSubAndOtSub.add(dv);
            } else if (!dv.isAdminContainsSub() && dv.isContainsSub()) {
                // org不包含下级 ot包含下级
                orgSelfAndOtSub.add(dv);
            } else if (dv.isAdminContainsSub() && !dv.isContainsSub()) {
                // org包含下级 ot不包含下级
                orgSubAndOtSelf.add(dv);
            } else if (!dv.isAdminContainsSub() && !dv.isContainsSub()) {
                // org不包含下级 ot不包含下级
                orgSelfAndOtSelf.add(dv);
            }
        }
        List<DimValue> orgSubFLevel = Lists.newArrayListWithExpectedSize(16);
        orgSubFLevel.addAll(orgSubAndOtSub);
        orgSubFLevel.addAll(orgSelfAndOtSub);
        // Values with the contains-sub flag are loaded with both classifications allowed, so
        // getOTFirstLevel sees the cross-classification orgs and the selfOtCla orgs beneath them.
        if(!CollectionUtils.isEmpty(orgSubFLevel)) {
            Set<Long> croOrgSubSet = orgSubFLevel.stream().map(el -> Long.parseLong(el.getDimVal())).collect(Collectors.toSet());
            List<OrgInfo> containSubList = HRDataPermServiceHelper.getOrgTeamList(croOrgSubSet,
                    true, Lists.newArrayList(selfOtCla, croOtCla));
            Set<Long> firstLevelOrg = getOTFirstLevel(containSubList, orgSubAndOtSub, orgSelfAndOtSub,
                    croOtCla, selfOtCla,bsedTime,bsledTime);
            fidSet.addAll(firstLevelOrg);
        }

        Set<DimValue> otSelftSub = Sets.newHashSetWithExpectedSize(orgSelfAndOtSelf.size() + orgSubAndOtSelf.size());
        otSelftSub.addAll(orgSelfAndOtSelf);
        otSelftSub.addAll(orgSubAndOtSelf);
        // ot不包含下级
        if(!CollectionUtils.isEmpty(otSelftSub)) {
            Set<Long> croOrgNotSub = otSelftSub.stream().map(el -> Long.parseLong(el.getDimVal())).collect(Collectors.toSet());
            List<OrgInfo> orgNotSubList = HRDataPermServiceHelper.getOrgTeamList(croOrgNotSub,
                    true, Lists.newArrayList(selfOtCla, croOtCla));
            // Cross-classification orgs selected with the admin contains-sub flag are widened to
            // their cross-classification descendants before their children are looked up.
            Set<Long> croOtSubSet = getCroOtSubSet(orgSubAndOtSelf, orgNotSubList, croOtCla);

            // 取出croOtSubSet下管理员顶层组织 otclassify = 申请部门分类
            Set<Long> firstLevelCroOtSubSet = orgNotSubList.stream()
                    .filter(el -> croOtSubSet.contains(el.getParent()) && el.getOtclassify().equals(selfOtCla))
                    .map(it -> getOtOrgId(it,bsedTime,bsledTime)).collect(Collectors.toSet());

            // Only direct children count here. A selfOtCla org whose parent is a selected
            // cross-classification org X is added, but one two levels below X is not, unlike the
            // contains-sub branch, which widens further.
            fidSet.addAll(firstLevelCroOtSubSet);
            // orgSelfAndOtSelf
            List<OrgInfo> croOrgList = orgNotSubList.stream()
                    .filter(el -> el.getOtclassify().equals(croOtCla)).collect(Collectors.toList());
            // Values with neither flag reach only their own cross-classification org, without
            // widening, and then that org's direct selfOtCla children.
            List<OrgInfo> croOtNSubList = getOrgInfosById(croOrgList, orgSelfAndOtSelf);
            Set<Long> croOtNSubSet = croOtNSubList.stream().map(OrgInfo::getId).collect(Collectors.toSet());
            // 取出croOtNSubSet下管理员顶层组织org.parent in croOtNSubSet and org.otclassify =
            // 申请部门分类
            Set<Long> firstLevelCroOtNotSubSet = orgNotSubList.stream()
                    .filter(el -> croOtNSubSet.contains(el.getParent()) && el.getOtclassify().equals(selfOtCla))
                    .map(it -> getOtOrgId(it,bsedTime,bsledTime)).collect(Collectors.toSet());
            fidSet.addAll(firstLevelCroOtNotSubSet);
        }

        allQFilterOrgSet.addAll(fidSet);
    }

    /**
     * 处理 包含下级 组织分类为 cro维值的组织分类 列表
     * @param containSubList 包含下级 所有组织
     * @param orgSubAndOtSub 选择包含下级组织
     * @param orgSelfAndOtSub 选择不包含下级组织
     * @param croOtCla 实绩组织分类
     */
    private static Set<Long> getOTFirstLevel(List<OrgInfo> containSubList,
                                             List<DimValue> orgSubAndOtSub, List<DimValue> orgSelfAndOtSub,
                                             Long croOtCla, Long selfOtCla,
                                             Date bsedTime,
                                             Date bsledTime) {
        // Results are history ids after the date window, so out-of-window orgs appear as 0 for
        // getAuthorizedOrgTeams to drop.
        Set<Long> totalIdSet = Sets.newHashSetWithExpectedSize(containSubList.size());
        // ot包含下级
        List<OrgInfo> crosOrgList = containSubList.stream().filter(el -> el.getOtclassify().equals(croOtCla))
                .collect(Collectors.toList());
        // Selections from orgSubAndOtSub are widened through their cross-classification
        // descendants, and selfOtCla orgs whose parent is any of them become first-level orgs.
        List<OrgInfo> croOtSubList = getOrgInfosById(crosOrgList, orgSubAndOtSub);
        List<OrgInfo> croOtSubs = getOTByLongNumber(crosOrgList, croOtSubList);
        Set<Long> croOtSub = croOtSubs.stream().map(OrgInfo::getId).collect(Collectors.toSet());
        List<OrgInfo> otFSubIdList = containSubList.stream()
                .filter(it -> croOtSub.contains(it.getParent()) && it.getOtclassify().equals(selfOtCla))
                .collect(Collectors.toList());

        // ot不包含下级
        List<OrgInfo> croOtNotSubList = getOrgInfosById(crosOrgList, orgSelfAndOtSub);
        // Selections from orgSelfAndOtSub are not widened; only selfOtCla orgs directly under the
        // selected org count.
        Set<Long> croOtNSub =croOtNotSubList.stream().map(OrgInfo::getId).collect(Collectors.toSet());
        List<OrgInfo> otFNSubIdList = containSubList.stream()
                .filter(it -> croOtNSub.contains(it.getParent()) && it.getOtclassify().equals(selfOtCla))
                .collect(Collectors.toList());
        // Both first-level lists are widened to every loaded descendant of any classification,
        // then only selfOtCla orgs are kept. For first-level P with descendants P!Q in selfOtCla
        // and P!R in the cross class, P and P!Q are returned.
        List<OrgInfo> totalList = Lists.newArrayListWithExpectedSize(otFSubIdList.size() + otFNSubIdList.size());
        totalList.addAll(otFSubIdList);
        totalList.addAll(otFNSubIdList);
        List<OrgInfo> otTNSubList = getOTByLongNumber(containSubList, totalList);
        Set<Long> otTNSubIdSet = otTNSubList.stream().filter(it -> it.getOtclassify().equals(selfOtCla))
                .map(it -> getOtOrgId(it,bsedTime,bsledTime))
                .collect(Collectors.toSet());
        totalIdSet.addAll(otTNSubIdSet);
        return totalIdSet;
    }

    /**
     * Parses the selected ids, dropping duplicates, and returns every org in otList that carries
     * one of them. Ids with no match are skipped, and output order follows the id set rather than
     * otList.
     */
    private static List<OrgInfo> getOrgInfosById(List<OrgInfo> otList, List<DimValue> dimOrgList) {
        Set<Long> croOtNotSub = dimOrgList.stream().map(el -> Long.parseLong(el.getDimVal())).collect(Collectors.toSet());
        List<OrgInfo> croOtNotSubList  = Lists.newArrayListWithExpectedSize(16);
        for (Long orgId : croOtNotSub) {
            List<OrgInfo> matchedOrgs = otList.stream().filter(it -> it.getId().equals(orgId)).collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(matchedOrgs)) {
                croOtNotSubList.addAll(matchedOrgs);
            }
        }
        return croOtNotSubList;
    }

    /**
     * Returns the ids of cross-classification orgs selected in orgSubAndOtSelf together with their
     * cross-classification descendants, for the direct-children lookup in dealCroOrg.
     */
    private static Set<Long> getCroOtSubSet(List<DimValue> orgSubAndOtSelf,
                                             List<OrgInfo> orgNotSubList, Long croOtCla) {
        List<OrgInfo> croOrgList = orgNotSubList.stream()
                .filter(el -> el.getOtclassify().equals(croOtCla)).collect(Collectors.toList());
        List<OrgInfo> croOtSubList = getOrgInfosById(croOrgList, orgSubAndOtSelf);// cro组织
        List<OrgInfo> otByLongNumber = getOTByLongNumber(croOrgList, croOtSubList);
        return otByLongNumber.stream().map(OrgInfo::getId).collect(Collectors.toSet());
    }
}
