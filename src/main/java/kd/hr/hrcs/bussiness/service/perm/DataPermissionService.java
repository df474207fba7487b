/*
 * Decides whether a user may act on one record, judged from the record's property values, in
 * stages that each can return early. hasDataPermByPropValues checks function permission first,
 * then maps the supplied properties to the entity's configured dimensions. It loads the user's
 * active role relations, keeps only roles that hold the function permission and cover every such
 * dimension, and loads their dimension groups per role and per user-role relation. checkUserPerm
 * then ORs across roles, checkPerm ORs across groups and ANDs across dimensions, and checkDimValue
 * compares one configured value with the record value, by tree long number where the dimension
 * allows sub-levels.
 */
package kd.hr.hrcs.bussiness.service.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kingdee.bos.qing.util.MapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.DimValueBean;
import kd.hr.hbp.common.model.perm.DimensionBean;
import kd.hr.hbp.common.model.perm.UserRoleRelateBean;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 *
 * @description 数据权限校验服务类
 */
public class DataPermissionService {

    /**
     * Used only by hasPermRoles, to log a NullPointerException raised while reading role
     * permissions.
     */
    private static final Log LOGGER = LogFactory.getLog(DataPermissionService.class);

    /**
     * 校验一条数据的数据权限
     *
     * @param userId         被校验的用户Id
     * @param appId          操作的appId
     * @param entityNumber   操作的 entityNumber
     * @param permItemId     操作id
     * @param fieldValueMap  属性名称和属性值的键值对map key:属性名（名称对应同功能协调单的propKey） value:属性值
     */
    public boolean hasDataPermByPropValues(long userId, String appId, String entityNumber, String permItemId,
                                           Map<String, Object> fieldValueMap) {

        /*
         * 功能权限校验
         */
        boolean hasFuncPerm = PermissionServiceHelper.checkPermission(userId, appId, entityNumber, permItemId);
        // Without the function permission no data lookup is done and the answer is false.
        if (!hasFuncPerm) {
            return false;
        }

        /*
         * 数据权限校验
         * 1. 构建 dimensionId 和 dim_value
         * 2. 获取到角色对应的维度
         * 3. 获取到角色的数据权限（检验属性传递的是否合理和完整）
         */
        // 同功能协调单属性和维度的映射
        HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        // Reads the coordination entries for the entity; each entry pairs a property key with the
        // dimension it is governed by.
        DynamicObject entityCtrl = entityCtrlHelper.queryOne("entryentity.propkey,entryentity.dimension",
                new QFilter[]{new QFilter("entitytype", "=", entityNumber)});
        // An entity with no coordination configuration has no data restriction, so passing the
        // function check is enough.
        if (entityCtrl == null) {
            return true;
        }
        DynamicObjectCollection collection = entityCtrl.getDynamicObjectCollection("entryentity");

        // 维度Id对应的值
        Map<Long, Object> dimValueMap = new HashMap<>(fieldValueMap.size());
        // Keeps only properties that are both configured and supplied. E.g. entries {org→dim 10,
        // dept→dim 11} with input {org: 5} give {10: 5}; dept is ignored. If two entries map to
        // one dimension, the later one's value wins.
        for (DynamicObject row : collection) {
            String propKey = row.getString("propkey");
            if (fieldValueMap.containsKey(propKey)) {
                dimValueMap.put(row.getLong("dimension.id"), fieldValueMap.get(propKey));
            }
        }

        // 如果数据权限属性维度为空，则表示功能校验通过时，默认具有全部数据权限
        if (MapUtils.isEmpty(dimValueMap)) {
            return true;
        }
        // 定义使用到的变量，其中包含维度的详细信息
        Long buId = Long.valueOf(HRBuCaServiceHelper.getBuCaFuncFromSpec(entityNumber, appId));
        HRBaseServiceHelper dimensionHelper = new HRBaseServiceHelper("hrcs_dimension");
        // Loads the dimension records for the keys of dimValueMap. The key set of dimInfo built
        // below, not of dimValueMap, is what later decides which dimensions a role must cover.
        DynamicObject[] dimensions = dimensionHelper.query("id,datasource,entitytype,showtype,hrbu",
                new QFilter[]{new QFilter("id", "in", dimValueMap.keySet())});
        Map<Long, DimensionBean> dimInfo = Maps.newHashMapWithExpectedSize(dimensions.length);
        for (DynamicObject dimension : dimensions) {
            long dimId = dimension.getLong("id");
            String dataSource = dimension.getString("datasource");
            String entity = dimension.getString("entitytype.id");
            String showType = dimension.getString("showtype");
            // Defaults: a numeric primary key and plain equality matching. Only the branches below
            // switch on tree matching or a string key.
            boolean isLongPrimaryKey = true;
            boolean canContainSub = false;
            // Org-team dimensions always allow matching sub-levels; hrbu and basedata dimensions
            // allow it only when shown as a tree. Any other data source keeps plain string
            // equality in checkDimValue.
            if (HRStringUtils.equals(dataSource, "orgteam")) {
                canContainSub = true;
            } else if (HRStringUtils.equals(dataSource, "hrbu")) {
                if (HRStringUtils.equals(showType, "tree")) {
                    canContainSub = true;
                }
            } else if (HRStringUtils.equals(dataSource, "basedata")) {
                if (HRStringUtils.equals(showType, "tree")) {
                    canContainSub = true;
                }
                // 基础资料的维度主键是否为 string,若是，则不能使用表达式
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entity);
                ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
                // A non-long key makes checkDimValue query the base data by the configured value
                // as a String instead of parsing it to Long.
                if (!(primaryKey instanceof LongProp)) {
                    // 基础资料的维度，主键为 String类型
                    isLongPrimaryKey = false;
                }
            }
            // The bean carries the record's value for this dimension, which checkDimValue later
            // compares with each configured value.
            dimInfo.put(dimId, new DimensionBean(dimId, dimValueMap.get(dimId), dataSource, entity, showType,
                    canContainSub, isLongPrimaryKey, buId, dimension.getLong("hrbu.id")));
        }

        // 存储用户角色关系相关的信息
        // 是否开启 启动和结束时间
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        HRBaseServiceHelper userRoleRelateHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        // Only relations whose permission file is not disabled count.
        QFilter filter = new QFilter("user", "=", userId).and("permfile.enable", "!=", "0");
        if (enableValidateTime) {
            // 没过期，处于生效状态
            Date now = new Date();
            // Restricts relations to those whose validity window covers the current instant; this
            // applies only when time validation is switched on.
            filter.and("validstart", "<=", now).and("validend", ">=", now);
        }
        DynamicObjectCollection userRoleRelateColl =
                userRoleRelateHelper.queryOriginalCollection("id,role.id,customenable", new QFilter[]{filter});
        // A user with no active role relation is granted access here, like an entity without
        // coordination configuration.
        if (userRoleRelateColl.size() <= 0) {
            return true;
        }
        // 角色对应的用户角色关系 map,用户可配置多次对应的角色
        Map<String, UserRoleRelateBean> userRoleMap = Maps.newHashMapWithExpectedSize(userRoleRelateColl.size());
        // Groups relations by role: a role assigned to the user twice yields one bean whose map
        // holds both relation ids with their own customenable flag.
        for (DynamicObject row : userRoleRelateColl) {
            String roleId = row.getString("role.id");
            long userRoleRelateId = row.getLong("id");
            boolean customEnable = row.getBoolean("customenable");
            // 角色对应的 用户角色关系
            UserRoleRelateBean userRoleRelate = userRoleMap.computeIfAbsent(roleId, key -> new UserRoleRelateBean(roleId));
            // 用户角色关系id对应的 是否启用自定义
            Map<Long, Boolean> userRoleCustomInfo = userRoleRelate.getUserRoleCustomInfo();
            userRoleCustomInfo.put(userRoleRelateId, customEnable);
        }

        // 清理不具备功能权限的数据
        Set<String> allUserRoleIds = Sets.newHashSet(userRoleMap.keySet());
        // The key set is copied first so that the removals below change the map only through the
        // explicit remove calls. Roles absent from the returned set lack the function permission
        // and are dropped from userRoleMap.
        Set<String> hasPermRoles = hasPermRoles(allUserRoleIds, new String[]{appId, entityNumber, permItemId});
        allUserRoleIds.removeAll(hasPermRoles);
        allUserRoleIds.forEach(userRoleMap::remove);
        // Reached only when no remaining role grants the function permission itself.
        if (userRoleMap.size() <= 0) {
            // 清理之后，若userRoleMap为空，则表示无角色配置的数据权限，默认具有结果
            return true;
        }

        // 清理不具备维度权限的数据
        Set<String> hasPermRoleIds = Sets.newHashSet(userRoleMap.keySet());
        // Keeps the roles whose configured dimensions cover every dimension in dimInfo. Roles
        // failing this are dropped; if none remain, userRoleMap is empty and checkUserPerm returns
        // false.
        Set<String> roleIds = hasAllDimRoles(dimInfo.keySet(), hasPermRoleIds, buId);
        hasPermRoleIds.removeAll(roleIds);
        hasPermRoleIds.forEach(userRoleMap::remove);

        // Relation ids are taken only for roles that survived both filters, so per-relation groups
        // are loaded for those roles alone.
        List<Long> userRoleRelateIds =
                userRoleRelateColl.stream().filter(it -> roleIds.contains(it.getString("role.id"))).map(it -> it.getLong("id")).collect(Collectors.toList());

        HRBaseServiceHelper hrcsRoleHelper = new HRBaseServiceHelper("hrcs_role");
        // Every id in roleIds is still a key of userRoleMap, so the get below finds a bean for
        // each role returned.
        DynamicObjectCollection roleColl = hrcsRoleHelper.queryOriginalCollection("id,property,isintersection",
                new QFilter[]{new QFilter("id", "in", roleIds)});
        for (DynamicObject role : roleColl) {
            String roleId = role.getString("id");
            UserRoleRelateBean userRoleRelateBean = userRoleMap.get(roleId);
            userRoleRelateBean.setProperty(role.getString("property"));
            userRoleRelateBean.setIsIntersection(role.getString("isintersection"));
        }

        // 装载对应的角色的维度范围,角色和【（维度和维度值） 的可变数组】的 1对多 的映射 map
        // Map<String, List<Map<Long, List<DimValueBean>>>> key:角色Id Value: List<维度Id,List<维度值>> map ,一个角色下的维度组
        Map<String, List<Map<Long, List<DimValueBean>>>> roleDimValueInfo = assembleRoleDimGrpInfo(roleIds, buId, dimValueMap);

        // 装载对应的 用户角色关系id 的维度范围,角色和【（维度和维度值） 的可变数组】的 1对多 的映射，
        // Map<Long, List<Map<Long, List<DimValueBean>>>> ，key : userRoleRelateId Value: List<维度Id,List<维度值>> map, 一个用户角色关系下的维度组
        Map<Long, List<Map<Long, List<DimValueBean>>>> userRoleDimValueInfo = assembleUrDimGrpInfo(userRoleRelateIds, buId, dimValueMap);
        // Passes if any surviving role, or one of its custom relations, admits the record values.
        return checkUserPerm(roleDimValueInfo, userRoleDimValueInfo, dimInfo, userRoleMap);
    }

    /**
     * 校验用户数据权限
     */
    private boolean checkUserPerm(Map<String, List<Map<Long, List<DimValueBean>>>> roleDimValueInfo,
                                  Map<Long, List<Map<Long, List<DimValueBean>>>> userRoleDimValueInfo, Map<Long, DimensionBean> dimInfo,
                                  Map<String, UserRoleRelateBean> userRoleMap) {
        // 遍历每一个角色的维度范围判断是否通过
        for (Map.Entry<String, UserRoleRelateBean> userRoleRelateEntry : userRoleMap.entrySet()) {
            // Roles are tried one at a time and the first that matches ends the check with true.
            String roleId = userRoleRelateEntry.getKey();
            UserRoleRelateBean userRoleRelateBean = userRoleRelateEntry.getValue();
            String property = userRoleRelateBean.getProperty();
            String isIntersection = userRoleRelateBean.getIsIntersection();
            Map<Long, Boolean> userRoleCustomInfo = userRoleRelateBean.getUserRoleCustomInfo();


            boolean isMatch = false;
            List<Map<Long, List<DimValueBean>>> roleDimValueMap = roleDimValueInfo.get(roleId);
            // A role without groups for these dimensions, including one whose groups were all
            // emptied during assembly, counts as unrestricted.
            boolean roleNoDimValue = CollectionUtils.isEmpty(roleDimValueMap);
            // Property "0" is handled in the else branch, where only the role's own groups are
            // checked and relation customisation is ignored.
            if (!HRStringUtils.equals(property, "0")) {
                // 非查看全部。即数据权限只有 维度
                // 存储当前角色权限下该用户是否在这个角色权限下
                // 判断该用户对应的角色能否通过该数据范围的限制（这里就是只要其中一个角色能匹配上就行了）
                boolean roleDimEqual = roleNoDimValue || checkPerm(dimInfo, roleDimValueMap);
                // 是否包是为 且、非关系
                boolean roleRef = HRStringUtils.equals(isIntersection, "1") || HRStringUtils.equals(isIntersection, "2");

                // 该角色没有对应的 维度(范围)权限，或者校验权限时通过时
                // isMatch true or false = userMatch | roleMatch
                // 由于用户自定义的存在 (userRoleRelateId, customEnable)
                Iterator<Map.Entry<Long, Boolean>> iterator = userRoleCustomInfo.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Long, Boolean> userRoleCustomEntry = iterator.next();
                    Long userRoleRelateId = userRoleCustomEntry.getKey();
                    Boolean userCustom = userRoleCustomEntry.getValue();
                    // A non-custom relation passes as soon as the role's groups pass; since
                    // roleDimEqual does not change inside the loop, it answers for every such
                    // relation of the role.
                    if (!userCustom) {
                        // 用户未自定义,就只需要去校验角色权限，即权限项包含等于
                        if (roleDimEqual) {
                            return true;
                        }
                    } else {
                        // 启用自定义，判断在不且非关系的情景下，对应用户角色关系是否
                        List<Map<Long, List<DimValueBean>>> userRoleDimValue = userRoleDimValueInfo.get(userRoleRelateId);
                        boolean userDimEqual;
                        // A custom relation with no groups of its own is treated as matching.
                        if (CollectionUtils.isEmpty(userRoleDimValue)) {
                            userDimEqual = true;
                        } else {
                            userDimEqual = checkPerm(dimInfo, userRoleDimValue);
                        }
                        // Example: role groups fail, relation groups pass. With isintersection "1"
                        // isMatch is false, otherwise true.
                        if (roleRef) {
                            // 非 且非
                            isMatch = roleDimEqual && userDimEqual;
                        } else {
                            // 且非 或者 关系
                            isMatch = userDimEqual;
                        }
                    }
                    // One matching relation is enough for the role; isMatch keeps the last custom
                    // result when the loop ends without a match.
                    if (isMatch) {
                        break;
                    }
                }
            } else {
                // 该角色没有对应的 维度(范围)权限，或者校验权限时通过时，代表可以查看全部，则返回true
                if (!roleNoDimValue) {
                    // 有维度设置，判断维度设置下是否包含当前的数据
                    isMatch = checkPerm(dimInfo, roleDimValueMap);
                } else {
                    isMatch = true;
                }
            }
            if (isMatch) {
                // 角色校验通过，可以直接返回true，因为多个角色对应之间时或的关系
                return true;
            }
        }
        // No role matched, which is also the answer when userRoleMap arrived empty.
        return false;
    }

    /**
     * 校验某个维度的维度权限
     */
    private boolean checkPerm(Map<Long, DimensionBean> dimInfo, List<Map<Long, List<DimValueBean>>> dimValList) {
        // 或
        for (Map<Long, List<DimValueBean>> dimValueBeanMap : dimValList) {
            // Groups are ORed and the dimensions inside one group are ANDed. Example: groups
            // [{d1:[A]}, {d1:[B], d2:[all]}] with record d1=B fail the first group and pass the
            // second. A failed dimension clears isMatch but the remaining dimensions are still
            // evaluated.
            boolean isMatch = true;
            // 且
            for (Map.Entry<Long, List<DimValueBean>> dimValueEntry : dimValueBeanMap.entrySet()) {
                Long dimId = dimValueEntry.getKey();
                List<DimValueBean> dimValueBeans = dimValueEntry.getValue();
                // member_or
                boolean isGroupMatch = true;
                // Values inside one dimension are OR'ed. A value flagged as all matches, any other
                // value is checked, and the loop stops at the first true. So a dimension with any
                // all value passes, and so does one with an empty value list.
                for (DimValueBean dimValueBean : dimValueBeans) {
                    isGroupMatch = dimValueBean.isAll() || checkDimValue(dimValueBean, dimInfo.get(dimId));
                    if (isGroupMatch) {
                        break;
                    }
                }
                // One dimension without a matching value fails the whole group.
                if (!isGroupMatch) {
                    isMatch = false;
                }
            }
            if (isMatch) {
                return true;
            }
        }
        return false;
    }

    /**
     * 选中的维度值和当前实际的维度值校验
     */
    private boolean checkDimValue(DimValueBean dimValueBean, DimensionBean dimension) {
        // dimValueParam is the value taken from the record, while dimVal is the configured value
        // as a string.
        String dataSource = dimension.getDatasource();
        Object dimValueParam = dimension.getDimValue();
        String dimVal = dimValueBean.getDimVal();
        dimValueBean.isAdminContainsSub();
        boolean containsSub = dimValueBean.isContainsSub();
        boolean longPrimaryKey = dimension.isLongPrimaryKey();
        // Each tree branch resolves both values to long numbers, querying the record value first
        // and the configured value second, then compares them; either lookup returning null fails
        // the value.
        if (dimension.isCanContainSub()) {
            if (HRStringUtils.equals(dataSource, "orgteam")) {
                // 组织团队，判断是否能包含子结构
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
                // Only the current version of the org structure is consulted, so both long numbers
                // come from the same version.
                QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", true);
                DynamicObject otDyParam = serviceHelper.queryOriginalOne("structlongnumber",
                        new QFilter("orgteam", "=", dimValueParam).and(isCurrentVersionFilter));
                DynamicObject otDy = serviceHelper.queryOriginalOne("structlongnumber",
                        new QFilter("orgteam", "=", Long.valueOf(dimVal)).and(isCurrentVersionFilter));
                if (null != otDyParam && null != otDy) {
                    // 校验所选的的同功能中的组织团队，是否在
                    String otDyParamLongNumber = otDyParam.getString("structlongnumber");
                    String otDyLongNumber = otDy.getString("structlongnumber");
                    // The value under test must lie inside the configured node's subtree. This is
                    // tested by prefix on the long number ending at a level separator, e.g. configured
                    // "01!02" accepts data "01!02" and "01!02!03" but not "01!021". Base data long
                    // numbers are separated by ".", org structures by "!". Without containsSub only an
                    // equal long number passes.
                    if (containsSub) {
                        return isSubLongNumber(otDyParamLongNumber, otDyLongNumber, "!");
                    }
                    return HRStringUtils.equals(otDyParamLongNumber, otDyLongNumber);
                } else {
                    return false;
                }
            } else if (HRStringUtils.equals(dataSource, "basedata")) {
                // 基础资料
                String entityType = dimension.getEntityType();
                // The base data entity to query is the one recorded on the dimension.
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityType);
                DynamicObject dyParam = serviceHelper.queryOriginalOne("longnumber", new QFilter("id", "=",
                        dimValueParam));
                DynamicObject dy = serviceHelper.queryOriginalOne("longnumber",
                        new QFilter("id", "=", longPrimaryKey ? Long.valueOf(dimVal) : dimVal));
                if (null != dyParam && null != dy) {
                    String dyParamLongNumber = dyParam.getString("longnumber");
                    String dyLongNumber = dy.getString("longnumber");
                    if (containsSub) {
                        return isSubLongNumber(dyParamLongNumber, dyLongNumber, ".");
                    }
                    return HRStringUtils.equals(dyParamLongNumber, dyLongNumber);
                } else {
                    return false;
                }
            } else if (HRStringUtils.equals(dataSource, "hrbu")) {
                // 行政组织
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_org_structure");
                // Both organisations are looked up in the same structure view, the one given by
                // the dimension bean's business unit id, so their long numbers are comparable.
                QFilter viewFilter = new QFilter("view", "=", dimension.getBuId());
                DynamicObject orgDyParam = serviceHelper.queryOriginalOne("longnumber",
                        new QFilter("org", "=", dimValueParam).and(viewFilter));
                DynamicObject orgDy = serviceHelper.queryOriginalOne("longnumber",
                        new QFilter("org", "=", longPrimaryKey ? Long.valueOf(dimVal) : dimVal).and(viewFilter));
                if (null != orgDyParam && null != orgDy) {
                    String orgDyParamLongNumber = orgDyParam.getString("longnumber");
                    String orgDyLongNumber = orgDy.getString("longnumber");
                    if (containsSub) {
                        return isSubLongNumber(orgDyParamLongNumber, orgDyLongNumber, "!");
                    }
                    return HRStringUtils.equals(orgDyParamLongNumber, orgDyLongNumber);
                } else {
                    return false;
                }
            }
            // 其余情况代表不合理的配置
            return false;
        }
        // 该维度不能包含下级
        return HRStringUtils.equals(dimValueBean.getDimVal(), String.valueOf(dimValueParam));
    }

    /**
     * True when the first long number equals the second or starts with the second followed by the
     * separator, so "01!02!03" is inside "01!02" while "01!021" is not.
     */
    private static boolean isSubLongNumber(String longNumber, String parentLongNumber, String separator) {
        return longNumber.equals(parentLongNumber) || longNumber.startsWith(parentLongNumber + separator);
    }

    /**
     * 装载对应的 用户角色关系id 的维度范围,用户角色关系和【（维度和维度值） 的可变数组】的 1对多 的映射
     */
    private Map<Long, List<Map<Long, List<DimValueBean>>>> assembleUrDimGrpInfo(List<Long> userRoleRelateIds, long buId,
                                                                                Map<Long, Object> dimValueMap) {
        // Loads the dimension groups of the given user-role relations for this business unit
        // function.
        HRBaseServiceHelper userRoleDimGrpHelper = new HRBaseServiceHelper("hrcs_userroledimgrp");
        DynamicObject[] userDimGrps = userRoleDimGrpHelper.query(
                "userrolerelat,entry.dimension,entry.isall,entry.otclassify," + "entry.admincontainssub," +
                        "entry.containssub,entry.dimval", new QFilter[]{
                        new QFilter("userrolerelat", "in", userRoleRelateIds).and("bucafunc", "=", Long.valueOf(buId))});
        Map<Long, List<Map<Long, List<DimValueBean>>>> userRoleDimValueInfo = Maps.newHashMapWithExpectedSize(userDimGrps.length);
        for (DynamicObject dimGrp : userDimGrps) {
            Long useRoleRelateId = dimGrp.getLong("userrolerelat.id");
            List<Map<Long, List<DimValueBean>>> dimValList =
                    userRoleDimValueInfo.computeIfAbsent(useRoleRelateId, key -> Lists.newArrayListWithExpectedSize(10));
            Map<Long, List<DimValueBean>> dimValueBeanMap = Maps.newHashMapWithExpectedSize(16);
            DynamicObjectCollection dimValColl = dimGrp.getDynamicObjectCollection("entry");
            for (DynamicObject dimVal : dimValColl) {
                long dimId = dimVal.getLong("dimension.id");
                // Entries for dimensions the record does not carry are skipped, so a group is
                // judged only on the dimensions being checked.
                if (!dimValueMap.containsKey(dimId)) {
                    continue;
                }
                DimValueBean dimValueBean = new DimValueBean(dimVal.getBoolean("isall"), dimVal.getString(
                        "dimval"), dimVal.getBoolean("containssub"), dimVal.getBoolean("admincontainssub"),
                        dimVal.getLong("otclassify.id"));
                dimValueBeanMap.computeIfAbsent(dimId, key -> Lists.newArrayListWithExpectedSize(10)).add(dimValueBean);
            }
            // 去掉包含同功能中的维度，但维度值为空的 维度组
            if (MapUtils.isNotEmpty(dimValueBeanMap)) {
                dimValList.add(dimValueBeanMap);
            }
        }
        return userRoleDimValueInfo;
    }

    /**
     * 装载对应的角色的维度范围,角色和【（维度和维度值） 的可变数组】的 1对多 的映射 map
     */
    private Map<String, List<Map<Long, List<DimValueBean>>>> assembleRoleDimGrpInfo(Set<String> roleIds, long buId,
                                                                                    Map<Long, Object> dimValueMap) {
        // Same assembly as assembleUrDimGrpInfo but keyed by role id and read from the role's own
        // dimension groups.
        HRBaseServiceHelper roleDimGrpHelper = new HRBaseServiceHelper("hrcs_roledimgrp");
        DynamicObject[] dimGrps = roleDimGrpHelper.query(
                "role,entry.dimension,entry.isall,entry.otclassify," + "entry.admincontainssub,entry.containssub," +
                        "entry.dimval", new QFilter[]{
                        new QFilter("role", "in", roleIds).and("bucafunc", "=", Long.valueOf(buId))});
        Map<String, List<Map<Long, List<DimValueBean>>>> roleDimValueInfo = Maps.newHashMapWithExpectedSize(dimGrps.length);
        for (DynamicObject dimGrp : dimGrps) {
            String roleId = dimGrp.getString("role.id");
            List<Map<Long, List<DimValueBean>>> dimValList =
                    roleDimValueInfo.computeIfAbsent(roleId, key -> Lists.newArrayListWithExpectedSize(10));
            Map<Long, List<DimValueBean>> dimValueBeanMap = Maps.newHashMapWithExpectedSize(16);
            DynamicObjectCollection dimValColl = dimGrp.getDynamicObjectCollection("entry");
            for (DynamicObject dimVal : dimValColl) {
                long dimId = dimVal.getLong("dimension.id");
                // Skips dimensions absent from the record, exactly as in the relation groups.
                if (!dimValueMap.containsKey(dimId)) {
                    continue;
                }
                DimValueBean dimValueBean = new DimValueBean(dimVal.getBoolean("isall"), dimVal.getString(
                        "dimval"), dimVal.getBoolean("containssub"), dimVal.getBoolean("admincontainssub"),
                        dimVal.getLong("otclassify.id"));
                dimValueBeanMap.computeIfAbsent(dimId, key -> Lists.newArrayListWithExpectedSize(10)).add(dimValueBean);
            }
            // 去掉包含同功能中的维度，但维度值为空的 维度组
            if (MapUtils.isNotEmpty(dimValueBeanMap)) {
                dimValList.add(dimValueBeanMap);
            }
        }
        return roleDimValueInfo;
    }

    /**
     * 校验角色是否包含维度权限
     *
     * @param dimIds       同功能协调单中的维度Id
     * @return 角色集合:该角色包含同功能协调单中所有的数据权限维度
     */
    private Set<String> hasAllDimRoles(Set<Long> dimIds, Set<String> hasPermRoles, long buId) {
        // Lists the dimensions configured per role for this business unit function; roles with no
        // rows never enter roleDimMap and so are excluded.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roledimension");
        DynamicObjectCollection collection = serviceHelper.queryOriginalCollection("role.id,dimension.id",
                new QFilter[]{
                        new QFilter("role", "in", hasPermRoles).and("bucafunc", "=", Long.valueOf(buId))});
        Map<String, Set<Long>> roleDimMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dy : collection) {
            String roleId = dy.getString("role.id");
            long dimId = dy.getLong("dimension.id");
            roleDimMap.computeIfAbsent(roleId, key -> Sets.newHashSetWithExpectedSize(16)).add(dimId);
        }
        // keySet is a live view, so removeIf also deletes those roles from roleDimMap; the
        // returned set is that view.
        Set<String> roleIds = roleDimMap.keySet();
        // 判断该角色所对应的维度集合，是否包含同功能协调单中的维度集合
        roleIds.removeIf(it -> !roleDimMap.get(it).containsAll(dimIds));
        return roleIds;
    }

    /**
     * 判断角色是否具备指定的功能权限
     */
    private Set<String> hasPermRoles(Set<String> userRoleIds, String[] filterArgs) {
        DataSet rs = null;
        // Holds roles that have a permission detail row for the given app, entity and permission
        // item.
        Set<String> roleIds = Sets.newHashSetWithExpectedSize(userRoleIds.size());
        try {
            // One placeholder per role id, e.g. three roles give "?,?,?".
            String placeholders = userRoleIds.stream().map(it -> "?").collect(Collectors.joining(","));
            String sql = "select froleid from t_perm_rolepermdetial where froleid in(" + placeholders + ")and " +
                    "fbizappid=? and fentitytypeid=? and fpermitemid=?";
            // 角色id在前，其余过滤参数在后
            List<Object> params = new ArrayList<>(userRoleIds);
            // filterArgs must stay in the order app id, entity number, permission item id to line
            // up with the three trailing placeholders.
            Collections.addAll(params, filterArgs);
            // Runs against the "sys" route; each returned row names a role that holds the
            // permission.
            rs = DB.queryDataSet(getClass() + ".hasPermRoles", DBRoute.of("sys"), sql, params.toArray());
            while (rs.hasNext()) {
                Row next = rs.next();
                roleIds.add(next.getString("froleid"));
            }
        } catch (NullPointerException ex) {
            LOGGER.error(String.format(Locale.ROOT, "there is NullPointerException %s", ex.getMessage()), ex);
        } finally {
            // The DataSet is closed whether the read finished or not.
            if (rs != null) {
                rs.close();
            }
        }
        return roleIds;
    }
}
