/*
 * Loads organisation rows from HROrgTeamStructRepository and maps each to an OrgInfo carrying id,
 * parent, classification, structure long number, history id and the bsed and bsled dates. One
 * method returns a flat list for given org ids with an optional include-sub-levels flag. The other
 * two group rows, by orgteam id as a string and by structure project id. Those two read the same
 * columns plus structproject, which only the bo-id grouping copies onto each OrgInfo. Every method
 * returns an empty collection for empty input and skips the repository call. Instances come from a
 * lazily built singleton.
 */
package kd.hr.hrcs.bussiness.service.perm.check.structcalc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.CollectionUtils;
import kd.hr.hrcs.bussiness.domain.repository.perm.HROrgTeamStructRepository;
import kd.hr.hrcs.common.model.OrgInfo;

/**
 * 权限计算通用服务
 */
public class CalcPermCommonService {

    /**
     * volatile keeps the double-checked locking in getInstance from exposing a partly built
     * instance.
     */
    private static volatile CalcPermCommonService calcPermCommonService = null;

    /**
     * 获取实例
     * 
     * @return instance
     */
    public static CalcPermCommonService getInstance() {
        if (calcPermCommonService == null) {
            synchronized (CalcPermCommonService.class) {
                if (calcPermCommonService == null) {
                    calcPermCommonService = new CalcPermCommonService();
                }
            }
        }
        return calcPermCommonService;
    }


    /**
     * 根据boID取到所有的组织列表
     * @param boIdSet boid
     * @param effStartDate 有效开始时间
     * @param effEndDate 有效结束时间
     *
     * @return key: boID以字符串保存， 值为List<OrgInfo>
     */
    public Map<String, List<OrgInfo>> getOrgTeamListByBoId(Set<Long> boIdSet,
                                                           Date effStartDate,
                                                           Date effEndDate) {
        // Empty or null input returns a new empty map without querying.
        if(CollectionUtils.isEmpty(boIdSet)){
            return Maps.newHashMap();
        }
        DynamicObjectCollection dyColl = HROrgTeamStructRepository.getAllOrgTeamListByBoId(boIdSet,
                effStartDate, effEndDate);
        Map<String, List<OrgInfo>> dimOrgInfoMap = Maps.newHashMapWithExpectedSize(16);
        // Several rows for the same orgteam, such as different history records, are grouped.
        // Example: rows for orgteam 10, 10 and 11 give {"10": two OrgInfo, "11": one OrgInfo}.
        for(DynamicObject dyn : dyColl){
            Long id = dyn.getLong("orgteam");
            String strId = String.valueOf(id);
            OrgInfo orgInfo = new OrgInfo(id,
                    dyn.getLong("parent"),
                    dyn.getLong("otclassify"),
                    dyn.getString("structlongnumber"));
            orgInfo.setOrgTeamHisId(dyn.getLong("orgteamhisid"));
            orgInfo.setBsedTime(dyn.getDate("bsed"));
            orgInfo.setBsledTime(dyn.getDate("bsled"));
            orgInfo.setStructProjectId(dyn.getLong("structproject"));
            // A list is created and stored the first time an id string is seen; later rows for
            // that id append to it.
            List<OrgInfo> orgInfoList = dimOrgInfoMap.get(strId);
            if (CollectionUtils.isEmpty(orgInfoList)) {
                orgInfoList = Lists.newArrayListWithExpectedSize(10);
                dimOrgInfoMap.put(strId, orgInfoList);
            }
            orgInfoList.add(orgInfo);
        }
        return dimOrgInfoMap;
    }

    /**
     * 查询组织列表
     *
     * @param orgIdSet
     *            组织维度id列表（orgteam）
     * @param isContainSub
     *            是否包含下级
     * @param structProject
     *            依赖结构id
     * @param effStartDate
     *            生效开始时间
     * @param effEndDate
     *            生效截止时间
     * @return 组织信息列表：组织id、上级组织id、组织分类id、结构长编码
     */
    public List<OrgInfo> getOrgTeamList(Set<Long> orgIdSet, boolean isContainSub, Long structProject, Date effStartDate,
                                        Date effEndDate) {
        // No org ids means nothing to resolve, so a new empty list is returned.
        if (CollectionUtils.isEmpty(orgIdSet)) {
            return Lists.newArrayList();
        }
        DynamicObjectCollection dyColl = HROrgTeamStructRepository.getOrgTeamDyCollection(orgIdSet, isContainSub, structProject, effStartDate,
                effEndDate);
        // A null collection from the repository is treated like no rows.
        if (dyColl == null) {
            return Lists.newArrayList();
        }
        List<OrgInfo> result = Lists.newArrayListWithExpectedSize(dyColl.size());
        for (DynamicObject dyn : dyColl) {
            // Unlike the grouping methods, no structure project is set on these OrgInfo objects.
            OrgInfo orgInfo = new OrgInfo(dyn.getLong("orgteam"), dyn.getLong("parent"), dyn.getLong("otclassify"),
                    dyn.getString("structlongnumber"));
            orgInfo.setOrgTeamHisId(dyn.getLong("orgteamhisid"));
            orgInfo.setBsedTime(dyn.getDate("bsed"));
            orgInfo.setBsledTime(dyn.getDate("bsled"));
            result.add(orgInfo);
        }
        return result;
    }

    /**
     * 获取非单独维护管理范围结构组织树
     * @param structProjectSet
     *            非单独维护管理范围的结构
     * @param effStartDate
     *            生效开始时间
     * @param EffEndDate
     *            生效结束时间
     * @return key为结构id，值为该结构下的组织信息列表
     *
     */
    public Map<Long, List<OrgInfo>> getAllOrgTeamList(Set<Long> structProjectSet, Date effStartDate, Date EffEndDate) {
        // Empty or null structure set returns an empty map without querying.
        if (CollectionUtils.isEmpty(structProjectSet)) {
            return Maps.newHashMap();
        }
        DynamicObjectCollection dyColl = HROrgTeamStructRepository.getAllOrgTeamListByStruct(structProjectSet, effStartDate, EffEndDate);
        Map<Long, List<OrgInfo>> noAdminStructProjectOrgInfo = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dyn : dyColl) {
            OrgInfo orgInfo = new OrgInfo(dyn.getLong("orgteam"), dyn.getLong("parent"), dyn.getLong("otclassify"),
                    dyn.getString("structlongnumber"));
            // The row's structure project is the map key; every row under one structure is
            // appended to that key's list, in row order.
            Long structProject = dyn.getLong("structproject");
            List<OrgInfo> orgInfoList;
            if (noAdminStructProjectOrgInfo.containsKey(structProject)) {
                orgInfoList = noAdminStructProjectOrgInfo.get(structProject);
            } else {
                orgInfoList = Lists.newArrayListWithExpectedSize(10);
                noAdminStructProjectOrgInfo.put(structProject, orgInfoList);
            }
            orgInfo.setOrgTeamHisId(dyn.getLong("orgteamhisid"));
            orgInfo.setBsedTime(dyn.getDate("bsed"));
            orgInfo.setBsledTime(dyn.getDate("bsled"));
            orgInfoList.add(orgInfo);
        }
        return noAdminStructProjectOrgInfo;
    }

}
