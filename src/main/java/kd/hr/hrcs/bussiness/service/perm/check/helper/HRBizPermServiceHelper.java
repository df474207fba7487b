/*
 * Resolves HR permission data for a user, application, entity and permission item: the role
 * assignments that apply, the ids a user may pick in a base-data field, one OR-combined data-rule
 * filter, admin-org ids, and the values of a permission dimension. The dimension methods share one
 * path. Assignments come from the cached role service, and getEntityDimValueByRelation turns each
 * assignment into a list of DimValue through assembleSingleRelateDimValue. unionDimGrpValue then
 * merges those lists keyed by value, and the caller turns the merge into a DimValueResult. In that
 * merge a value flagged all absorbs everything else, while an empty merge means no visible values
 * rather than all. The union and intersection steps set containsSub on the DimValue objects passed
 * to them rather than on copies.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.model.DimValueResultWithSub;
import kd.hr.hbp.common.model.DimValueSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 权限业务帮助类
 */
public class HRBizPermServiceHelper {
    /**
     * Shared logger; the dimension methods log each intermediate map at info level, so large role
     * sets produce long log lines.
     */
    private static Log LOGGER = LogFactory.getLog(HRBizPermServiceHelper.class);

    /**
     *获取实体标识、权限项标识下的用户角色分配集
     * @param appId 应用标识
     * @param entityNumber 实体标识
     * @param permItemId 权限项标识
     * @return 用户角色分配列表
     */
    public static List<UserRoleInfo> queryMultiUserRoleSet(String appId, String entityNumber, String permItemId) {
        //1.获取业务按钮+数据实体对应的角色id集合
        Set<String> funcRoleIdSet = UserRoleServiceHelper.queryRoleIdSetByPermItem(appId, entityNumber, permItemId, Sets.newHashSetWithExpectedSize(1));
        // Loads only the id and intersection flag of the roles linked to the permission item; an
        // assignment whose role is absent from this result is skipped in the loop below.
        DynamicObject[] hrRoledynoArr = new HRBaseServiceHelper("hrcs_role").queryOriginalArray("id,isintersection", new QFilter[]{new QFilter("id", "in", funcRoleIdSet)});
        // Indexes roles by id string so each assignment's role.id can be looked up;
        // Collectors.toMap throws IllegalStateException if two rows share an id.
        Map<String, DynamicObject> hrRoleMap = Arrays.stream(hrRoledynoArr).collect(Collectors.toMap(dy -> dy.getString("id"), Function.identity()));
        // 2.过滤-角色对用户组织人员的分配
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(16);
        //2.1分配时间在有效时间范围内
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        // When validity checking is on, an assignment counts only if today lies inside its window;
        // both bounds are inclusive and a null bound leaves that side open, e.g. validstart null
        // and validend tomorrow passes.
        if (enableValidateTime) {
            Date today = new Date();
            qFilterList.add(new QFilter("validstart", "<=", today).or(QFilter.of("validstart is null", new Object[0])));
            qFilterList.add(new QFilter("validend", ">=", today).or(QFilter.of("validend is null", new Object[0])));
        }
        //2.2分配的档案方案是有效的
        qFilterList.add(new QFilter("permfile.enable", "=", "1"));
        // Limits assignments to the roles that grant this permission item, the same id set used
        // for the role query above.
        qFilterList.add(new QFilter("role", "in", funcRoleIdSet));
        //2.3用户与角色的关联关系关系
        DynamicObject[] roleDynoArr = new HRBaseServiceHelper("hrcs_userrolerelat").queryOriginalArray("id,role.id,user.id,customenable", HRPermCommonUtil.listToQFilters(qFilterList));
        List<UserRoleInfo> userRoleList = Lists.newArrayListWithExpectedSize(roleDynoArr.length);
        // No matching assignment yields an empty, non-null list.
        if (ObjectUtils.isEmpty(roleDynoArr)) {
            return userRoleList;
        }
        for(DynamicObject roleDyno : roleDynoArr) {
            UserRoleInfo userRoleInfo = new UserRoleInfo();
            // Copies the relation id, role, user and the per-assignment customenable flag; in
            // assembleSingleRelateDimValue customenable selects whether user-level values are
            // used.
            userRoleInfo.setRelatId(Long.valueOf(roleDyno.getLong("id")));
            userRoleInfo.setRoleId(roleDyno.getString("role.id"));
            userRoleInfo.setUserId(Long.valueOf(roleDyno.getLong("user.id")));
            userRoleInfo.setCustomenable(Boolean.valueOf(roleDyno.getBoolean("customenable")));
            // Roles come from the role query above. An assignment whose role is missing there
            // is skipped, and later assignments are still processed.
            DynamicObject role = hrRoleMap.get(userRoleInfo.getRoleId());
            if (role == null) {
                LOGGER.error("HRDataPermService queryMultiUserRoleSet role:{} is null.", userRoleInfo.getRoleId());
                continue;
            }

            // Only assignments whose role was found get the role's intersection setting and reach
            // the result.
            userRoleInfo.setIntersection(role.getString("isintersection"));
            userRoleList.add(userRoleInfo);
        }
        LOGGER.info("HRDataPermService queryMultiUserRoleSet result:{}", userRoleList);
        return userRoleList;
    }


    /**
     * 获取真实属性名称（取最后一级属性）
     *
     * @param propFullKey 父实体属性（例如：department.id）
     * @return 属性名称（例如:id）
     */
    private static String getRealPropName(String propFullKey) {
        // A key without a dot is already the last segment and is returned unchanged.
        if (!propFullKey.contains(".")) {
            return propFullKey;
        }
        // The dot is escaped because split takes a regular expression; an unescaped dot would
        // match every character.
        String[] propKeyArr = propFullKey.split("\\.");

        // Takes the last segment, e.g. department.id splits into department and id and returns id.
        return propKeyArr[propKeyArr.length - 1];
    }

    /**
     * 根据属性取基础资料实体标识
     *
     * @param parentEntityNumber 实体标识
     * @param propFullKey        属性
     * @return 基础资料实体标识
     */
    private static String getPropTargetEntityNumber(String parentEntityNumber, String propFullKey) {
        // A key without a dot yields null here without consulting EntityPropParser; only dotted
        // keys are resolved.
        if (!propFullKey.contains(".")) {
            return null;
        }

        return EntityPropParser.getPropTargetEntityNumber(parentEntityNumber, propFullKey);
    }

    /**
	 * 根据过滤条件获取行政组织（单据头）<br>
	 * 
	 * @param qFilter
	 *            过滤条件
	 * @param isEnabled
	 *            是否只查询启用的行政组织
	 * @return 行政组织id列表
	 */
	public static List<Long> getAdminOrgsByQFilter(QFilter qFilter, Boolean isEnabled) {
		QFilter[] filters;
		// isEnabled is unboxed here, so it must not be null.
		if (isEnabled) {
			// 只查询启用的组织
			QFilter enableFilter = new QFilter("enable", "=", "1");
			// Both conditions go into one filter array, so the query returns only enabled orgs
			// that also match qFilter.
			filters = new QFilter[] {qFilter , enableFilter };
		} else {
			filters = new QFilter[] {qFilter};
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorghr");
		// Only the id column is read; the list keeps the query's row order.
		DynamicObject[] allOrg = helper.queryOriginalArray("id", filters);
		List<Long> orgList = Lists.newArrayListWithExpectedSize(allOrg.length);

		for (DynamicObject dyno : allOrg) {
			orgList.add(dyno.getLong("id"));
		}
		return orgList;
	}
    /**
	 * 获取所有行政组织（单据头）<br>
	 * 
	 * @param isEnabled
	 *            是否只查询启用的行政组织
	 * @return 行政组织id列表
	 */
	public static List<Long> getAllAdminOrgs(Boolean isEnabled) {
		// Passes no caller filter, so the only condition added here is the enable flag when
		// isEnabled is true.
		return getAdminOrgsByQFilter(null, isEnabled);
	}
    /**
     * 获取有权限的基础资料单据id
     *
     * @param userId       用户标识
     * @param appId        应用标识
     * @param entityNumber 实体标识
     * @param permItemId   权限标识
     * @param propKey      基础资料属性
     * @return 有权限的基础资料id列表
     */
    @SuppressWarnings("unchecked")
    public static List<Object> getAuthorizedF7Range(long userId, String appId, String entityNumber, String permItemId, String propKey) {
        List<Object> resultPkList = Lists.newArrayListWithExpectedSize(16);
        //构建数据规则字段名称
        String dataRuleKey = EntityPropParser.getDataRuleFieldKey(entityNumber, propKey);
        // Resolves the base-data entity behind propKey; an empty result means there is no target
        // entity, and an empty list is returned without any query.
        String propEntityNumber = EntityPropParser.getPropTargetEntityNumber(entityNumber, propKey);
        if (HRStringUtils.isEmpty(propEntityNumber)) {
            return resultPkList;
        }
        // These parameters tell the filter builder that the request comes from an f7 lookup and
        // which entity it targets.
        Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(16);
        customParam.put("permMserviceSourceKey", "f7");
        customParam.put("propEntityNumberKey", propEntityNumber);
        //查询基础资料属性的qfilter
        QFilter dataRuleForBdPropQFilter = PermCheckService.assembleUserPermFilter4BdProp(userId, appId, entityNumber, propEntityNumber, dataRuleKey, propKey, permItemId, customParam);
        // Queries the target base-data entity, not entityNumber, so the returned ids belong to
        // propEntityNumber.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(propEntityNumber);
        DynamicObject[] f7RangeArr = helper.queryOriginalArray("id", new QFilter[]{dataRuleForBdPropQFilter});
        for(DynamicObject dyno : f7RangeArr) {
            // get returns the id in its stored type, hence the list of Object.
            resultPkList.add(dyno.get("id"));
        }
        return resultPkList;
    }

    /**
     * 组装人员信息表单或列表基础资料字段权限拦截qfilter
     *
     * @param userId       用户标识
     * @param appId        应用标识
     * @param entityNum    实体标识
     * @param permItemId   权限项标识
     * @return qfilter
     */
    public static QFilter assembleUserEntryDataRuleQFilter(Long userId, String appId, String entityNum, String permItemId) {
        // 获取所有数据规则
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNum, permItemId);
        // 拼接Filter
        Set<String> roleIdList = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        // 组织授权范围非必录,获取数据规则可授权范围的授权权限类型
        Map<String, List<String>> roleDataRuleMap = DataRangeServiceHelperWithCache.queryRoleDataRuleWithCache(roleIdList, appId, entityNum, permItemId);
        // Relation ids key the user-level data rules, while role ids key the role-level rules
        // fetched above.
        Set<Long> userRoleRelatIdList = userRoleInfoList.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());
        Map<Long, List<String>> userDataRuleMap = DataRangeServiceHelperWithCache.queryUserDataRuleWithCache(userRoleRelatIdList, appId, entityNum, permItemId);
        // 数据规则,每一个角色下,应该只有一个数据规则
        List<QFilter> dataRuleQFilterList = Lists.newArrayListWithCapacity(16);
        // Each assignment contributes one filter built from its role rule or its user rule.
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            QFilter singleRoleQFilter = HRDataPermServiceHelper.getSingleUserRoleDataRuleQFilter(entityNum, userRoleInfo, roleDataRuleMap, userDataRuleMap);
            if (Objects.isNull(singleRoleQFilter)) {
                // One assignment without a filter makes the whole method return null at once, and
                // later assignments are not examined; an empty assignment list also ends with
                // null.
                return null;
            }
            dataRuleQFilterList.add(singleRoleQFilter);
        }
        QFilter resultQFilter = null;
        // 数据规则在角色之间是或的关系
        for (QFilter qFilter : dataRuleQFilterList) {
            // Folds the filters with OR starting from null, so filters A, B and C become A or B or
            // C, and access granted by any one role is enough.
            resultQFilter = HRPermCommonUtil.qFilterOr(resultQFilter, qFilter);
        }
        return resultQFilter;
    }

    /**
     * 获取单个维度的值
     * @param userId 用户id
     * @param appId 应用id
     * @param entityNumber 实体标识
     * @param permItemId 权限项id
     * @param dimId 维度id
     * @return 读取当前维度的可见值并集
     */
    public static DimValueResult getEntityDimValue(Long userId, String appId, String entityNumber, String permItemId, Long dimId) {
        // 获取分配的所有角色信息
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNumber, permItemId);
        // A user with no assignment for this item gets an all result, as the log line states, not
        // an empty one.
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            LOGGER.info("HRDataPermService getEntityDimValue roleList is empty,return all.");
            return new DimValueResult(true);
        }
        //2.获取唯一必录的维度-属性对应关系
        if (!haveRoleDimPropRelat(userRoleInfoList, appId, entityNumber, dimId)) {
            // When any role is not tied to this dimension, the dimension is not restricted and all
            // values are returned.
            LOGGER.info("HRDataPermService getEntityDimValue roleDimPropRelat is empty,return all.");
            return new DimValueResult(true);
        }
        // Delegates to the list-based overload with the assignments already checked above.
        return getEntityDimValue(userRoleInfoList, null, appId, entityNumber, null, dimId);
    }

    // 角色与权限项维度有关联关系,则说明该角色管理该维度
    private static boolean haveRoleDimPropRelat(List<UserRoleInfo> userRoleInfoList, String appId, String entityNumber, Long dimId) {
        Set<String> roles = userRoleInfoList.stream().map(info -> info.getRoleId()).collect(Collectors.toSet());
        // The check function id scopes this relation lookup to the entity.
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roles, appId, entityNumber, funcId, null);
        // No relation data for any role means the dimension is not managed, so the caller returns
        // all.
        if (CollectionUtils.isEmpty(roleDimPropRelat)) {
            return false;
        }
        boolean haveNoRelat = false;
        // Every role entry must hold a relation whose dimension id equals dimId; e.g. role R1
        // linked to D1 and D2 and role R2 linked only to D2 give false for dimId D1 because of R2.
        // Roles missing from the map are not checked.
        for (Map.Entry<String, List<RoleRuleInfo>> entry : roleDimPropRelat.entrySet()) {
            if (CollectionUtils.isEmpty(entry.getValue())) {
                return false;
            }
            List<RoleRuleInfo> dimRelatList = entry.getValue().stream().filter(info -> dimId.equals(info.getDimensionId())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(dimRelatList)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取单个维度值的并集,如果prop为null,则去普通维度与用户对应关系
     * @param userRoleInfoList 用户角色列表
     * @param roleDimPropRelat 维度-属性对应关系
     * @param appId 应用id
     * @param entityNumber 实体标识
     * @param propKey 需要过滤的属性
     * @param dimId 维度id
     * @return 读取当前维度的可见值并集
     */
    public static DimValueResult getEntityDimValue(List<UserRoleInfo> userRoleInfoList,
                                             Map<String, List<RoleRuleInfo>> roleDimPropRelat,
                                             String appId, String entityNumber, String propKey, Long dimId) {
        // One value list per assignment, keyed by relation id.
        Map<Long, List<DimValue>> entityDimValue = getEntityDimValueByRelation(userRoleInfoList, roleDimPropRelat, appId, entityNumber, dimId);
        Map<String, DimValue> value2Obj = Maps.newHashMapWithExpectedSize(16);
        // Merges every assignment's values into one map keyed by value string; an all value from
        // any assignment collapses the map to a single all entry.
        entityDimValue.values().forEach(dimValues -> unionDimGrpValue(value2Obj, dimValues));
        // No values from any assignment means nothing is visible: false with no value set.
        if (CollectionUtils.isEmpty(value2Obj)) {
            LOGGER.info("getEntityDimValue() result is empty.");
            return new DimValueResult(false);
        }
        List<DimValue> dimValues = new ArrayList<>(value2Obj.values());
        // After the union an all entry can only be the sole entry, so this detects an all grant
        // from any assignment.
        if (dimValues.stream().anyMatch(DimValue::isAll)) {
            LOGGER.info("getEntityDimValue() match isAll.");
            return new DimValueResult(true);
        }
        Set<String> result = Sets.newHashSetWithExpectedSize(16);
        // Placeholder values that mark an empty intersection are skipped.
        value2Obj.values().forEach(dimValue -> {
            if (dimValue.isEmpty()) {
                return;
            }
            result.add(dimValue.getDimVal());
        });
        // Can still be empty when only the empty-intersection marker remained; the result is then
        // false with an empty set, the same as no visible value.
        if (CollectionUtils.isEmpty(result)) {
            LOGGER.info("getEntityDimValue() doIntersect isEmpty.");
        }
        return new DimValueResult(false, result);
    }

    /**
     * 获取单个维度的值及其下级
     * @param userId 用户id
     * @param appId 应用id
     * @param entityNumber 实体标识
     * @param permItemId 权限项id
     * @param dimId 维度id
     * @return 读取当前维度的可见值并集
     */
    public static DimValueResultWithSub getEntityDimValueWithSub(Long userId, String appId, String entityNumber, String permItemId, Long dimId) {
        // Filled in by the later branches; the early all returns build fresh objects instead.
        DimValueResultWithSub result = new DimValueResultWithSub();
        // 获取分配的所有角色信息
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNumber, permItemId);
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            LOGGER.info("HRDataPermService getEntityDimValueWithSub roleList is empty,return all.");
            return new DimValueResultWithSub(true);
        }
        //2.获取唯一必录的维度-属性对应关系
        if (!haveRoleDimPropRelat(userRoleInfoList, appId, entityNumber, dimId)) {
            LOGGER.info("HRDataPermService getEntityDimValue getEntityDimValueWithSub is empty,return all.");
            return new DimValueResultWithSub(true);
        }
        // Same per-assignment computation and union as getEntityDimValue, but each kept value also
        // carries whether its subordinates are included.
        Map<Long, List<DimValue>> entityDimValue = getEntityDimValueByRelation(userRoleInfoList, null, appId, entityNumber, dimId);
        Map<String, DimValue> value2Obj = Maps.newHashMapWithExpectedSize(16);
        entityDimValue.values().forEach(dimValues -> unionDimGrpValue(value2Obj, dimValues));
        if (CollectionUtils.isEmpty(value2Obj)) {
            LOGGER.info("HRDataPermService getEntityDimValueWithSub result is empty.");
            result.setAll(false);
            return result;
        }
        List<DimValue> dimValues = new ArrayList<>(value2Obj.values());
        if (dimValues.stream().anyMatch(DimValue::isAll)) {
            LOGGER.info("HRDataPermService getEntityDimValueWithSub match all.");
            result.setAll(true);
            return result;
        }
        Set<DimValueSubInfo> subs = Sets.newHashSetWithExpectedSize(dimValues.size());
        dimValues.forEach(dimValue -> {
            // Skips the empty-intersection marker, as getEntityDimValue does.
            if (dimValue.isEmpty()) {
                return;
            }
            // containsSub reflects the merge: if any assignment granted this value with
            // subordinates, the union set the flag.
            DimValueSubInfo sub = new DimValueSubInfo();
            sub.setContainSub(dimValue.isContainsSub());
            sub.setValue(dimValue.getDimVal());
            subs.add(sub);
        });
        // subs may be empty after skipping markers; the result is then not all and has no values.
        if (CollectionUtils.isEmpty(subs)) {
            LOGGER.info("HRDataPermService getEntityDimValueWithSub doIntersect isEmpty.");
        }
        result.setAll(false);
        result.setDimValues(subs);
        return result;
    }


    /**
     * 功能描述:
     * <p>
     * 按用户获取单个维度值的并集
     * @param userRoleInfoList : 用户角色列表
     * @param appId : 应用id
     * @param entityNumber : 实体标识
     * @param dimId : 维度id
     * @return 用户id与当前维度可见值并集的映射
     */
    public static Map<Long, DimValueResult> getEntityDimValue( List<UserRoleInfo> userRoleInfoList,
                                                               String appId, String entityNumber, Long dimId) {
        // Maps each relation to its user; for a repeated relation id the first user is kept.
        Map<Long, Long> userRelatMap = userRoleInfoList.stream().collect(
                Collectors.toMap(UserRoleInfo::getRelatId, UserRoleInfo::getUserId, (oldValue, newValue) -> oldValue));
        Map<Long, List<DimValue>> relatDimValues = getEntityDimValueByRelation(userRoleInfoList, null, appId, entityNumber, dimId);
        Map<Long, List<DimValue>> map = new HashMap<>();
        for (Map.Entry<Long, List<DimValue>> item: relatDimValues.entrySet()) {
            // Groups relation value lists by user, so a user holding several assignments has all
            // their values in one list.
            map.computeIfAbsent(userRelatMap.get(item.getKey()), k -> new ArrayList<>())
                    .addAll(item.getValue());
        }

        // Each user's combined list is reduced as in the single-user overload, except for the
        // empty case below.
        return map.entrySet().stream().map(item ->{
            Map<String, DimValue> value2Obj = Maps.newHashMapWithExpectedSize(16);
            item.getValue().forEach(dimValues -> unionDimGrpValue(value2Obj, item.getValue()));
            // When a user has no values at all, the dimension's must flag decides: a must
            // dimension yields all for that user, otherwise nothing is visible.
            if (CollectionUtils.isEmpty(value2Obj)) {
                LOGGER.info("getEntityDimValue() result is empty.");
                // isMust runs one query for each user that reaches this branch.
                boolean isMust = isMust(entityNumber, dimId);
                if (isMust) {
                    return Pair.of(item.getKey(), new DimValueResult(true));
                }
                return Pair.of(item.getKey(), new DimValueResult(false));
            }
            List<DimValue> dimValues = new ArrayList<>(value2Obj.values());
            if (dimValues.stream().anyMatch(DimValue::isAll)) {
                LOGGER.info("getEntityDimValue() match isAll.");
                return Pair.of(item.getKey(), new DimValueResult(true));
            }
            Set<String> result = Sets.newHashSetWithExpectedSize(16);
            value2Obj.values().forEach(dimValue -> {
                if (dimValue.isEmpty()) {
                    return;
                }
                result.add(dimValue.getDimVal());
            });
            if (CollectionUtils.isEmpty(result)) {
                LOGGER.info("getEntityDimValue() doIntersect isEmpty.");
            }
            // Keys are already unique, since they come from the grouped map.
            return Pair.of(item.getKey(), new DimValueResult(false, result));
        }).collect(Collectors.toMap(Pair::getKey, Pair::getValue, (oldValue, newValue) -> oldValue));
    }
    /**
     * 功能描述:
     * <p>
     * 根据角色与用户的关联关系来获取维度值
     *
     * // 每个用户角色分配关系都会有列表结果
     * @param userRoleInfoList 用户角色列表
     * @param roleDimPropRelat 维度-属性对应关系
     * @param appId 应用id
     * @param entityNumber 实体标识
     * @param dimId 维度id
     * @return 分配关系id与维度值列表的映射
     */
    public static Map<Long, List<DimValue>> getEntityDimValueByRelation( List<UserRoleInfo> userRoleInfoList,
                                                                        Map<String, List<RoleRuleInfo>> roleDimPropRelat,
                                                                        String appId, String entityNumber, Long dimId) {
        // The check function id for the entity scopes both value-group lookups.
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        Set<String> roleIds = Sets.newHashSetWithExpectedSize(16);
        // Role ids and relation ids are gathered in one pass so each cached lookup runs once for
        // all assignments.
        Set<Long> relationIds = Sets.newHashSetWithExpectedSize(userRoleInfoList.size());
        userRoleInfoList.forEach(userRole -> {
                roleIds.add(userRole.getRoleId());
                relationIds.add(userRole.getRelatId());
        });
        //角色配置的维度值
        Map<String, List<DimValueGroup>> roleDimGroupMap = DataRangeServiceHelperWithCache.getRoleDimValGroupWithCache(roleIds, funcId, Collections.singleton(dimId));
        // roleDimGroupMap is keyed by role id and userRoleDimGroupMap, fetched next, by relation
        // id; both are restricted to dimId.
        LOGGER.info("HRDataPermService getEntityDimValueByRelation dimId:{},roleDimGroupMap:{}", dimId, roleDimGroupMap);
        //用户角色配置的维度值
        Map<Long, List<DimValueGroup>> userRoleDimGroupMap = DataRangeServiceHelperWithCache.getUserRoleDimValGroupWithCache(relationIds, funcId, Collections.singleton(dimId));
        LOGGER.info("HRDataPermService getEntityDimValueByRelation dimId:{},userRoleDimGroupMap:{}", dimId, userRoleDimGroupMap);
        //循环分配角色
        Map<Long, List<DimValue>> result = Maps.newLinkedHashMapWithExpectedSize(16);
        // Every assignment gets an entry even when it contributes no values, so an empty list
        // means the assignment grants nothing for this dimension.
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            List<DimValue> valueByRealtId = Lists.newArrayListWithExpectedSize(16);
            // Either group list is null when the map has no entry for the role or relation;
            // assembleSingleRelateDimValue checks both with isEmpty.
            assembleSingleRelateDimValue(userRoleInfo, null, roleDimGroupMap.get(userRoleInfo.getRoleId()), userRoleDimGroupMap.get(userRoleInfo.getRelatId()), valueByRealtId, dimId);
            LOGGER.info("HRDataPermService getEntityDimValueByRelation inloop single role result: dimId:{}, userRoleInfo:{},valueByRealtId:{}", dimId, userRoleInfo, valueByRealtId);
            // A repeated relation id overwrites the earlier list; iteration order follows first
            // insertion.
            result.put(userRoleInfo.getRelatId(), valueByRealtId);
        }
        return result;
    }



    /**
     * 计算单个角色分配的维度值
     * 
     * @param userRoleInfo 用户角色分配信息
     * @param roleDimInfos 角色维度信息
     * @param roleDimGroupList 角色配置的维度值分组
     * @param userRoleDimGroupList 用户角色配置的维度值分组
     * @param result 结果
     * @param dimId 维度id
     */
    private static void assembleSingleRelateDimValue(UserRoleInfo userRoleInfo, List<RoleRuleInfo> roleDimInfos,
                                                     List<DimValueGroup> roleDimGroupList, List<DimValueGroup> userRoleDimGroupList,
                                                     List<DimValue> result, Long dimId) {
        // 用户角色自定义,数据交集
        if (userRoleInfo.getCustomenable() && userRoleInfo.isDataIntersection()) {
            // 获取用户角色配置的维度值并集
            Map<String, DimValue> userValues = Maps.newHashMapWithExpectedSize(16);
            // User-level groups are merged first; without them the user side stays empty.
            if (!CollectionUtils.isEmpty(userRoleDimGroupList)) {
                // Each group contributes only its values for dimId.
                userRoleDimGroupList.forEach(userRoleDimGrp -> unionDimGrpValue(userValues, userRoleDimGrp.getDimValuesMap().get(dimId)));
            }
            //角色配置的维度值并集
            Map<String, DimValue> roleValues = Maps.newHashMapWithExpectedSize(16);
            //角色未关联分配维度，则返回所有
            if (!CollectionUtils.isEmpty(roleDimGroupList)) {
                roleDimGroupList.forEach(roleDimGrp -> unionDimGrpValue(roleValues, roleDimGrp.getDimValuesMap().get(dimId)));
            } else {
                // A role with no value groups counts as all here, so the intersection returns the
                // user's own values unchanged.
                DimValue allDimValue = new DimValue();
                allDimValue.setAll(true);
                roleValues.put(null, allDimValue);
            }
            // E.g. user values 1001 and 1002 against role values 1002 and 1003 give 1002; with no
            // overlap the result is the empty-intersection marker.
            Set<DimValue> intersectValue = intersectUserAndRoleDimValue(userValues, new ArrayList<>(roleValues.values()));
            LOGGER.info("HRDataPermService assembleSingleRelateDimValue() GetRoleDimValue&&UserDimValue intersectValue:{},dimId:{},userRoleInfo:{}", intersectValue, dimId, userRoleInfo);
            result.addAll(intersectValue);
            return;
        }
        //用户自定义,角色仅作为维度关系配置
        if (userRoleInfo.getCustomenable() && !userRoleInfo.isDataIntersection()) {
            // With customenable on and no intersection, only the user-level values count and the
            // role's groups are ignored.
            Map<String, DimValue> userValues = Maps.newHashMapWithExpectedSize(16);
            if (!CollectionUtils.isEmpty(userRoleDimGroupList)) {
                userRoleDimGroupList.forEach(userRoleDimGrp -> unionDimGrpValue(userValues,
                        userRoleDimGrp.getDimValuesMap().get(dimId)));
                LOGGER.info("HRDataPermService assembleSingleRelateDimValue() GetUserDimValue userValues:{},dimId:{},userRoleInfo:{}", userValues, dimId, userRoleInfo);
                result.addAll(userValues.values());
                return;
            }
            // No user-level groups means the assignment contributes nothing.
            return;
        }
        // 角色分配维度值,直接赋值
        Map<String, DimValue> roleValues = Maps.newHashMapWithExpectedSize(16);
        //如果角色未关联分配维度，则不返回维度值
        if (CollectionUtils.isEmpty(roleDimGroupList)) {
            // Unlike the intersecting branch, a role without value groups contributes nothing here
            // rather than all.
            return;
        } else {
            // In the non-custom case the role's values are merged across all its groups.
            roleDimGroupList.forEach(roleDimGrp -> unionDimGrpValue(roleValues, roleDimGrp.getDimValuesMap().get(dimId)));
            LOGGER.info("HRDataPermService assembleSingleRelateDimValue() GetRoleDimValue roleValues:{},dimId:{},userRoleInfo:{}", roleValues, dimId, userRoleInfo);
        }
        result.addAll(roleValues.values());
    }

    /**
     * 获取两组维度值的并集
     * 
     * @param existValues 已有维度值
     * @param newValues 新维度值
     */
    private static void unionDimGrpValue(Map<String, DimValue> existValues, List<DimValue> newValues) {
        // 存在all(某个角色维度值为All),所有直接返回all-new DimValue(true)
        if (existValues.values().stream().anyMatch(DimValue::isAll)
                || newValues.stream().anyMatch(DimValue::isAll)) {
            // An all value on either side wins: the map is reduced to one all entry under the null
            // key, and later unions return here at once, so all is never mixed with concrete
            // values.
            existValues.clear();
            existValues.put(null, new DimValue(true));
            return;
        }
        // 角色之间权限并集
        for (DimValue newValue : newValues) {
            // Values are matched by their dimension value string; a value seen for the first time
            // is stored as the same object, not a copy.
            DimValue existValue = existValues.get(newValue.getDimVal());
            if (Objects.isNull(existValue)) {
                existValues.put(newValue.getDimVal(), newValue);
                continue;
            }
            // When equals reports a difference for the same value, a grant with subordinates
            // widens the stored one, e.g. 1001 without subordinates merged with 1001 with
            // subordinates ends as 1001 with subordinates.
            if (!existValue.equals(newValue)) {
                // 包含下级
                if (newValue.isContainsSub())
                {
                    // 如果这个维度值权限包含下级,则直接更新dimValue的标识
                    existValue.setContainsSub(true);
                    continue;
                }
                if (existValue.isContainsSub())
                {
                    existValue.setContainsSub(true);
                }
            }
        }
    }

    /**
     * 维度值交集-用户角色数据交集、用户自定义维度值与当前角色维度值进行交集运算
     *
     * @param userValues 用户自定义维度值
     * @param roleDimValues 角色维度值
     * @return 交集结果
     */
    private static Set<DimValue> intersectUserAndRoleDimValue(Map<String, DimValue> userValues,
                                                   List<DimValue> roleDimValues) {
        Set<DimValue> result = Sets.newHashSetWithExpectedSize(16);
        // An all on one side means the other side alone decides the result.
        boolean roleIsAll = roleDimValues.stream().anyMatch(DimValue::isAll);
        boolean userIsAll = userValues.values().stream().anyMatch(DimValue::isAll);
        if (userIsAll && roleIsAll) {
            result.add(new DimValue(true));
        } else if (userIsAll) {
            // E.g. user all and role values 1002 and 1003 give 1002 and 1003.
            result.addAll(roleDimValues);
        } else if (roleIsAll) {
            // With a role of all and no user-level values, userValues is empty and so is the
            // result, with no marker.
            result.addAll(userValues.values());
        } else {
            doIntersect(userValues, roleDimValues, result);
        }
        return result;
    }

    /**
     * 获取交集
     * 需根据是否包含下级设置仅本组织权限
     */
    private static void doIntersect(Map<String, DimValue> userValues, List<DimValue> roleDimValues, Set<DimValue> result) {
        // Walks the role values and keeps those the user also has, matched by value string.
        for (DimValue roleDimValue : roleDimValues) {
            String valueKey = roleDimValue.getDimVal();
            DimValue userValue = userValues.get(valueKey);
            if (Objects.isNull(userValue)) {
                continue;
            }
            // For a common value, subordinates stay included only if both sides include them; the
            // flag is cleared on the user's DimValue object itself.
            if (!userValue.equals(roleDimValue)) {
                // 组织，员工，角色维度包含下级处理，自定义包含下级
                if (!(roleDimValue.isContainsSub() && userValue.isContainsSub()))
                {
                    userValue.setContainsSub(false);
                }
            }
            // The user's object is kept, so its containsSub reflects both sides.
            result.add(userValue);
        }
        if (CollectionUtils.isEmpty(result)) {
            // Adds a marker for an empty intersection; callers skip it through isEmpty, yet it
            // keeps the merged map non-empty, so in the per-user getEntityDimValue such a user
            // gets a false result with no values instead of the isMust fallback.
            result.add(new DimValue(false, null, false, true));
        }
    }

    /**
     * 判断该维度是否是必录的维度值
     *
     * @param entityNumber 实体标识
     * @param dimId 维度id
     * @return 是否必录
     */
    private static boolean isMust(String entityNumber, long dimId) {
        // Looks up the entity control record that matches both this entity and this dimension.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObject item = serviceHelper.queryOriginalOne("entryentity.ismust", new QFilter[]{
                new QFilter("entitytype.id", "=",entityNumber),
                new QFilter("entryentity.dimension.id", "=", dimId)});
        // No matching record means the dimension is treated as not must.
        return Optional.ofNullable(item).map(it -> it.getBoolean("entryentity.ismust"))
                .orElse(Boolean.FALSE);
    }

}
