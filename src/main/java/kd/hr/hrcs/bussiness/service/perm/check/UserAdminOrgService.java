/*
 * Finds the users who hold a given role and whose data range for that role covers a target admin
 * org. getUserListByAdminOrg checks the role in perm_role and hrcs_role and loads the role's
 * active user-role relations. It then fetches admin-org dimension values for the role and for each
 * relation through cached services, and resolves the target and every referenced org to its
 * current structure long number in one query. isContainAdminOrg decides coverage by comparing long
 * numbers, and isUserRelatContainAdminOrg combines role and relation coverage for each relation.
 * The result is an HrApiResponse whose data holds a userIds list, or a failure carrying a message.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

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
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;

/**
 * @desc 按管理组织获取拥有某角色权限的用户
 */
public class UserAdminOrgService {
    private static final Log LOGGER = LogFactory.getLog(MatchDataRuleByScriptService.class);
    // 管理组织维度ID
    private static final Long ADMINORGDIM_ID = 1109486343509107712l;
    // 管理组织维度结构分类（OTCLASSIFY）ID
    private static final Long ADMINORGDIM_OTCLASSIFY_ID = 1010l;
    // 管理组织维度结构项目（STRUCTPROJECT）ID
    private static final Long ADMINORGDIM_STRUCTPROJECT_ID = 1010l;

    /**
     * 获取有某角色且权限范围包含目标管理组织的用户列表
     */
    public static HrApiResponse<Map<String, Object>> getUserListByAdminOrg(String appId, String entityNumber, String roleNumber, Long adminOrgId) {

        // 校验权限控制-角色是否存在
        DynamicObject sysRoleDyn = getSysRoleDyna(roleNumber);
        // Fails when no enabled perm_role has this number.
        if (sysRoleDyn == null) {
            return HrApiResponse.fail(EnumResponseCode.FAIL.getCode(),
                String.format("role number:%s not exist in bos or disabled.", roleNumber));
        }
        // The perm_role id is reused as the hrcs_role id and as the role key in the lookups below.
        String roleId = sysRoleDyn.getString("id");
        DynamicObject hmpRoleDyn = getHmpRoleDyna(roleId);
        if (hmpRoleDyn == null) {
            return HrApiResponse.fail(EnumResponseCode.FAIL.getCode(),
                String.format("role number:%s not exist in hmp.", roleNumber));
        }

        List<Long> hasPermUserIdList = Lists.newArrayListWithExpectedSize(16);
        // 查询用户-角色关系表，过滤条件：角色
        DynamicObjectCollection relatDynaColl = getUserRoleRelatDynaColl(roleId);
        // Having no active relations is a success with an empty userIds list, not a failure.
        if (CollectionUtils.isEmpty(relatDynaColl)) {
            LOGGER.info("getUserListByAdminOrg userRoleRelat is null. return null list.");
            // 组装返回数据
            Map<String, Object> resultData = Maps.newHashMapWithExpectedSize(1);
            resultData.put("userIds", hasPermUserIdList);
            return HrApiResponse.success(resultData);
        }
        // 查询维度值
        // 业务权限项
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        // 角色
        Set<String> roleIds = Sets.newHashSet(roleId);
        // 维度为管理组织
        Set<Long> dimIds = Sets.newHashSet(ADMINORGDIM_ID);
        // 用户-角色关系
        Set<Long> relationIds = relatDynaColl.stream()
            .map(dyna -> dyna.getLong("id")).collect(Collectors.toSet());
        // 角色维度值
        Map<String, List<DimValueGroup>> roleDimGroupMap = DataRangeServiceHelperWithCache.getRoleDimValGroupWithCache(roleIds, funcId, dimIds);
        // 用户-角色维度值
        Map<Long, List<DimValueGroup>> userRoleDimGroupMap = DataRangeServiceHelperWithCache.getUserRoleDimValGroupWithCache(relationIds, funcId, dimIds);

        // Collects the target plus every org id found in role and relation dimension values, so
        // one structure query resolves all long numbers; repeated ids do no harm in the "in"
        // filter.
        List<Long> allAdminOrgs = Lists.newArrayListWithExpectedSize(16);

        allAdminOrgs.add(adminOrgId);

        // 角色管理组织
        List<DimValueGroup> roleDimValueGroups = roleDimGroupMap.get(roleId);
        // When the role has no value groups, collectAllAdminOrgId adds nothing here.
        allAdminOrgs.addAll(collectAllAdminOrgId(roleDimValueGroups));
        // 用户角色管理组织
        for (Map.Entry<Long, List<DimValueGroup>> entry : userRoleDimGroupMap.entrySet()) {
            allAdminOrgs.addAll(collectAllAdminOrgId(entry.getValue()));
        }

        // 构造管理组织数据map
        Map<Long, String> adminOrgLongNumberMap = getAdminOrgStructLongNumber(allAdminOrgs);

        // Fails when the target has no current structure long number; passing this check also
        // means the target long number used inside isContainAdminOrg is non-null.
        if (HRStringUtils.isEmpty(adminOrgLongNumberMap.get(adminOrgId))) {
            return HrApiResponse.fail(EnumResponseCode.FAIL.getCode(),
                String.format("target adminorgId:%s structlongnumber is null.", adminOrgId));
        }
        // 判断角色是否包含目标管理组织
        boolean isRoleContainAdminOrg = isContainAdminOrg(adminOrgLongNumberMap,
            collectAdminOrgDimValues(roleDimValueGroups), adminOrgId);
        // Role-level coverage is computed once above and reused for every relation. The
        // isintersection values "1" and "2" mean a custom relation must be covered by both the
        // role and the relation; any other value, empty included, lets the relation's own range
        // decide.
        String isIntersectionStr = hmpRoleDyn.getString("isintersection");
        boolean isIntersection = HRStringUtils.equals(isIntersectionStr, "1") || HRStringUtils.equals(isIntersectionStr, "2");
        // 依次处理relat表
        Set<Long> hasPermUserIdSet = Sets.newLinkedHashSetWithExpectedSize(16);
        // A linked set drops users reached through several relations while keeping the order in
        // which they were first seen.
        for (DynamicObject relatDyna : relatDynaColl) {
            if (isUserRelatContainAdminOrg(relatDyna, adminOrgLongNumberMap,
                userRoleDimGroupMap, adminOrgId, isIntersection, isRoleContainAdminOrg)) {
                hasPermUserIdSet.add(relatDyna.getLong("user.id"));
            }
        }

        hasPermUserIdList.addAll(hasPermUserIdSet);
        // 组装返回数据
        Map<String, Object> resultData = Maps.newHashMapWithExpectedSize(1);
        resultData.put("userIds", hasPermUserIdList);
        return HrApiResponse.success(resultData);
    }

    /**
     * Decision per relation: with customenable off, only role coverage counts; with it on and
     * intersection set, both role and relation must cover the target; with it on and no
     * intersection, the relation's coverage alone decides. For example, if the role range excludes
     * the target but the relation includes it, the user is granted without intersection and
     * refused with it.
     */
    private static boolean isUserRelatContainAdminOrg(DynamicObject relatDyna, Map<Long, String> adminOrgLongNumberMap,
                                                      Map<Long, List<DimValueGroup>> userRoleDimGroupMap, Long adminOrgId,
                                                      boolean isIntersection, boolean isRoleContainAdminOrg) {
        boolean isCustom = relatDyna.getBoolean("customenable");
        Long relatId = relatDyna.getLong("id");
        Long userId = relatDyna.getLong("user.id");
        // 如果使用自定义维度，则判断用户-角色关系对应的管理组织范围和目标管理组织的关系
        if (isCustom) {
            // A relation with no value groups yields no admin-org values, which isContainAdminOrg
            // treats as unrestricted, so such a relation counts as covering the target.
            List<DimValueGroup> dimValueGroups = userRoleDimGroupMap.get(relatId);
            // 判断用户是否包含目标管理组织
            boolean isUserContainAdminOrg = isContainAdminOrg(adminOrgLongNumberMap,
                collectAdminOrgDimValues(dimValueGroups), adminOrgId);
            // 角色和用户是否为交集关系
            if (isIntersection) {
                if (isUserContainAdminOrg && isRoleContainAdminOrg) {
                    return true;
                }
            } else {
                if (isUserContainAdminOrg) {
                    return true;
                }
            }

        } else {
            if (isRoleContainAdminOrg) {
                return true;
            }
        }
        return false;
    }

    private static DynamicObject getSysRoleDyna(String roleNumber) {
        HRBaseServiceHelper sysRoleHelper = new HRBaseServiceHelper("perm_role");
        // Returns only an enabled role with this number, otherwise null.
        DynamicObject sysRoleDyn = sysRoleHelper.queryOne("id",
            new QFilter[]{
                new QFilter("number","=",roleNumber),
                new QFilter("enable","=","1")});
        return sysRoleDyn;
    }

    private static DynamicObject getHmpRoleDyna(String roleId) {
        HRBaseServiceHelper hmpRoleHelper = new HRBaseServiceHelper("hrcs_role");
        // Loads only property and isintersection; returns null when hrcs_role has no record with
        // this id.
        DynamicObject hmpRoleDyn = hmpRoleHelper.queryOne("property,isintersection",
            new QFilter("id","=",roleId));
        return hmpRoleDyn;
    }

    private static DynamicObjectCollection getUserRoleRelatDynaColl(String roleId) {
        HRBaseServiceHelper relatHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(16);
        qFilterList.add(new QFilter("role.id", "=", roleId));
        // Relations whose permission file is disabled are left out.
        qFilterList.add(new QFilter("permfile.enable", "=", "1"));
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        // When validity checking is on, a relation counts only if the current moment lies between
        // validstart and validend, and a null bound is open-ended. The Date carries the current
        // time, not just the day.
        if (enableValidateTime) {
            Date today = new Date();
            qFilterList.add(new QFilter("validstart", "<=", today).or(QFilter.of("validstart is null")));
            qFilterList.add(new QFilter("validend", ">=", today).or(QFilter.of("validend is null")));
        }
        DynamicObjectCollection relatDynaColl = relatHelper.queryOriginalCollection("id,user.id,customenable",
            HRPermCommonUtil.listToQFilters(qFilterList));
        return relatDynaColl;
    }

    /**
     * 判断管理组织维度范围内是否包含目标组织
     */
    private static boolean isContainAdminOrg(Map<Long, String> adminOrgLongNumberMap, List<DimValue> dimValues, Long adminOrgId) {
        // 无维度约束，则返回true
        if (CollectionUtils.isEmpty(dimValues)) {
            return true;
        }
        // Non-null here, because the caller fails earlier when the target has no long number.
        String targetLongNumber = adminOrgLongNumberMap.get(adminOrgId);

        for (DimValue dimValue : dimValues) {
            // Blank values are skipped, so a list holding only blank values yields false, unlike
            // an empty list, which yields true.
            if (HRStringUtils.isEmpty(dimValue.getDimVal())) {
                continue;
            }
            // A match is either the same long number, or the value includes subordinates and the
            // target long number begins with the value's and "!". For example, value "01!02" with
            // subordinates covers target "01!02!05", not "01!021". A value whose org has no long
            // number never matches.
            String longNumber = adminOrgLongNumberMap.get(Long.parseLong(dimValue.getDimVal()));
            if (HRStringUtils.equals(targetLongNumber, longNumber) ||
                (dimValue.isContainsSub() && longNumber != null && targetLongNumber.startsWith(longNumber + "!"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps org id to structure long number using current-version rows only. Orgs without such a
     * row are absent from the map, and if an org has several such rows the last one read wins.
     */
    private static Map<Long, String> getAdminOrgStructLongNumber(List<Long> adminOrgIds) {
        HRBaseServiceHelper orgTeamHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        DynamicObjectCollection orgDynaColl = orgTeamHelper.queryOriginalCollection("orgteam.id,structlongnumber",
            new QFilter[]{
                new QFilter("iscurrentversion", "=", "1"),
                new QFilter("orgteam.id", "in", adminOrgIds)
            });
        Map<Long, String> result = Maps.newHashMapWithExpectedSize(orgDynaColl.size());
        for (DynamicObject dynamicObject : orgDynaColl) {
            result.put(dynamicObject.getLong("orgteam.id"), dynamicObject.getString("structlongnumber"));
        }
        return result;
    }

    /**
     * Turns the admin-org values from the groups into org ids and skips blank values; no groups
     * gives an empty list.
     */
    private static List<Long> collectAllAdminOrgId(List<DimValueGroup> dimValueGroups) {
        List<DimValue> dimValues = collectAdminOrgDimValues(dimValueGroups);
        List<Long> result = Lists.newArrayListWithExpectedSize(16);
        if (CollectionUtils.isEmpty(dimValues)) {
            return result;
        }
        for (DimValue dimValue : dimValues) {
            if (HRStringUtils.isNotEmpty(dimValue.getDimVal())) {
                result.add(Long.parseLong(dimValue.getDimVal()));
            }
        }
        return result;
    }

    private static List<DimValue> collectAdminOrgDimValues(List<DimValueGroup> dimValueGroups) {
        List<DimValue> result = Lists.newArrayListWithExpectedSize(16);
        if (CollectionUtils.isEmpty(dimValueGroups)) {
            return result;
        }
        for (DimValueGroup valueGroup : dimValueGroups) {
            // Each group keys its values by dimension id, and only the admin-org dimension's list
            // is read; groups that lack the map or that list are skipped.
            Map<Long, List<DimValue>> dimValueMap = valueGroup.getDimValuesMap();
            if (dimValueMap == null) {
                continue;
            }
            List<DimValue> dimValues = dimValueMap.get(ADMINORGDIM_ID);
            if (CollectionUtils.isEmpty(dimValues)) {
                continue;
            }
            for (DimValue dimValue : dimValues) {
                // 结构项目为管理组织维度规定的值时，作为管理组织数据
                if (Objects.equals(dimValue.getStructProjectId(), ADMINORGDIM_STRUCTPROJECT_ID)) {
                    result.add(dimValue);
                }
            }
        }
        return result;
    }
}
