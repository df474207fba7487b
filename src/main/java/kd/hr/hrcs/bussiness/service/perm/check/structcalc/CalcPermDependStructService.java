/*
 * Computes the org team history ids that a permission grants under a business relation (structId)
 * that depends on another relation (dependStructId). calcDependStructOrg keeps the dimension
 * values that belong to structId. It sorts them into four buckets by the pair of flags
 * isAdminContainsSub and isContainsSub, and unions the results of one calculator per bucket. The
 * calculators read org trees from noAdminStructProjectOrgInfo, keyed by relation id, and resolve
 * dimension values to OrgInfo lists through dimOrgMapWithHis. They walk descendants either by long
 * number prefix or by the parent field. When a relation is the admin one, its orgs come from
 * CalcPermAdminStructService.buildAdminOrgInfo instead.
 */
package kd.hr.hrcs.bussiness.service.perm.check.structcalc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hrcs.common.constants.perm.PermissionConstants;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.OrgInfo;

/**
 * 计算依赖结构业务关系服务类
 */
public class CalcPermDependStructService {

    /**
     * Lazily created singleton, declared volatile so that the double-checked locking in
     * getInstance hands other threads a fully constructed instance.
     */
    private static volatile CalcPermDependStructService calcPermDependStructService;

    public static CalcPermDependStructService getInstance() {
        if (null == calcPermDependStructService) {
            synchronized (CalcPermDependStructService.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (null == calcPermDependStructService) {
                    calcPermDependStructService = new CalcPermDependStructService();
                }
            }
        }
        return calcPermDependStructService;
    }

    /**
     * 计算有权限的业务组织ids.
     *
     * @param noAdminStructProjectOrgInfo 非管理视图组织集合(包括行政) map key:viewId, value: orgInfo
     * @param dimValues                   维度值集合
     * @param structId                    业务关系id
     * @param dependStructId              依赖结构id
     * @param dimOrgMapWithHis            维度对应的组织信息map，key:维度值，value：组织信息
     * @param effStartDate                生效开始日期
     * @param effEndDate                  生效结束日期
     * @return 符合条件的组织ids
     */
    public Set<Long> calcDependStructOrg(Map<Long, List<OrgInfo>> noAdminStructProjectOrgInfo, List<DimValue> dimValues,
                                         Long structId, Long dependStructId, Map<String, List<OrgInfo>> dimOrgMapWithHis,
                                         Date effStartDate, Date effEndDate) {
        // Returns null, not an empty set, here and at the next check; an empty set instead means
        // the buckets matched no org.
        if (null == noAdminStructProjectOrgInfo || null == dimOrgMapWithHis || dimOrgMapWithHis.isEmpty()) {
            return null;
        }

        // 维度值过滤当前管理视图符合条件的数据
        List<DimValue> structDimValue = dimValues.stream().filter(el -> (el.getStructProjectId() == null ? 0L : el.getStructProjectId()) == structId.longValue()).collect(Collectors.toList());
        // A null structProjectId counts as 0 in the filter above, so such values match only a
        // structId of 0.
        if (CollectionUtils.isEmpty(structDimValue)) {
            return null;
        }

        Set<Long> setResult = new HashSet<>(16);

        // 组织及子
        List<DimValue> allSub = Lists.newArrayListWithExpectedSize(16);
        // 包含子附带上级组织的
        List<DimValue> subAndDependSelf = Lists.newArrayListWithExpectedSize(16);
        // 仅自身，附带下级的
        List<DimValue> selfAndDependSub = Lists.newArrayListWithExpectedSize(16);
        // 组织仅自身
        List<DimValue> allSelf = Lists.newArrayListWithExpectedSize(16);

        // Each value lands in exactly one bucket because the four branches cover every combination
        // of the two flags: true/true goes to allSub, false/true to subAndDependSelf, true/false
        // to selfAndDependSub and false/false to allSelf (adminContainsSub first, containsSub
        // second).
        for (DimValue dv : structDimValue) {
            if (dv.isAdminContainsSub() && dv.isContainsSub()) {
                allSub.add(dv);
            } else if (!dv.isAdminContainsSub() && dv.isContainsSub()) {
                subAndDependSelf.add(dv);
            } else if (dv.isAdminContainsSub() && !dv.isContainsSub()) {
                selfAndDependSub.add(dv);
            } else if (!dv.isAdminContainsSub() && !dv.isContainsSub()) {
                allSelf.add(dv);
            }
        }

        // 1.所有下级的情况，包括管理视图下的所有下级和所有子类下的所有下级
        setResult.addAll(calcAllSub(allSub, dimOrgMapWithHis, structId, dependStructId, noAdminStructProjectOrgInfo, effStartDate, effEndDate));

        // 2.包含下级附带上级组织，包含依赖当前管理视图下级和当前子级下附带上级组织
        setResult.addAll(calcSubAndDependSelf(subAndDependSelf, dimOrgMapWithHis, structId, noAdminStructProjectOrgInfo, effStartDate, effEndDate));

        // 3.仅自身，附带下级 包含管理视图下级和子类下的下级
        setResult.addAll(calcSelfAndDependSub(selfAndDependSub, dimOrgMapWithHis, structId, dependStructId, noAdminStructProjectOrgInfo, effStartDate, effEndDate));

        // 4.仅自身
        setResult.addAll(calcAllSelf(allSelf, dimOrgMapWithHis, structId, dependStructId, noAdminStructProjectOrgInfo));

        // Every calculator returns a new set, empty rather than null when it finds nothing, so
        // none of the addAll calls above receives null.
        return setResult;
    }

    /**
     * 计算所有下级.
     * 包括管理视图下包含下级和子类下包含下下级
     *
     * @param allSub           当前结构组织数据集合
     * @param dimOrgMapWithHis 维度对应的组织信息map
     * @param structId         业务关系id
     * @param dependStructId   依赖的业务关系id
     */
    private Set<Long> calcAllSub(List<DimValue> allSub, Map<String, List<OrgInfo>> dimOrgMapWithHis, Long structId, Long dependStructId, Map<Long, List<OrgInfo>> noAdminStructProjectOrgInfo,
                                 Date effStartDate, Date effEndDate) {
        if (CollectionUtils.isEmpty(allSub)) {
            return Sets.newHashSet();
        }

        // For a non-admin relation, subtrees are collected by long number in structId's own tree,
        // and also in the depend tree when that is non-admin too. For the admin relation, the
        // admin orgs built for the values are added, and then the subtrees in the depend tree.
        Set<Long> setResult = new HashSet<>(16);
        if (structId.longValue() != PermissionConstants.ADMIN_STRUCT_PROJECT.longValue()) { // 包括管理视图下包含下级，依赖结构的下级
            // 按管理视图构造下级
            getStructAllSubInfo(allSub, dimOrgMapWithHis, structId, noAdminStructProjectOrgInfo, setResult);

            // 按依赖关系构造下级
            if (dependStructId.longValue() != PermissionConstants.ADMIN_STRUCT_PROJECT.longValue()) {
                // An admin depend relation is not looked up in noAdminStructProjectOrgInfo on this
                // branch.
                getStructAllSubInfo(allSub, dimOrgMapWithHis, dependStructId, noAdminStructProjectOrgInfo, setResult);
            }
        } else { // 包括子类包含下级和当前结构组织附带的下级
            // 按组织包含下级构造权限
            buildAdminOrgAndSub(structId, allSub, setResult, effStartDate, effEndDate);

            // 按依赖关系构造下级
            getStructAllSubInfo(allSub, dimOrgMapWithHis, dependStructId, noAdminStructProjectOrgInfo, setResult);
        }

        return setResult;
    }

    /**
     * 仅包含下级，附带上级组织.
     * 同时包括管理视图和子类下的
     *
     * @param subAndDependSelf 包含子集合伴随父
     * @param dimOrgMapWithHis 维度对应的组织信息
     * @param structId         业务关系id
     */
    private Set<Long> calcSubAndDependSelf(List<DimValue> subAndDependSelf, Map<String, List<OrgInfo>> dimOrgMapWithHis,
                                           Long structId, Map<Long, List<OrgInfo>> noAdminStructProjectOrgInfo,
                                           Date effStartDate, Date effEndDate) {

        if (CollectionUtils.isEmpty(subAndDependSelf)) {
            return Sets.newHashSet();
        }

        Set<Long> setResult = new HashSet<>(16);

        // 过滤出结构下的组织
        List<OrgInfo> structAllOrgInfo = noAdminStructProjectOrgInfo.get(structId);
        // Both branches need structId's tree, including the admin branch, so a relation absent
        // from noAdminStructProjectOrgInfo yields an empty set.
        if (CollectionUtils.isEmpty(structAllOrgInfo)) {
            return Sets.newHashSet();
        }

        if (structId.longValue() != PermissionConstants.ADMIN_STRUCT_PROJECT.longValue()) {
            // 依赖结构中的orgIds
            Set<Long> dimSubAndDependSelf = filterDimOrgId(subAndDependSelf, dimOrgMapWithHis);
            if (CollectionUtils.isEmpty(dimSubAndDependSelf)) {
                return Sets.newHashSet();
            }

            // 1.维度值在当前业务关系下，则单独加上
            addDimSelf(dimSubAndDependSelf, structAllOrgInfo, setResult);

            // 2.依赖结构中的orgIds作为根节点
            Set<String> level1SubLongNumber = getLevel1SubLongNumber(structAllOrgInfo, dimSubAndDependSelf);
            // Example: dimension org 100 with long number A is in the tree, child 101 has A!B and
            // parent 100, and grandchild 102 has A!B!C. addDimSelf added 100, level1SubLongNumber
            // is {A!B}, and this loop adds 101 and 102, giving {100, 101, 102}. A dimension org
            // outside the tree is not added itself, but tree orgs whose parent is its id still
            // bring in their subtrees.
            if (CollectionUtils.isNotEmpty(level1SubLongNumber)) {
                for (String longNumber : level1SubLongNumber) {
                    getSubIdWithSelf(structAllOrgInfo, longNumber, setResult);
                }
            }

        } else {
            // For the admin relation, the admin org list built for the values supplies the orgs,
            // and only dimension orgs also present in structId's tree are added on top.
            buildAdminOrgAndSub(structId, subAndDependSelf, setResult, effStartDate, effEndDate);
            Set<Long> dimSubAndDependSelf = filterDimOrgId(subAndDependSelf, dimOrgMapWithHis);
            addDimSelf(dimSubAndDependSelf, structAllOrgInfo, setResult);
        }

        return setResult;
    }

    /**
     * 仅自身附带上级下级组织.
     * 同时包括管理视图和子类下的
     *
     * @param selfAndDependSub 仅自身，附带上级下级的业务关系数据
     * @param dimOrgMapWithHis 维度组织信息
     * @param structId         业务关系id
     * @param dependStructId   依赖结构id
     */
    private Set<Long> calcSelfAndDependSub(List<DimValue> selfAndDependSub, Map<String, List<OrgInfo>> dimOrgMapWithHis,
                                           Long structId, Long dependStructId, Map<Long, List<OrgInfo>> noAdminStructProjectOrgInfo,
                                           Date effStartDate, Date effEndDate) {
        if (CollectionUtils.isEmpty(selfAndDependSub)) {
            return Sets.newHashSet();
        }

        if (noAdminStructProjectOrgInfo == null || noAdminStructProjectOrgInfo.size() == 0) {
            return Sets.newHashSet();
        }

        Set<Long> setResult = new HashSet<>(16);

        // dependOrgSubIds holds the parent ids whose direct children in structAllOrgInfo form the
        // result. Both variables stay null when structId and dependStructId are both the admin
        // relation, which ends in the empty return below.
        Set<Long> dependOrgSubIds = null;
        List<OrgInfo> structAllOrgInfo = null;
        if (structId.longValue() != PermissionConstants.ADMIN_STRUCT_PROJECT.longValue()) {
            if (dependStructId.longValue() == PermissionConstants.ADMIN_STRUCT_PROJECT.longValue()) {
                // With an admin depend relation, the ids of the admin orgs built for the values
                // serve as the parent ids.
                List<OrgInfo> dependStructOrgInfo = CalcPermAdminStructService.getInstance().buildAdminOrgInfo(selfAndDependSub, structId, PermissionConstants.ADMIN_STRUCT_PROJECT, effStartDate, effEndDate);
                if (CollectionUtils.isEmpty(dependStructOrgInfo)) {
                    return Sets.newHashSet();
                }
                dependOrgSubIds = dependStructOrgInfo.stream().map(orgInfo -> orgInfo.getOrgTeamHisId()).collect(Collectors.toSet());
            } else {
                // getDependSubOrgIds also adds each dimension org's subtree in the depend tree
                // straight into setResult.
                dependOrgSubIds = getDependSubOrgIds(selfAndDependSub, dimOrgMapWithHis, dependStructId, noAdminStructProjectOrgInfo, setResult);
            }
            structAllOrgInfo = noAdminStructProjectOrgInfo.get(structId);
        } else if (dependStructId.longValue() != PermissionConstants.ADMIN_STRUCT_PROJECT.longValue()) {
            dependOrgSubIds = getDependSubOrgIds(selfAndDependSub, dimOrgMapWithHis, dependStructId, noAdminStructProjectOrgInfo, setResult);
            // structId is the admin relation on this branch, so its orgs come from
            // CalcPermAdminStructService rather than from the map.
            structAllOrgInfo = CalcPermAdminStructService.getInstance().buildAdminOrgInfo(selfAndDependSub, structId, PermissionConstants.ADMIN_STRUCT_PROJECT, effStartDate, effEndDate);
        }

        if (structAllOrgInfo == null || structAllOrgInfo.isEmpty()) {
            return Sets.newHashSet();
        }

        // Returning here also drops anything getDependSubOrgIds has already put into setResult.
        if (dependOrgSubIds == null || dependOrgSubIds.isEmpty()) {
            return Sets.newHashSet();
        }

        // Example: dependOrgSubIds {100} with tree orgs 101 (parent 100) and 102 (parent 101) adds
        // only 101, one level down.
        setResult.addAll(getLevel1SubId(structAllOrgInfo, dependOrgSubIds));

        return setResult;
    }

    /**
     * 获取依赖结构的下级.
     *
     * @param selfAndDependSub    包括管理视图下下级和子类下下级的
     * @param dimOrgMapWithHis    维度值组织信息
     * @param dependStructId      依赖的业务关系id
     * @param noAdminStructProjectOrgInfo 管理视图orgInfo
     * @param setResult           存放下级的set
     */
    private Set<Long> getDependSubOrgIds(List<DimValue> selfAndDependSub, Map<String, List<OrgInfo>> dimOrgMapWithHis,
                                                  Long dependStructId, Map<Long, List<OrgInfo>> noAdminStructProjectOrgInfo, Set<Long> setResult) {
        // Returns the ids of the dimension orgs themselves. As a side effect it adds to setResult
        // every depend-tree org whose long number equals a dimension org's long number or
        // continues it.
        List<OrgInfo> dependStructAllOrgInfo = noAdminStructProjectOrgInfo.get(dependStructId);
        // An absent depend tree returns before setResult is touched.
        if (CollectionUtils.isEmpty(dependStructAllOrgInfo)) {
            return Sets.newHashSet();
        }

        // 依赖结构中的orgIds
        List<OrgInfo> dimOrgInfo = filterDimOrgInfo(selfAndDependSub, dimOrgMapWithHis);
        Set<Long> dependOrgIds = Sets.newHashSetWithExpectedSize(16);
        // 构造业务权限下含下级
        for (OrgInfo orgInfo : dimOrgInfo) {
            getSubIdWithSelf(dependStructAllOrgInfo, orgInfo.getLongNumber(), setResult);
            dependOrgIds.add(orgInfo.getOrgTeamHisId());
        }

        return dependOrgIds;
    }

    /**
     * 计算仅自身组织.
     * 同时包括管理视图和子类下的
     *
     * @param allSelf          仅包含自身当前数据
     * @param dimOrgMapWithHis 维度对应的组织信息
     * @param structId         业务关系id
     * @param dependStructId   依赖业务关系
     */
    private Set<Long> calcAllSelf(List<DimValue> allSelf, Map<String, List<OrgInfo>> dimOrgMapWithHis, Long structId, Long dependStructId, Map<Long, List<OrgInfo>> noAdminStructProjectOrgInfo) {
        if (CollectionUtils.isEmpty(allSelf) || dimOrgMapWithHis == null || dimOrgMapWithHis.size() == 0) {
            return Sets.newHashSet();
        }

        // Groups the dimension org ids by the relation of their OrgInfo lists, so values of
        // structId and of dependStructId can be told apart.
        Map<Long, Set<Long>> dimValuesOrgMap = getOrgIdMap(allSelf, dimOrgMapWithHis);
        if (dimValuesOrgMap == null || dimValuesOrgMap.size() == 0) {
            return Sets.newHashSet();
        }

        // 当前视图下组织信息
        List<OrgInfo> structOrgInfo = noAdminStructProjectOrgInfo.get(structId);
        // Only the depend step below reads structOrgInfo, yet an empty tree also suppresses
        // structId's own dimension orgs.
        if (CollectionUtils.isEmpty(structOrgInfo)) {
            return Sets.newHashSet();
        }

        Set<Long> setResult = new HashSet<>(16);

        // 业务关系数据权限
        Set<Long> dimValuesOrg = dimValuesOrgMap.get(structId);
        // Dimension orgs of structId are granted as they are, with no check that they sit in
        // structOrgInfo.
        if (CollectionUtils.isNotEmpty(dimValuesOrg)) {
            setResult.addAll(dimValuesOrg);
        }

        // 依赖业务权限
        Set<Long> dependDimValuesOrg = dimValuesOrgMap.get(dependStructId);
        // Dimension orgs of the depend relation grant only their direct children in structId's
        // tree, matched by parent. If structId equals dependStructId, both steps apply to the same
        // ids.
        if (CollectionUtils.isNotEmpty(dependDimValuesOrg)) {
            setResult.addAll(getLevel1SubId(structOrgInfo, dependDimValuesOrg));
        }

        return setResult;
    }

    /**
     * 构造业务关系所有下级.
     *
     * @param orgSubAndOtSub   组织及下级集合/其他的下级
     * @param dimOrgMapWithHis 维度组织信息map
     * @param structId         业务关系
     */
    private void getStructAllSubInfo(List<DimValue> orgSubAndOtSub, Map<String, List<OrgInfo>> dimOrgMapWithHis, Long structId, Map<Long, List<OrgInfo>> noAdminStructProjectOrgInfo, Set<Long> setResult) {
        if (null == dimOrgMapWithHis || dimOrgMapWithHis.isEmpty()) {
            return;
        }

        // 获取结构下的所有组织信息
        List<OrgInfo> structOrgInfo = noAdminStructProjectOrgInfo.get(structId);
        if (CollectionUtils.isEmpty(structOrgInfo)) {
            return;
        }

        // 构造业务权限下含下级
        for (DimValue dimValue : orgSubAndOtSub) {
            String orgId = dimValue.getDimVal();
            // getDimVal already returns a String, so String.valueOf only turns a null value into
            // the key "null".
            List<OrgInfo> dimOrgInfos = dimOrgMapWithHis.get(String.valueOf(orgId));
            if (CollectionUtils.isEmpty(dimOrgInfos)) {
                continue;
            }

            // Duplicate long numbers across a value's history records collapse in the set, so each
            // subtree is scanned once per value.
            Set<String> longNumberSet = dimOrgInfos.stream().map(orgInfo -> orgInfo.getLongNumber()).collect(Collectors.toSet());
            for (String dimLongNumber : longNumberSet) {
                if (StringUtils.isEmpty(dimLongNumber)) {
                    continue;
                }
                getSubIdWithSelf(structOrgInfo, dimLongNumber, setResult);
            }
        }
    }

    /**
     * Matches the org itself and the orgs whose long number continues it after the "!"
     * separator, so "01" matches "01!…" but not "010".
     */
    private void getSubIdWithSelf(List<OrgInfo> structAllOrgInfo, String dimLongNumber, Set<Long> setResult) {
        if (StringUtils.isEmpty(dimLongNumber)) {
            return;
        }

        if (CollectionUtils.isEmpty(structAllOrgInfo)) {
            return;
        }

        // The scan is linear over the whole tree for each long number, and tree orgs with a null
        // long number are skipped.
        for (OrgInfo orgInfo : structAllOrgInfo) {
            String longNumber = orgInfo.getLongNumber();
            if (longNumber == null || !(longNumber.equals(dimLongNumber) || longNumber.startsWith(dimLongNumber + "!"))) {
                continue;
            }
            setResult.add(orgInfo.getOrgTeamHisId());
        }
    }

    /**
     * 获取维度值对应的组织ids,区分业务结构.
     *
     * @param allSelf          仅包含自身的数据,包括当前结构及其他结构下的数据
     * @param dimOrgMapWithHis 维度数据对应的授权组织范围
     */
    private Map<Long, Set<Long>> getOrgIdMap(List<DimValue> allSelf, Map<String, List<OrgInfo>> dimOrgMapWithHis) {
        // key:  业务关系/依赖业务关系id
        // value:维度数据对应的组织列表
        Map<Long, Set<Long>> dimValuesOrgMap = Maps.newHashMapWithExpectedSize(16);
        Set<String> dimSet = allSelf.stream().map(dimValue -> dimValue.getDimVal()).collect(Collectors.toSet());
        // Iterates the dimension map rather than the values, so a value without a map entry
        // contributes nothing.
        for (Map.Entry<String, List<OrgInfo>> entry : dimOrgMapWithHis.entrySet()) {
            String key = entry.getKey();
            if (key == null || !dimSet.contains(key)) {
                continue;
            }

            List<OrgInfo> orgInfoList = entry.getValue();
            if (CollectionUtils.isEmpty(orgInfoList)) {
                continue;
            }
            // Every entry of the list is filed under the relation of its first OrgInfo. Lists
            // whose first entry has a null or 0 relation are dropped entirely.
            Long structProjectId = orgInfoList.get(0).getStructProjectId();
            if (structProjectId == null || structProjectId == 0) {
                continue;
            }
            Set<Long> dimValuesOrg = dimValuesOrgMap.get(structProjectId);
            if (CollectionUtils.isEmpty(dimValuesOrg)) {
                dimValuesOrg = Sets.newHashSetWithExpectedSize(16);
                dimValuesOrgMap.put(structProjectId, dimValuesOrg);
            }
            dimValuesOrg.addAll(orgInfoList.stream().map(orgInfo -> orgInfo.getOrgTeamHisId()).collect(Collectors.toSet()));
        }
        return dimValuesOrgMap;
    }

    /**
     * 构造当前管理视图下的包含下级数据
     *
     * @param structId 业务关系id
     */
    private void buildAdminOrgAndSub(Long structId, List<DimValue> dimValues, Set<Long> setResult, Date effStartDate, Date effEndDate) {
        // 当前业务关系对应的行政组织信息
        List<OrgInfo> dependStructOrgInfo = CalcPermAdminStructService.getInstance().buildAdminOrgInfo(dimValues, structId, PermissionConstants.ADMIN_STRUCT_PROJECT, effStartDate, effEndDate);

        // All org ids returned for the dimension values go into the caller's set; which orgs that
        // covers is decided by CalcPermAdminStructService.buildAdminOrgInfo.
        Set<Long> adminOrgIds = dependStructOrgInfo.stream().map(orgInfo -> orgInfo.getOrgTeamHisId()).collect(Collectors.toSet());
        if (setResult == null) {
            setResult = Sets.newHashSetWithExpectedSize(16);
        }
        setResult.addAll(adminOrgIds);
    }

    /**
     * 根据parent字段取维度组织直接下级的长编码.
     *
     * @param structAllOrgInfo 当前视图下的所有组织
     * @param dimOrgAndHisIds  dimValues维度数据对应的当前视图下组织ids
     */
    private Set<String> getLevel1SubLongNumber(List<OrgInfo> structAllOrgInfo, Set<Long> dimOrgAndHisIds) {
        // 维度一级组织
        Set<String> level1SubLongNumber = Sets.newLinkedHashSetWithExpectedSize(16);
        if (CollectionUtils.isEmpty(dimOrgAndHisIds) || CollectionUtils.isEmpty(structAllOrgInfo)) {
            return level1SubLongNumber;
        }

        // Matches by the parent field only, so this yields the direct children of the given ids,
        // and a parent of null or 0 never matches. The linked set keeps tree order and drops
        // duplicate long numbers.
        for (OrgInfo orgInfo : structAllOrgInfo) {
            Long parent = orgInfo.getParent();
            if (parent != null && parent != 0 && dimOrgAndHisIds.contains(parent)) {
                level1SubLongNumber.add(orgInfo.getLongNumber());
            }
        }
        return level1SubLongNumber;
    }

    /**
     * Uses the same parent match as getLevel1SubLongNumber but returns the children's org team
     * history ids instead of their long numbers.
     */
    private Set<Long> getLevel1SubId(List<OrgInfo> structAllOrgInfo, Set<Long> dimOrgAndHisIds) {
        // 维度一级组织
        Set<Long> level1Sub = Sets.newHashSetWithExpectedSize(16);
        if (CollectionUtils.isEmpty(dimOrgAndHisIds) || CollectionUtils.isEmpty(structAllOrgInfo)) {
            return level1Sub;
        }

        for (OrgInfo orgInfo : structAllOrgInfo) {
            Long parent = orgInfo.getParent();
            if (parent != null && parent != 0 && dimOrgAndHisIds.contains(parent)) {
                level1Sub.add(orgInfo.getOrgTeamHisId());
            }
        }
        return level1Sub;
    }

    /**
     * Unions the org team history ids of every OrgInfo found for the given values; values without
     * an entry are skipped.
     */
    private Set<Long> filterDimOrgId(List<DimValue> typeDimValues, Map<String, List<OrgInfo>> dimOrgMapWithHis) {
        Set<Long> dimOrg = Sets.newHashSetWithExpectedSize(16);

        for (DimValue dimValue : typeDimValues) {
            String strDimValue = dimValue.getDimVal();
            List<OrgInfo> dependStructOrgInfo = dimOrgMapWithHis.get(strDimValue);
            if (CollectionUtils.isEmpty(dependStructOrgInfo)) {
                continue;
            }
            Set<Long> dependSet = dependStructOrgInfo.stream().map(info -> info.getOrgTeamHisId()).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(dependSet)) {
                dimOrg.addAll(dependSet);
            }
        }
        if (CollectionUtils.isEmpty(dimOrg)) {
            return Sets.newHashSet();
        }
        return dimOrg;
    }

    /**
     * Concatenates the OrgInfo lists of the given values in order, keeping duplicates.
     */
    private List<OrgInfo> filterDimOrgInfo(List<DimValue> typeDimValues, Map<String, List<OrgInfo>> dimOrgMapWithHis) {
        List<OrgInfo> dimOrgInfo = Lists.newArrayListWithCapacity(10);

        for (DimValue dimValue : typeDimValues) {
            String strDimValue = dimValue.getDimVal();
            List<OrgInfo> dependStructOrgInfo = dimOrgMapWithHis.get(strDimValue);
            if (CollectionUtils.isNotEmpty(dependStructOrgInfo)) {
                dimOrgInfo.addAll(dependStructOrgInfo);
            }
        }
        if (CollectionUtils.isEmpty(dimOrgInfo)) {
            return Lists.newArrayList();
        }
        return dimOrgInfo;
    }

    /**
     * Adds to setResult only the dimension org ids that also appear in structAllOrgInfo, that is
     * the intersection of the two.
     */
    private void addDimSelf(Set<Long> dimSubAndDependSelf, List<OrgInfo> structAllOrgInfo, Set<Long> setResult) {
        if (CollectionUtils.isEmpty(dimSubAndDependSelf)) {
            return;
        }

        Set<Long> structOrgIds = structAllOrgInfo.stream().map(info -> info.getOrgTeamHisId()).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(structOrgIds)) {
            for (Long orgId : dimSubAndDependSelf) {
                if (structOrgIds.contains(orgId)) {
                    setResult.add(orgId);
                }
            }
        }
    }

}
