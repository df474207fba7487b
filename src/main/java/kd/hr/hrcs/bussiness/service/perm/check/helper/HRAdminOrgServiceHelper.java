/*
 * Works out which administrative org units a user may access for an app, entity and permission
 * item, based on the user's role assignments. getAuthorizedAdminOrgArraysWithSubInfo reads the
 * roles and their dimension rules. It then takes the role-level and per-user org values, keeps
 * only the structure projects requested in customParam, and looks up their long structure numbers.
 * Finally it merges them for each role and project according to the custom and intersection flags.
 * The trimming step removes exact duplicates and units already covered by an ancestor that
 * includes subordinates, separately for each project. getAuthorizedAdminOrgs then either reports
 * full access, when the root is covered in every project, or expands the remaining entries into
 * concrete org ids within the requested effective dates.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.PermDimDataCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * 权限统一-行政组织权限服务 Helper
 */
public class HRAdminOrgServiceHelper {

    /**
     * Records, at info level, the role list and each early "return all" decision, so it can be
     * seen afterwards why a user got full access.
     */
    private static final Log LOGGER = LogFactory.getLog(HRAdminOrgServiceHelper.class);

    /**
     * 获取有权限行政组织
     *
     * @param userId       用户id
     * @param appId        应用编码
     * @param entityNum    实体编码
     * @param permItemId   分配权限id
     * @param propKey      属性编码
     * @param methodSource 方法来源
     * @param customParam  自定义信息( hr_dataperm_bsedtime:生效日期,hr_dataperm_bsledtime:失效日期,hr_dataperm_structprojectid:行政组织结构方案ID列表 )
     */
    public static AuthorizedOrgResult getAuthorizedAdminOrgs(Long userId, String appId, String entityNum, String permItemId,
                                                             String propKey, String methodSource, Map<String, Object> customParam) {
        // 获取权限行政组织
        AuthorizedOrgResultWithSub resultWithSub = getAuthorizedAdminOrgsWithSubInfoTrimRepeated(userId, appId, entityNum, permItemId, propKey, methodSource, customParam);
        // 全部权限
        if (resultWithSub.isHasAllOrgPerm()) {
            // Full access returns straight away, with no root check, date filtering or structure
            // expansion.
            return AuthorizedOrgResult.allOrg();
        }
        // 行政组织时间生效
        Date bsedTime = (Date) customParam.get("hr_dataperm_bsedtime");
        Date bsledTime = (Date) customParam.get("hr_dataperm_bsledtime");
        // The same project list drives the root coverage check and the dependency lookup, and it
        // must be the list the trimmed result was built from.
        List<Long> structFromParam = (List<Long>) customParam.get("hr_dataperm_structprojectid");
        // 每个方案都拥有根组织及下级时，视为全部权限
        if (isContainRootAndSub(structFromParam, resultWithSub.getHasPermOrgsWithSub())) {
            return AuthorizedOrgResult.allOrg();
        }
        // 获取结构项目依赖关系
        Map<Long, Long> structDependMap = OrgTeamStructProjectServiceHelper.queryDependStructProject(structFromParam);
        // 获取行政组织 id
        Set<Long> hasPermOrgIds = HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeams(structDependMap, convertOrgToDimVal(resultWithSub.getHasPermOrgsWithSub()), bsedTime, bsledTime);
        // A null expansion counts as no permitted orgs: an empty restricted result, not full
        // access.
        if (hasPermOrgIds == null) {
            return new AuthorizedOrgResult(false, Lists.newArrayListWithExpectedSize(0));
        }

        // 否则有权限，返回权限id
        return new AuthorizedOrgResult(false, Lists.newArrayList(hasPermOrgIds));
    }

    /**
     * 将带下级信息的组织权限转换为维度值
     */
    private static List<DimValue> convertOrgToDimVal(List<OrgSubInfo> orgInfos) {
        // A null or empty input gives an empty list, so callers never receive null.
        if (CollectionUtils.isEmpty(orgInfos)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        List<DimValue> dimValues = Lists.newArrayListWithExpectedSize(orgInfos.size());
        for (OrgSubInfo orgSubInfo : orgInfos) {
            // Only the org id, the include-subordinates flag and the structure project carry over.
            // The long numbers that were resolved earlier are not kept on the dimension value.
            DimValue dimValue = new DimValue(false, orgSubInfo.getOrgId().toString(), orgSubInfo.isContainsSub(), false);
            dimValue.setStructProjectId(orgSubInfo.getStructProjectId());
            dimValues.add(dimValue);
        }
        return dimValues;
    }

    /**
     * 获取权限行政组织(含多版本)
     *
     * @param userId       用户id
     * @param appId        应用编码
     * @param entityNum    实体编码
     * @param permItemId   分配权限id
     * @param propKey      属性编码
     * @param methodSource 方法来源
     * @param customParam  自定义信息( hr_dataperm_bsedtime:生效日期,hr_dataperm_bsledtime:失效日期,hr_dataperm_structprojectid:行政组织结构方案ID列表 )
     */
    public static AuthorizedOrgResultWithSub getAuthorizedAdminOrgArraysWithSubInfo(Long userId, String appId, String entityNum, String permItemId,
                                                                                    String propKey, String methodSource, Map<String, Object> customParam) {
        // 角色列表
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNum, permItemId);
        // Logs the full role list before anything is decided, so the inputs behind a later "return
        // all" can be traced.
        LOGGER.info("HRDataPermService getAuthorizedAdminOrgs userRoleInfoList:{}", userRoleInfoList);
        // A user with no roles for this permission item is treated as unrestricted, not as having
        // no access.
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            LOGGER.info("HRDataPermService getAuthorizedAdminOrgs roleList is empty,return all.");
            return new AuthorizedOrgResultWithSub(true);
        }

        // The function id narrows the role-to-dimension rule lookup on the next lines.
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNum);
        // Collecting into a set means a role assigned to the user more than once is checked only
        // once for its dimension.
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        // 角色与维度属性的关联规则
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds, appId, entityNum, funcId, propKey);
        // 按方法来源过滤维度授权范围
        PermDimDataCheckService.filterDimAuthRange(roleDimPropRelat, methodSource);
        // 从规则中取出行政组织和行政一对多维度
        Map<String, RoleRuleInfo> roleDimIdRelat = HRBaseOrgServiceHelper.getRoleOrgTeamDim(roleDimPropRelat);
        // If no role has an administrative org dimension rule, org data is not restricted at all.
        if (CollectionUtils.isEmpty(roleDimIdRelat)) {
            LOGGER.info("HRDataPermService getAuthorizedAdminOrgs roldDimIdRelat is null,return all.");
            return AuthorizedOrgResultWithSub.allOrg();
        }
        // 行政组织一对多 维度
        Long targetDimId = null;
        // Every role must relate to the dimension. One unrelated role widens the whole result to
        // all orgs. targetDimId ends up as the dimension of whichever role the set yields last.
        for (String roleId : roleIds) {
            if (roleDimIdRelat.get(roleId) == null) {
                LOGGER.info("HRDataPermService getAuthorizedAdminOrgs roleId:{}  donot relate dimension,return all.", roleId);
                return AuthorizedOrgResultWithSub.allOrg();
            }
            targetDimId = roleDimIdRelat.get(roleId).getDimensionId();
        }
        // 目标行政组织结构方案[ID]
        List<Long> adminStructProjectIds = (List<Long>) customParam.get("hr_dataperm_structprojectid");
        // 角色上获取行政一对多维度值
        Map<String, List<DimValue>> roleDimValueMap = HRBaseOrgServiceHelper.getRoleDimValue(userRoleInfoList, appId, entityNum, targetDimId);
        // 人员授权获取行政一对多维度值
        Map<Long, List<DimValue>> userRoleDimValueMap = HRBaseOrgServiceHelper.getUserRoleDimValue(userRoleInfoList, appId, entityNum, targetDimId);

        // Both maps are rewritten in place to hold only values from the requested projects. This
        // must happen before the long number query, so that only those projects are looked up.
        pickRoleAdminOrgData(roleDimValueMap, adminStructProjectIds);

        pickUserAdminOrgData(userRoleDimValueMap, adminStructProjectIds);

        // Keys have the form "structProjectId_orgId", the same form dim2OrgSubInfos builds when it
        // reads them.
        Map<String, DynamicObject> structLongNumberMap = queryStructLongNumberByStructAndIds(roleDimValueMap, userRoleDimValueMap);

        List<OrgSubInfo> resultWithSub = Lists.newArrayListWithExpectedSize(16);
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            // Set once per assignment: a role whose org list is empty after filtering puts no org
            // limit of its own.
            boolean isRoleAll = false;
            // 角色上未配置行政组织
            if (CollectionUtils.isEmpty(roleDimValueMap.get(userRoleInfo.getRoleId()))) {
                isRoleAll = true;
            }
            // 一个角色遍历多个行政方案
            for (Long structId : adminStructProjectIds) {
                // 允许自定义且取交集：角色范围与人员授权范围取交集
                if (userRoleInfo.getCustomenable() && userRoleInfo.isDataIntersection()) {
                    // 角色上的行政组织权限
                    List<OrgSubInfo> roleOrgs = dim2OrgSubInfos(roleDimValueMap.get(userRoleInfo.getRoleId()), structLongNumberMap, structId);
                    // 人员授权的行政组织权限
                    List<OrgSubInfo> userOrgs = dim2OrgSubInfos(userRoleDimValueMap.get(userRoleInfo.getRelatId()), structLongNumberMap, structId);
                    // With no org limit on the role, the intersection reduces to the user grant
                    // alone.
                    if (isRoleAll) {
                        resultWithSub.addAll(userOrgs);
                    } else {
                        // If either side is empty in this project, the intersection is empty and
                        // nothing is added for this structure.
                        if (CollectionUtils.isEmpty(roleOrgs) || CollectionUtils.isEmpty(userOrgs)) {
                            continue;
                        }
                        resultWithSub.addAll(adminOrgIntersect(roleOrgs, userOrgs));
                    }
                } else if (userRoleInfo.getCustomenable() && !userRoleInfo.isDataIntersection()) {
                    // 允许自定义且不取交集：取人员授权的行政组织
                    resultWithSub.addAll(dim2OrgSubInfos(userRoleDimValueMap.get(userRoleInfo.getRelatId()), structLongNumberMap, structId));
                } else {
                    // 不允许自定义：取角色上的行政组织
                    resultWithSub.addAll(dim2OrgSubInfos(roleDimValueMap.get(userRoleInfo.getRoleId()), structLongNumberMap, structId));
                }
            }
        }
        // The list may still hold repeats and covered descendants from overlapping roles and
        // projects. getAuthorizedAdminOrgsWithSubInfoTrimRepeated removes them.
        return new AuthorizedOrgResultWithSub(false, resultWithSub);
    }

    /**
     * 剔除重复行政组织权限
     *
     * @param userId       用户id
     * @param appId        应用编码
     * @param entityNum    实体编码
     * @param permItemId   分配权限id
     * @param propKey      属性编码
     * @param methodSource 方法来源
     * @param customParam  自定义信息( hr_dataperm_bsedtime:生效日期,hr_dataperm_bsledtime:失效日期,hr_dataperm_structprojectid:行政组织结构方案ID列表 )
     */
    public static AuthorizedOrgResultWithSub getAuthorizedAdminOrgsWithSubInfoTrimRepeated(Long userId, String appId, String entityNum, String permItemId,
                                                                                           String propKey, String methodSource, Map<String, Object> customParam) {
        // Builds the raw merged list, which may contain repeated entries.
        AuthorizedOrgResultWithSub resultWithSub = getAuthorizedAdminOrgArraysWithSubInfo(userId, appId, entityNum, permItemId, propKey, methodSource, customParam);

        // 全部权限
        if (resultWithSub.isHasAllOrgPerm()) {
            return resultWithSub;
        }

        // Deduplicates within each structure project separately, because long numbers are only
        // comparable inside one structure.
        List<OrgSubInfo> resultWithSubNoRepeated = trimRepeatedSubOrg(resultWithSub.getHasPermOrgsWithSub());
        return new AuthorizedOrgResultWithSub(false, resultWithSubNoRepeated);
    }


    /**
     * 角色行政组织权限与人员授权行政组织权限取交集
     * 分别从roleOrgs和userOrgs的角度取被对方包含的部分后合并
     */
    private static List<OrgSubInfo> adminOrgIntersect(List<OrgSubInfo> roleOrgs, List<OrgSubInfo> userOrgs) {
        // An empty side makes the intersection empty.
        if (CollectionUtils.isEmpty(roleOrgs) || CollectionUtils.isEmpty(userOrgs)) {
            return Lists.newArrayListWithExpectedSize(0);
        }

        // Example: role entry A!1 with sub and user entry A!1!2 without sub. A!1 is not inside the
        // user list. A!1!2 starts with "A!1!", so it is inside the role list. The result is [A!1!2
        // without sub]. An entry found on both sides is added twice, and trimming removes the copy
        // later.
        List<OrgSubInfo> result = Lists.newArrayListWithExpectedSize(16);

        // 取被userOrgs包含的roleOrgs部分
        for (OrgSubInfo roleInfo : roleOrgs) {
            if (isContainInList(roleInfo, userOrgs)) {
                result.add(roleInfo);
            }
        }
        // 取被roleOrgs包含的userOrgs部分
        for (OrgSubInfo userInfo : userOrgs) {
            if (isContainInList(userInfo, roleOrgs)) {
                result.add(userInfo);
            }
        }
        return result;
    }

    /**
     * Tests whether the target lies inside any entry of the list by comparing long structure
     * numbers. A target that includes subordinates is matched only by the same number that also
     * includes subordinates, or by an ancestor that includes subordinates.
     */
    private static boolean isContainInList(OrgSubInfo targetRoleInfo, List<OrgSubInfo> orgInfos) {
        String longNumber = targetRoleInfo.getLongStructNumber();
        for (OrgSubInfo orgInfo : orgInfos) {
            // 不包含子，路径匹配
            if (!targetRoleInfo.isContainsSub() && HRStringUtils.equals(longNumber, orgInfo.getLongStructNumber())) {
                return true;
            }
            // 包含，路径匹配，而且也是包含子
            if (targetRoleInfo.isContainsSub() && HRStringUtils.equals(longNumber, orgInfo.getLongStructNumber()) && orgInfo.isContainsSub()) {
                return true;
            }
            // 被包含
            if (orgInfo.isContainsSub() && longNumber.startsWith(orgInfo.getLongStructNumber() + "!")) {
                return true;
            }
        }
        return false;
    }


    /**
     * 查询范围权限行政组织在所有方案结构里的长编码
     */
    private static Map<Long, DynamicObject> queryStructLongNumberByIds(Map<String, List<DimValue>> roleDimValueMap,
                                                                       Map<Long, List<DimValue>> userRoleDimValueMap) {
        // Collects every org id from both maps, across all structure projects, to query their
        // current structure rows in one call.
        Set<Long> allOrgIds = Sets.newHashSetWithExpectedSize(16);
        for (List<DimValue> dimValues : roleDimValueMap.values()) {
            allOrgIds.addAll(dimValues.stream().map(dimValue -> Long.parseLong(dimValue.getDimVal())).collect(Collectors.toSet()));
        }
        for (List<DimValue> dimValues : userRoleDimValueMap.values()) {
            allOrgIds.addAll(dimValues.stream().map(dimValue -> Long.parseLong(dimValue.getDimVal())).collect(Collectors.toSet()));
        }
        // Only current-version structure rows count, so the long numbers reflect the present
        // hierarchy.
        QFilter idFilter = new QFilter("orgteam", "in", allOrgIds);
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");

        DynamicObjectCollection dynoCollection = HRBaseDaoFactory.getInstance("haos_adminorgstructure").queryColl(
                "structlongnumber,orgteam.structnumber structnumber,orgteam.id id", new QFilter[]{idFilter, currentFilter}, null);
        Map<Long, DynamicObject> result = Maps.newHashMapWithExpectedSize(dynoCollection.size());

        for (DynamicObject dyno : dynoCollection) {
            // Keyed by org id alone, so if an org has rows in several structure projects, the last
            // row returned overwrites the others.
            result.put(dyno.getLong("id"), dyno);
        }
        return result;
    }

    /**
     * 按结构方案查询范围权限行政组织的长编码，key为 结构方案ID_组织ID
     */
    private static Map<String, DynamicObject> queryStructLongNumberByStructAndIds(Map<String, List<DimValue>> roleDimValueMap,
                                                                                  Map<Long, List<DimValue>> userRoleDimValueMap) {
        // Groups org ids by structure project, so each project gets its own clause in the query.
        Map<Long, List<Long>> structOrgsMap = Maps.newHashMapWithExpectedSize(16);
        List<List<DimValue>> allDimValLists = Lists.newArrayListWithExpectedSize(16);
        allDimValLists.addAll(roleDimValueMap.values());
        allDimValLists.addAll(userRoleDimValueMap.values());

        // 分组组装
        for (List<DimValue> dimValues : allDimValLists) {
            for (DimValue dimVal : dimValues) {
                List<Long> structOrgs = structOrgsMap.get(dimVal.getStructProjectId());
                if (structOrgs == null) {
                    structOrgs = Lists.newArrayListWithExpectedSize(16);
                    structOrgsMap.put(dimVal.getStructProjectId(), structOrgs);
                }
                structOrgs.add(Long.parseLong(dimVal.getDimVal()));
            }
        }

        // Builds (project = P1 and org in [...]) or (project = P2 and org in [...]). The result is
        // not reassigned, so the chain is built by calling or() on the first filter.
        QFilter resultQfilter = null;
        for (Map.Entry<Long, List<Long>> entry : structOrgsMap.entrySet()) {
            QFilter singleStructQFilter = new QFilter("structproject.id", "=", entry.getKey()).and("orgteam.id", "in", entry.getValue());
            if (resultQfilter == null) {
                resultQfilter = singleStructQFilter;
            } else {
                resultQfilter.or(singleStructQFilter);
            }
        }
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");

        // Selects the long number, the org's structure number, the org id and the project id, so
        // rows can be keyed per project.
        DynamicObjectCollection dynoCollection = HRBaseDaoFactory.getInstance("haos_adminorgstructure").queryColl(
                "structlongnumber,orgteam.structnumber structnumber,orgteam.id id,structproject.id structid", new QFilter[]{resultQfilter, currentFilter}, null);
        Map<String, DynamicObject> result = Maps.newHashMapWithExpectedSize(dynoCollection.size());

        for (DynamicObject dyno : dynoCollection) {
            // For example, project 10 and org 1001 give the key "10_1001", matching the lookup in
            // dim2OrgSubInfos.
            result.put(dyno.getLong("structid") + "_" + dyno.getLong("id"), dyno);
        }
        return result;
    }

    /**
     * 剔除重复行政组织权限
     */
    private static List<OrgSubInfo> trimRepeatedSubOrg(List<OrgSubInfo> orgList) {
        // Null or empty input is returned unchanged.
        if (CollectionUtils.isEmpty(orgList)) {
            return orgList;
        }
        // Groups entries by structure project. Covering is checked only inside one project's
        // hierarchy.
        Map<Long, List<OrgSubInfo>> map = Maps.newHashMapWithExpectedSize(16);
        for (OrgSubInfo orgInfo : orgList) {
            List<OrgSubInfo> orgInfos = map.get(orgInfo.getStructProjectId());
            if (orgInfos == null) {
                orgInfos = Lists.newArrayListWithExpectedSize(16);
                map.put(orgInfo.getStructProjectId(), orgInfos);
            }
            orgInfos.add(orgInfo);
        }
        List<OrgSubInfo> result = Lists.newArrayListWithExpectedSize(orgList.size());
        // 分结构方案去重
        for (Map.Entry<Long, List<OrgSubInfo>> entry : map.entrySet()) {
            result.addAll(trimRepeatedSubOrgSingleStruct(entry.getValue()));
        }
        return result;
    }

    /**
     * 单个结构 剔除重复行政组织权限
     */
    private static List<OrgSubInfo> trimRepeatedSubOrgSingleStruct(List<OrgSubInfo> orgList) {
        if (CollectionUtils.isEmpty(orgList)) {
            return orgList;
        }
        // 按长编码排序，保证上级组织排在下级组织之前
        Collections.sort(orgList, (org1, org2) -> {
            int structNumberResult = org1.getLongStructNumber().compareTo(org2.getLongStructNumber());
            if (structNumberResult != 0) {
                return structNumberResult;
            }
            // 长编码相同时，包含子的排在前面
            return org1.isContainsSub() ? -1 : 1;
        });
        // 维护父组织列表
        List<OrgSubInfo> parentOrgList = Lists.newArrayList();
        // 维护结果
        List<OrgSubInfo> result = Lists.newArrayList();
        for (OrgSubInfo org : orgList) {
            // 跳过已经在结果集的数据
            if (isInResult(result, org)) {
                continue;
            }
            // 跳过被包含的组织
            if (isContained(parentOrgList, org)) {
                continue;
            }
            result.add(org);
            // 只有包含子的组织才能覆盖下级组织
            if (org.isContainsSub()) {
                parentOrgList.add(org);
            }
        }
        return result;
    }

    /**
     * 是否已经在目标列表
     */
    private static boolean isInResult(List<OrgSubInfo> result, OrgSubInfo targetOrg) {
        for (OrgSubInfo org : result) {
            // Compares the org id and the subordinate flag, not the long number. The same org with
            // and without subordinates counts as two entries here.
            if (targetOrg.getOrgId().equals(org.getOrgId()) && targetOrg.isContainsSub() == org.isContainsSub()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否被包含
     */
    private static boolean isContained(List<OrgSubInfo> parentOrgList, OrgSubInfo org) {
        // No parents have been kept yet, so nothing can be covered.
        if (CollectionUtils.isEmpty(parentOrgList)) {
            return false;
        }
        for (OrgSubInfo parentOrg : parentOrgList) {
            // Containment is a prefix test on the long number up to a "!", so it depends on every
            // descendant's long number starting with its ancestor's; a sibling whose number
            // happens to share the prefix is not matched.
            if (org.getLongStructNumber().equals(parentOrg.getLongStructNumber())
                    || org.getLongStructNumber().startsWith(parentOrg.getLongStructNumber() + "!")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按方案摘取行政组织
     */
    private static void pickRoleAdminOrgData(Map<String, List<DimValue>> roleDimValueMap, List<Long> targetStructProjectIds) {
        // Replaces each role's list with a filtered copy that keeps only the requested projects.
        // Keys stay even when a list becomes empty, which later marks that role as unrestricted.
        for (Map.Entry<String, List<DimValue>> entry : roleDimValueMap.entrySet()) {
            List<DimValue> adminDimValues = entry.getValue().stream().filter(dimValue -> targetStructProjectIds.contains(dimValue.getStructProjectId()))
                    .collect(Collectors.toList());
            roleDimValueMap.put(entry.getKey(), adminDimValues);
        }
    }

    /**
     * 按方案摘取行政组织
     */
    private static void pickUserAdminOrgData(Map<Long, List<DimValue>> roleDimValueMap, List<Long> targetStructProjectIds) {
        // Same filtering for the per-user grant map, keyed by relat id.
        for (Map.Entry<Long, List<DimValue>> entry : roleDimValueMap.entrySet()) {
            List<DimValue> adminDimValues = entry.getValue().stream().filter(dimValue -> targetStructProjectIds.contains(dimValue.getStructProjectId()))
                    .collect(Collectors.toList());
            roleDimValueMap.put(entry.getKey(), adminDimValues);
        }
    }

    /**
     * Builds OrgSubInfo entries for one structure project, filling in the long number and
     * structure number from the prefetched rows. Null or empty input gives an empty list.
     */
    private static List<OrgSubInfo> dim2OrgSubInfos(List<DimValue> dimValues, Map<String, DynamicObject> structLongNumberMap, Long structId) {
        List<OrgSubInfo> resultWithSub = Lists.newArrayListWithExpectedSize(16);
        if (CollectionUtils.isEmpty(dimValues)) {
            return resultWithSub;
        }
        for (DimValue dimValue : dimValues) {
            // Values from other projects are skipped, because the caller calls this once per
            // project.
            if (!Objects.equals(dimValue.getStructProjectId(), structId)) {
                continue;
            }
            Long orgId = Long.parseLong(dimValue.getDimVal());
            DynamicObject dyno = structLongNumberMap.get(structId + "_" + orgId);
            // An org with no current structure row in this project, or with an empty long number,
            // is dropped without notice and grants nothing.
            if (Objects.isNull(dyno) || HRStringUtils.isEmpty(dyno.getString("structlongnumber"))) {
                continue;
            }
            OrgSubInfo orgSubInfo = new OrgSubInfo(orgId, dimValue.isContainsSub());
            orgSubInfo.setLongStructNumber(dyno.getString("structlongnumber"));
            orgSubInfo.setStructNumber(dyno.getString("structnumber"));
            orgSubInfo.setStructProjectId(structId);
            resultWithSub.add(orgSubInfo);
        }
        return resultWithSub;
    }

    /**
     * 是否在每个方案中都拥有根组织及其下级的权限
     */
    private static boolean isContainRootAndSub(List<Long> structFromParam, List<OrgSubInfo> hasPermOrgsWithSub) {
        // An empty permission list can never cover the roots.
        if (CollectionUtils.isEmpty(hasPermOrgsWithSub)) {
            return false;
        }
        // 获取各结构方案的根组织ID
        Map<Long, Long> structRootMap = OrgTeamStructProjectServiceHelper.queryStructRootOrg(structFromParam);
        // Every requested project must pass. A single project whose root is not covered means the
        // data is restricted.
        for (Long structProjectId : structFromParam) {
            // 只要有一个方案的根组织不是拥有，那就是没有所有数据
            if (!isSingleStructAll(structProjectId, structRootMap.get(structProjectId), hasPermOrgsWithSub)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs an entry in the same project for the root org with subordinates included. The root
     * alone, without subordinates, does not count as full coverage.
     */
    private static boolean isSingleStructAll(Long structProjectId, Long rootOrgId, List<OrgSubInfo> hasPermOrgsWithSub) {
        for (OrgSubInfo orgSubInfo : hasPermOrgsWithSub) {
            if (Objects.equals(structProjectId, orgSubInfo.getStructProjectId())
                    && orgSubInfo.isContainsSub()
                    && Objects.equals(orgSubInfo.getOrgId(), rootOrgId)) {
                return true;
            }
        }
        return false;
    }
}
