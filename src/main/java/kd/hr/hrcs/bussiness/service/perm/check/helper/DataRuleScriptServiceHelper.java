/*
 * Builds, for each user-role relation ID, a data-permission script string for one entity. The
 * script comes either from stored data rules, which are converted to scripts, or from dimension
 * value groups, which are turned into filters. Both public entry points first gather every role ID
 * and relation ID and fetch rules or dimension values in bulk through cached services. They then
 * loop over the relations and choose role, user-customised or combined sources from each
 * relation's customenable and dataIntersection flags. Scripts are joined with the
 * DataRuleScriptUtil AND/OR helpers.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.PermDimDataCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.handler.DimQFilterHandlerFactory;
import kd.hr.hrcs.bussiness.service.perm.check.handler.IDimQFilterHandler;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;
import kd.hr.hrcs.common.constants.MethodSource;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.DimValueGroup;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;
import kd.hr.hrcs.common.utils.DataRuleScriptUtil;

public class DataRuleScriptServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(DataRuleScriptServiceHelper.class);

    /**
     * Returns a map from each relation ID to its data-rule script. Rule lists are fetched once for
     * all roles and relations, so the per-relation loop only does map lookups and conversion. If a
     * relation ID appears more than once in the input, the script from its last occurrence is
     * kept.
     */
    public static Map<Long, String> assembleUserEntryDataRuleScript(String appId, String entityNum,
                                                                  String permItemId,
                                                                  List<UserRoleInfo> userRoleInfoList) {
        LOGGER.info("HRDataPermService assembleUserEntryDataRuleScript, appId:{},entityNum:{},permItemId:{}",
                appId, entityNum, permItemId);
        //根据入参查询所有的角色ID，权限主表ID，后续步骤需要使用；
        Set<String> roleIdList = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        // Role rules are keyed by role ID string and user rules by relation ID; both hold rule
        // texts that are later passed to convertJsonToScript.
        Map<String, List<String>> roleDataRuleMap = DataRangeServiceHelperWithCache.queryRoleDataRuleWithCache(roleIdList, appId, entityNum, permItemId);
        Set<Long> userRoleRelatIdList = userRoleInfoList.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());
        Map<Long, List<String>> userDataRuleMap = DataRangeServiceHelperWithCache.queryUserDataRuleWithCache(userRoleRelatIdList, appId, entityNum, permItemId);

        LOGGER.info("HRDataPermService assembleUserEntryDataRuleScript, role id:{}", roleIdList);
        LOGGER.info("HRDataPermService assembleUserEntryDataRuleScript, userRoleInfoList id:{}", userRoleInfoList);
        LOGGER.info("HRDataPermService assembleUserEntryDataRuleScript, roleDataRuleMap:{}", roleDataRuleMap);
        LOGGER.info("HRDataPermService assembleUserEntryDataRuleScript, userDataRuleMap:{}", userDataRuleMap);
        //根据角色详情，处理单个角色的数据
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        Map<Long, String> ruleScriptMap = Maps.newHashMapWithExpectedSize(userRoleInfoList.size());
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            String singleRoleScript = getSingleUserRoleDataRuleScript(dataEntityType, userRoleInfo, roleDataRuleMap, userDataRuleMap);
            ruleScriptMap.put(userRoleInfo.getRelatId(), singleRoleScript);
        }
        LOGGER.info("HRDataPermService assembleUserEntryDataRuleScript resultQFilterMap:{}", ruleScriptMap);
        return ruleScriptMap;
    }

    /**
     * Chooses the rule source from the relation's flags. Customised with intersection ANDs the
     * user's own rules with the role's rules, customised without intersection uses only the user's
     * rules, and every other relation uses only the role's rules. A missing map entry gives a null
     * list, which getDataRuleScript turns into null.
     */
    private static String getSingleUserRoleDataRuleScript(MainEntityType entityType, UserRoleInfo userRoleInfo,
                                                      Map<String, List<String>> roleDataRuleMap,
                                                      Map<Long, List<String>> userDataRuleMap) {
        String resultRuleScript;
        if (userRoleInfo.getCustomenable() && userRoleInfo.isDataIntersection()) {
            List<String> userRuleList = userDataRuleMap.get(userRoleInfo.getRelatId());
            String userRuleScript = getDataRuleScript(entityType, userRuleList);
            List<String> roleRuleList = roleDataRuleMap.get(userRoleInfo.getRoleId());
            String roleRuleScript = getDataRuleScript(entityType, roleRuleList);
            resultRuleScript = DataRuleScriptUtil.scriptAnd(userRuleScript, roleRuleScript);
        } else if (userRoleInfo.getCustomenable() && !userRoleInfo.isDataIntersection()) {
            List<String> userRuleList = userDataRuleMap.get(userRoleInfo.getRelatId());
            resultRuleScript = getDataRuleScript(entityType, userRuleList);
        } else {
            List<String> roleRuleList = roleDataRuleMap.get(userRoleInfo.getRoleId());
            resultRuleScript = getDataRuleScript(entityType, roleRuleList);
        }
        return resultRuleScript;
    }

    /**
     * ORs the converted scripts of the rules in list order, so rules [A, B, C] give
     * scriptOr(scriptOr(A, B), C). A null or empty list returns null. While the accumulated script
     * is still null, the next converted script replaces it instead of being ORed with it.
     */
    private static String getDataRuleScript(MainEntityType entityType, List<String> roleDataRuleList) {
        if (CollectionUtils.isEmpty(roleDataRuleList)) {
            return null;
        }
        String dataRuleScript = null;
        for (String dataRule : roleDataRuleList) {
            String curScript = DataRuleScriptUtil.convertJsonToScript(entityType, dataRule);
            if (null == dataRuleScript) {
                dataRuleScript = curScript;
            } else {
                dataRuleScript = DataRuleScriptUtil.scriptOr(dataRuleScript, curScript);
            }
        }
        return dataRuleScript;
    }

    //根据输入的数据权限视图，构造对应的数据权限维度的过滤条件
    public static Map<Long, String> assembleUserDimValueScript(String appId, String entityNum,
                                                            List<UserRoleInfo> userRoleInfoList,
                                                            Map<String, Object> customParam) {

        //根据入参查询所有的角色ID，权限主表ID，后续步骤需要使用；
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNum);
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        //查询角色的维度列表详情信息，以便处理每个具体的维度信息
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds, appId, entityNum, funcId, null);
        // When none of the roles has dimension relations, the result is an empty map, so the
        // caller gets no entry at all for these relations.
        if (CollectionUtils.isEmpty(roleDimPropRelat)) {
            LOGGER.info("HRDataPermService assembleUserDimValueScript roleDimPropRelat is empty,return empty Map.");
            return Maps.newHashMapWithExpectedSize(0);
        }
        //过滤后，实际的维度关系信息
        PermDimDataCheckService.filterDimAuthRange(roleDimPropRelat, MethodSource.METHOD_LIST.getCode());
        //分录权限数据权限-处理拉通维度
        OrgTeamStructProjectServiceHelper.setStructProjectConfig(roleDimPropRelat, customParam);
        // The return values of filterDimAuthRange and setStructProjectConfig are not used; both
        // calls are made for their effect on roleDimPropRelat, so the overload below receives the
        // adjusted relations. The overload fetches funcId and the role IDs again.
        return assembleUserDimValueScript(appId, entityNum, userRoleInfoList, roleDimPropRelat, customParam);
    }

    /**
     * Collects the dimension IDs from the role relations and resolves each dimension's property
     * type. It then bulk-loads role-level and relation-level dimension value groups for those
     * dimensions under the check function ID, and finally builds one script per relation.
     */
    private static Map<Long, String> assembleUserDimValueScript(String appId, String entityNum,
                                                                     List<UserRoleInfo> userRoleInfoList,
                                                                     Map<String, List<RoleRuleInfo>> roleDimPropRelat,
                                                                     Map<String, Object> customParam) {

        //根据入参查询所有的角色ID，权限主表ID，后续步骤需要使用；
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNum);
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Set<Long> relationIds = userRoleInfoList.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());
        //查询角色的维度包含的维度id
        Set<Long>  dimIds = HRPermDimServiceHelper.collectEntityDimIds(roleDimPropRelat);
        Map<Long, String> dimPropType = DimServiceWithCache.calCheckPropTypeWithCache(dimIds);
        //查询角色的维度值信息
        Map<String, List<DimValueGroup>> roleDimGroupMap = DataRangeServiceHelperWithCache.getRoleDimValGroupWithCache(roleIds, funcId, dimIds);
        //查询用户角色关系的维度值信息
        Map<Long, List<DimValueGroup>> userRoleDimGroupMap = DataRangeServiceHelperWithCache.getUserRoleDimValGroupWithCache(relationIds, funcId, dimIds);

        Map<Long, String> ruleScriptMap = Maps.newHashMapWithExpectedSize(userRoleInfoList.size());
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            Long relatId = userRoleInfo.getRelatId();
            String roleId = userRoleInfo.getRoleId();
            // Dimension relations and role groups are looked up by role ID, and user groups by
            // relation ID, matching how each map was keyed.
            String singleRelateScript = assembleSingleRelatDimValueScript(userRoleInfo, roleDimPropRelat.get(roleId),
                    roleDimGroupMap.get(roleId), userRoleDimGroupMap.get(relatId), dimPropType,
                    customParam);
            ruleScriptMap.put(userRoleInfo.getRelatId(), singleRelateScript);
        }
        LOGGER.info("HRDataPermService assembleUserDimValueScript ruleScriptMap:{}", ruleScriptMap);
        return ruleScriptMap;

    }

    /**
     * Unlike the data-rule path, the customised-with-intersection case here ORs the role-level and
     * relation-level scripts. Customised alone uses only the relation's groups; otherwise only the
     * role's groups are used. Both sources are read through the same dimension relations.
     */
    private static String  assembleSingleRelatDimValueScript(UserRoleInfo userRoleInfo,
                                                             List<RoleRuleInfo> propRelatInfoList,
                                                             List<DimValueGroup> roleDimGroupList,
                                                             List<DimValueGroup> userRoleDimGroupList, Map<Long, String> dimPropType,
                                                             Map<String, Object> customParam) {
        String singleRelatFilter;
        if (userRoleInfo.getCustomenable() && userRoleInfo.isDataIntersection()) {
            // 有个性化，合并的处理一下 ||
            String roleScript = assembleSingleRelatRoleScript(propRelatInfoList, roleDimGroupList, dimPropType, customParam);
            String userScript = assembleSingleRelatRoleScript(propRelatInfoList, userRoleDimGroupList, dimPropType, customParam);
            singleRelatFilter = DataRuleScriptUtil.scriptOr(roleScript, userScript);
        } else if (userRoleInfo.getCustomenable() && !userRoleInfo.isDataIntersection()) {
            //用户自定义维度
            singleRelatFilter = assembleSingleRelatRoleScript(propRelatInfoList, userRoleDimGroupList,dimPropType,customParam);
        } else {
            singleRelatFilter = assembleSingleRelatRoleScript(propRelatInfoList, roleDimGroupList, dimPropType,customParam);
        }
        return singleRelatFilter;
    }

    /**
     * Each value group becomes the AND of the filters produced by its dimensions, and the groups
     * are then ORed together. For example, group one with org and project filters and group two
     * with only an org filter give (org AND project) OR org. A dimension whose handler returns no
     * QFilter is left out of its group. A null or empty group list returns null.
     */
    private static String assembleSingleRelatRoleScript(List<RoleRuleInfo> propRelatInfoList,
                                                        List<DimValueGroup> roleDimGroupList,
                                                        Map<Long, String> dimPropType,
                                                        Map<String, Object> customParam) {
        String resultScript = null;
        if (CollectionUtils.isEmpty(roleDimGroupList)) {
            LOGGER.info("HRDataPermService assembleSingleRelatRoleScript roleDimGroupList is empty.");
            return null;
        }
        for (DimValueGroup dimValueGroup : roleDimGroupList) {
            String groupScript = null;
            for (RoleRuleInfo propRelatInfo : propRelatInfoList) {
                Long dimId = propRelatInfo.getDimensionId();
                // A group may hold no values for a dimension; dimValues is then null and the
                // handler decides whether any filter results.
                List<DimValue> dimValues = dimValueGroup.getDimValuesMap().get(dimId);
                String propType = dimPropType.get(dimId);
                // The handler is chosen by dimension number, type and show type. The QFilter it
                // builds is converted to script text using the dimension's property type.
                IDimQFilterHandler dimQFilterHandler = DimQFilterHandlerFactory.getHandler(propRelatInfo.getDimensionNumber(), propRelatInfo.getDimensionType(), propRelatInfo.getDimensionShowType());
                String filterProp = propRelatInfo.getPropkey();
                QFilter qFilter = dimQFilterHandler.buildDimValueQFilter(propRelatInfo.getEntityNum(),
                        filterProp, propType, dimValues, propRelatInfo, customParam);
                if (qFilter != null) {
                    String dimScript = DataRuleScriptUtil.convertInQFiltet2Script(qFilter, propType,
                            propRelatInfo.getEntityNum());
                    groupScript = DataRuleScriptUtil.scriptAnd(groupScript, dimScript);
                }
            }
            // If any group yields no script, the whole method returns null and discards the groups
            // already ORed into resultScript.
            if (HRStringUtils.isEmpty(groupScript)) {
                LOGGER.info("HRDataPermService assembleSingleRelatRoleScript groupFilter is null,return null.");
                return null;
            }
            if (HRStringUtils.isEmpty(resultScript)) {
                resultScript = groupScript;
            } else {
                resultScript = DataRuleScriptUtil.scriptOr(resultScript, groupScript);
            }
        }
        LOGGER.info("HRDataPermService assembleSingleRelatRoleScript resultScript:{}", resultScript);
        return resultScript;
    }
}
