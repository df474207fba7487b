package kd.hr.hrcs.bussiness.service.perm.check;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.handler.DimQFilterHandlerFactory;
import kd.hr.hrcs.bussiness.service.perm.check.handler.IDimQFilterHandler;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRDataPermServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.helper.HRPermDimServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;
import kd.hr.hrcs.common.constants.MethodSource;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.DimValueGroup;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * Builds the filters that a user's permissions put on data.
 */
public class PermCheckService {

    private static final Log LOGGER = LogFactory.getLog(PermCheckService.class);

    private PermCheckService() {
    }

    /**
     * The filter on a base data entity (propEntityNumber) that gives the rows a user may pick in
     * the base data property propKey of an entity. Each of the user's role relations allows the
     * rows that pass both its base data rules (on dataRuleKey) and its dimensions on the property
     * (those authorised for F7); the relations' filters are joined with OR. Null means no limit:
     * the user has no role, or one relation sets no condition.
     */
    public static QFilter assembleUserPermFilter4BdProp(long userId, String appId, String entityNumber,
                                                        String propEntityNumber, String dataRuleKey, String propKey,
                                                        String permItemId, Map<String, Object> customParam) {
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId,
            entityNumber, permItemId);
        // Null here means no limit, not no access. A caller must not read a null filter as a deny.
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            LOGGER.info("PermCheckService assembleUserPermFilter4BdProp user:{} has no role, no limit.", userId);
            return null;
        }
        // Keyed by role relation id. A relation with no entry adds no rule condition to the AND
        // below.
        Map<Long, QFilter> dataRuleFilters = HRDataPermServiceHelper.assembleUserBaseDataDataRuleQFilter(userId, appId,
            entityNumber, propEntityNumber, dataRuleKey, permItemId);

        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Set<Long> relatIds = userRoleInfoList.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());
        Map<String, List<RoleRuleInfo>> roleDimPropRelat = DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds,
            appId, entityNumber, funcId, propKey);
        // Removes rules in place. The cache stores a serialized copy at put time, so the cached
        // rules stay unfiltered and other method sources still see them.
        PermDimDataCheckService.filterDimAuthRange(roleDimPropRelat, MethodSource.METHOD_F7.getCode());
        OrgTeamStructProjectServiceHelper.setStructProjectConfig(roleDimPropRelat, customParam);
        // Collected after the F7 filter, so the type and value-group lookups cover only dimensions
        // still in use.
        Set<Long> dimIds = HRPermDimServiceHelper.collectEntityDimIds(roleDimPropRelat);
        Map<Long, String> dimPropType = DimServiceWithCache.calCheckPropTypeWithCache(dimIds);
        Map<String, List<DimValueGroup>> roleDimGroupMap = DataRangeServiceHelperWithCache
            .getRoleDimValGroupWithCache(roleIds, funcId, dimIds);
        Map<Long, List<DimValueGroup>> userDimGroupMap = DataRangeServiceHelperWithCache
            .getUserRoleDimValGroupWithCache(relatIds, funcId, dimIds);

        QFilter result = null;
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            List<RoleRuleInfo> rules = roleDimPropRelat.get(userRoleInfo.getRoleId());
            QFilter roleDimFilter = groupsFilter(rules, roleDimGroupMap.get(userRoleInfo.getRoleId()), propKey,
                dimPropType, entityNumber, customParam);
            QFilter userDimFilter = groupsFilter(rules, userDimGroupMap.get(userRoleInfo.getRelatId()), propKey,
                dimPropType, entityNumber, customParam);
            QFilter dimFilter;
            // Custom plus intersection needs both the role and the user ranges. Custom alone uses
            // only the user's own range. Otherwise only the role's range applies.
            if (userRoleInfo.getCustomenable() && userRoleInfo.isDataIntersection()) {
                dimFilter = HRPermCommonUtil.qFilterAnd(roleDimFilter, userDimFilter);
            } else if (userRoleInfo.getCustomenable()) {
                dimFilter = userDimFilter;
            } else {
                dimFilter = roleDimFilter;
            }
            QFilter relatFilter = HRPermCommonUtil.qFilterAnd(dataRuleFilters.get(userRoleInfo.getRelatId()), dimFilter);
            // Relations are joined with OR, so one relation with no condition allows every row.
            // Returning early keeps a partial OR from being taken as a limit.
            if (relatFilter == null) {
                LOGGER.info("PermCheckService assembleUserPermFilter4BdProp relation:{} sets no limit.",
                    userRoleInfo.getRelatId());
                return null;
            }
            result = HRPermCommonUtil.qFilterOr(result, relatFilter);
        }
        LOGGER.info("PermCheckService assembleUserPermFilter4BdProp result:{}", result);
        return result;
    }

    /**
     * The dimension groups as one filter on the base data: within a group every dimension's
     * condition holds, and any group may hold. Null when there is no group or a group sets no
     * condition.
     */
    private static QFilter groupsFilter(List<RoleRuleInfo> rules, List<DimValueGroup> groups, String propKey,
                                        Map<Long, String> dimPropType, String entityNumber,
                                        Map<String, Object> customParam) {
        // No rules, for example all removed by the auth-range filter, or no value groups, gives no
        // dimension limit for this side.
        if (CollectionUtils.isEmpty(rules) || CollectionUtils.isEmpty(groups)) {
            return null;
        }
        QFilter result = null;
        for (DimValueGroup group : groups) {
            QFilter groupFilter = null;
            for (RoleRuleInfo rule : rules) {
                IDimQFilterHandler handler = DimQFilterHandlerFactory.getHandler(rule.getDimensionNumber(),
                    rule.getDimensionType(), rule.getDimensionShowType());
                // A dimension absent from this group's value map is passed to the handler with
                // null values.
                QFilter dimFilter = handler.buildDimValueQFilter(entityNumber, bdPropKey(rule.getPropkey(), propKey),
                    dimPropType.get(rule.getDimensionId()), group.getDimValuesMap().get(rule.getDimensionId()), rule,
                    customParam);
                groupFilter = HRPermCommonUtil.qFilterAnd(groupFilter, dimFilter);
            }
            // Groups are joined with OR, so one group with no condition makes the whole side
            // unlimited.
            if (groupFilter == null) {
                return null;
            }
            result = HRPermCommonUtil.qFilterOr(result, groupFilter);
        }
        return result;
    }

    /**
     * The path of a rule's property on the base data itself: the property is the row's id, and
     * "prop.x" is its field x.
     */
    private static String bdPropKey(String rulePropKey, String propKey) {
        // With propKey "org": "org" gives "id", "org.number" gives "number", and "orgx.y" or
        // "dept" gives "id". The prefix needs the dot.
        if (HRStringUtils.equals(rulePropKey, propKey) || !rulePropKey.startsWith(propKey + ".")) {
            return "id";
        }
        return rulePropKey.substring(propKey.length() + 1);
    }
}
