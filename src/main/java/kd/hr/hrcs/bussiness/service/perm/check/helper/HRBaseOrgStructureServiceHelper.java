/*
 * Works out, for each structure project, the set of org ids that a list of dimension values grants
 * within an optional effective date window. getAuthorizedOrgTeamsGroup normalizes the dates and
 * rejects empty or reversed input. It loads the org data for non-admin projects, and the orgs
 * covered by the dimension values, once for all projects. It then sends each project to the
 * dependent, admin or non-admin calculation and merges the results through buildResult.
 * getAuthorizedOrgTeams flattens that grouped map into one set.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.hr.hbp.business.application.impl.common.HRDateCommonService;
import kd.hr.hrcs.bussiness.service.perm.check.structcalc.CalcPermAdminStructService;
import kd.hr.hrcs.bussiness.service.perm.check.structcalc.CalcPermCommonService;
import kd.hr.hrcs.bussiness.service.perm.check.structcalc.CalcPermDependStructService;
import kd.hr.hrcs.bussiness.service.perm.check.structcalc.CalcPermNoAdminStructService;
import kd.hr.hrcs.common.constants.perm.PermissionConstants;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.OrgInfo;

import org.apache.commons.collections.CollectionUtils;

public class HRBaseOrgStructureServiceHelper {

    public static Set<Long> getAuthorizedOrgTeams(
            Map<Long, Long> mapStructProjects, List<DimValue> dimValues, Date effStartDate, Date effEndDate) {
        Map<Long, Set<Long>> mapResult = getAuthorizedOrgTeamsGroup(mapStructProjects, dimValues, effStartDate, effEndDate);
        if (mapResult == null) {
            return Sets.newHashSet();
        }

        // Union across every project: an org id authorized under two projects appears once in the
        // returned set.
        Set<Long> setResult = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<Long, Set<Long>> entry : mapResult.entrySet()) {
            setResult.addAll(entry.getValue());
        }

        return setResult;
    }

    /**
     * Keys are structure project ids. A project whose calculation yields no ids gets no entry at
     * all, rather than an empty set.
     */
    public static Map<Long, Set<Long>> getAuthorizedOrgTeamsGroup(
            Map<Long, Long> mapStructProjects, List<DimValue> dimValues, Date effStartDate, Date effEndDate) {
        if (mapStructProjects == null || mapStructProjects.isEmpty()) {
            return Maps.newHashMap();
        }
        // Both bounds go through getDayFromDate before the reversed-range check, so that check
        // compares the normalized values; a null bound is kept as null and skips the check.
        if (effStartDate != null) {
            effStartDate = HRDateCommonService.getInstance().getDayFromDate(effStartDate);
        }
        if (effEndDate != null) {
            effEndDate = HRDateCommonService.getInstance().getDayFromDate(effEndDate);
        }
        // A window whose end lies before its start authorizes nothing, so the method returns early
        // without any lookups.
        if (effStartDate != null && effEndDate != null && effEndDate.getTime() < effStartDate.getTime()) {
            return Maps.newHashMap();
        }
        // Without dimension values there is nothing to match, so the method returns an empty map
        // before any of the org queries run.
        if (CollectionUtils.isEmpty(dimValues)) {

            return Maps.newHashMap();
        }
        // 筛选出非管理员体系
        Set<Long> noAdminStructProjectSet = CalcPermNoAdminStructService.getInstance()
                .getNoAdminStructProjectSet(mapStructProjects);
        //查询非管理员体系下的所有组织
        Map<Long, List<OrgInfo>> noAdminStructProjectOrgInfo = CalcPermCommonService.getInstance()
                .getAllOrgTeamList(noAdminStructProjectSet, effStartDate, effEndDate);
        //获取所有传入维度
        Set<Long> dimIdSet = dimValues.stream().map(it -> Long.parseLong(it.getDimVal())).collect(Collectors.toSet());
        // 根据维度值范围，查询数据覆盖的所有组织
        Map<String, List<OrgInfo>> dimOrgMapWithHis = CalcPermCommonService.getInstance()
                .getOrgTeamListByBoId(dimIdSet, effStartDate, effEndDate);

        // The org lists loaded above are shared by every iteration. Each map entry pairs a project
        // id (key) with the project it depends on (value).
        Map<Long, Set<Long>> mapResult = Maps.newHashMapWithExpectedSize(mapStructProjects.size());
        for (Map.Entry<Long, Long> entryStruct : mapStructProjects.entrySet()) {
            Long structId = entryStruct.getKey();
            Long dependStructId = entryStruct.getValue();

            // Null or zero project ids are skipped and never appear as result keys.
            if (structId == null || structId == 0L){
                continue;
            }

            /*按照是否存在依赖体系分别计算，管理员体系单独计算*/
            if (dependStructId != null && dependStructId != 0L && !dependStructId.equals(structId)){//有依赖体系，且依赖体系不等于当前体系
                //依赖体系计算
                Set<Long> dependStructResult = CalcPermDependStructService.getInstance().calcDependStructOrg(noAdminStructProjectOrgInfo,
                        dimValues, structId, dependStructId, dimOrgMapWithHis, effStartDate, effEndDate);

                // The dependent branch is taken only when the depend id is non-null, non-zero and
                // different from the project itself.
                buildResult(mapResult, structId, dependStructResult);
            }else {//没有依赖体系，即依赖体系为空，或者用户选中依赖体系等于当前结构，实际是没有依赖体系
                // This branch covers a null or zero depend id, or a project that depends on
                // itself. For example, the entry {5→5} is computed as if it had no dependency.
                if (structId.longValue() == PermissionConstants.ADMIN_STRUCT_PROJECT.longValue()){
                    List<OrgInfo> adminOrgInfos = CalcPermAdminStructService.getInstance().buildAdminOrgInfo(dimValues,
                            PermissionConstants.ADMIN_STRUCT_PROJECT, PermissionConstants.ADMIN_STRUCT_PROJECT, effStartDate, effEndDate);//管理员体系计算

                    if (!CollectionUtils.isEmpty(adminOrgInfos)) {
                        // Admin results are reduced to their org-team history ids. A null or empty
                        // admin list adds nothing for the project.
                        Set<Long> adminOrgIds = adminOrgInfos.stream().map(orgInfo -> orgInfo.getOrgTeamHisId()).collect(Collectors.toSet());
                        buildResult(mapResult, structId, adminOrgIds);
                    }
                }else {
                    //非管理员体系计算
                    Set<Long> noAdminStructResult = CalcPermNoAdminStructService.getInstance().calcStructOrg(noAdminStructProjectOrgInfo, dimValues,
                            structId, dimOrgMapWithHis);


                    // Other projects without a dependency are computed from the shared non-admin
                    // org lists and the orgs covered by the dimension values.
                    buildResult(mapResult, structId, noAdminStructResult);
                }
            }
        }
        return mapResult;
    }


    /**
     * Merges one project's ids into the shared result map. Empty input returns early, so no key is
     * ever created with an empty set.
     */
    private static void buildResult(Map<Long, Set<Long>> mapResult, Long structId, Set<Long> structOrgIds) {
        if (CollectionUtils.isEmpty(structOrgIds)){
            return;
        }
        Set<Long> setResult = mapResult.get(structId);
        // A missing set (or an empty one) is replaced by a new set that is stored under the
        // project id, and later ids are added into that same set.
        if (CollectionUtils.isEmpty(setResult)) {
            setResult = new HashSet<>(16);
            mapResult.put(structId, setResult);
        }
        setResult.addAll(structOrgIds);
    }
}
