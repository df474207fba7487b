/*
 * Supports HR data permission checks in two ways. The org helpers read the structlongnumber codes
 * of the given orgs, and initLongNumberParams ORs LIKE clauses onto the org id filter, so one
 * query returns those orgs plus their descendants. The data rule helpers choose, for each
 * user-role relation, the custom rules, the role's rules or both ANDed together. They turn each
 * rule JSON into a QFilter, OR the rules, and key the result by relation id. The remaining helpers
 * run a filter against an entity to find which ids pass or exist.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DataRangeServiceHelperWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.constants.perm.PermOrgConst;
import kd.hr.hrcs.common.model.OrgInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;
import kd.hr.hrcs.common.util.LoggerStrUtil;

/**
 * 数据范围的ServiceHelper
 */
public class HRDataPermServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HRDataPermServiceHelper.class);

    /**
     * 根据组织id集合获取下级管理组织id集合
     *
     * @param orgIds    组织/部门ids
     * @param isEnabled 是否要求管理组织是否可用
     * @return
     */
    public static Set<Long> getSubAdminOrgList(Set<Long> orgIds, Boolean isEnabled) {
        // The first query only collects long numbers of current, status-1 structure rows for the
        // given orgs. initLongNumberParams then widens this same filter object, so the second
        // query also matches descendants.
        QFilter orgIdFilter = new QFilter("adminorg.id", "in", orgIds);
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        DynamicObject[] longNumberDys = HRBaseDaoFactory.getInstance("haos_adminorgstruct")
                .query("structlongnumber", new QFilter[]{orgIdFilter, currentFilter, dataStatusFilter});
        Set<Long> subOrgIds = Sets.newHashSetWithExpectedSize(16);
        // If none of the orgs has a structure row, the result is empty and the descendant query is
        // skipped.
        if (Objects.isNull(longNumberDys) || longNumberDys.length == 0) {
            return subOrgIds;
        }
        // 设置下级查询所需的条件
        initLongNumberParams(orgIdFilter, longNumberDys);

        DynamicObjectCollection dyColl;
        QFilter[] filters;
        // isEnabled is unboxed here, so it must not be null. When it is true, only orgs with
        // adminorg.enable = 1 are kept.
        if (isEnabled) {
            QFilter enableFilter = new QFilter("adminorg.enable", "=", "1");
            filters = new QFilter[]{orgIdFilter, enableFilter, currentFilter};
        } else {
            // The second query filters on the widened id filter and the current version only; it
            // has no datastatus condition.
            filters = new QFilter[]{orgIdFilter, currentFilter};
        }
        dyColl = HRBaseDaoFactory.getInstance("haos_adminorgstruct").queryColl("adminorg.id adminorg", filters, null);
        int size = dyColl.size();
        for (int i = 0; i < size; i++) {
            // The set removes duplicates, because an org can be matched both by its own id and by
            // an ancestor's long number.
            subOrgIds.add(dyColl.get(i).getLong("adminorg"));
        }
        return subOrgIds;
    }

    /**
     * 根据传入组织id查询管理员体系下的组织历史id，再查询其所有下级（根据长编码过滤），
     * 最后按传入的时间范围取出对应的管理组织id
     *
     * @param orgIds
     * @param bsedTime
     * @param bsledTime
     * @return
     */
    public static Set<Long> getSubAdminOrgList(Set<Long> orgIds, Date bsedTime, Date bsledTime) {
        // Step one: find the admin-structure rows for the given orgs and take their org-team
        // history ids.
        List<OrgInfo> orgList = getOrgTeamList(orgIds, false, Lists.newArrayList(PermOrgConst.ADMIN_STRUCT_PROJECT_ID));
        Set<Long> orgIdSet = orgList.stream().map(OrgInfo::getOrgTeamHisId).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(orgIdSet)) {
            // Step two passes those history ids as the orgteam id filter with isContainSub true,
            // so the returned rows include descendants by long number.
            List<OrgInfo> subList = getOrgTeamList(orgIdSet, true, Lists.newArrayList(PermOrgConst.ADMIN_STRUCT_PROJECT_ID));
            // Each row is mapped to an id for the given time range, and rows for which getOtOrgId
            // returns 0 are dropped.
            return subList.stream().map(it -> HRBaseOrgServiceHelper.getOtOrgId(it, bsedTime, bsledTime)).filter(it -> !it.equals(0L)).collect(Collectors.toSet());
        }

        return Sets.newHashSet();
    }


    /**
     * Adds the matching org teams and their descendants into the caller's allOrgs, so that set
     * must be mutable and is changed. It then returns the members of allOrgs whose orgtype equals
     * orgTypeId.
     */
    public static Set<Long> getOrgTeamList(Set<Long> allOrgs, Set<Long> orgIds, Long orgTypeId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        QFilter orgIdFilter = new QFilter("orgteam.id", "in", orgIds);
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        DynamicObject[] longNumberDys = serviceHelper.queryOriginalArray("structlongnumber", new QFilter[]{orgIdFilter,
                currentFilter, dataStatusFilter});

        Set<Long> orgTeamSet = null;
        if (Objects.nonNull(longNumberDys) && longNumberDys.length > 0) {
            // 设置下级查询所需的条件
            initLongNumberParams(orgIdFilter, longNumberDys);
            DynamicObjectCollection dyColl = serviceHelper.queryOriginalCollection("orgteam.id orgteam",
                    new QFilter[]{orgIdFilter}, null);
            // This query uses only the widened id filter, so the descendants found here are not
            // restricted to current or status-1 rows.
            orgTeamSet = dyColl.stream().map(el -> el.getLong("orgteam")).collect(Collectors.toSet());
        }
        // When no structure rows were found, orgTeamSet stays null and allOrgs is used as passed
        // in.
        Optional.ofNullable(orgTeamSet).ifPresent(allOrgs::addAll);

        DynamicObject[] orgColl = new HRBaseServiceHelper("haos_adminorgteam") // 按组织类型过滤
                .queryOriginalArray("id", new QFilter[]{new QFilter("id", "in", allOrgs), new QFilter("orgtype", "=", orgTypeId)});
        return Arrays.stream(orgColl).map(el -> el.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 根据组织id、是否包含下级及结构体系，查询所有组织信息
     *
     * @return
     */
    public static List<OrgInfo> getOrgTeamList(Set<Long> orgIdSet,
                                               boolean isContainSub, List<Long> structProjectList) {
        // An empty or null id set returns an empty list without querying.
        if (CollectionUtils.isEmpty(orgIdSet)) {
            return Lists.newArrayList();
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        QFilter orgIdFilter = new QFilter("orgteam.id", "in", orgIdSet);
        if (isContainSub) {
            // This long number lookup has no version or status condition, so the codes from every
            // matching row widen the filter.
            DynamicObject[] longNumberDys =
                    serviceHelper.queryOriginalArray("structlongnumber", new QFilter[]{orgIdFilter});
            if (Objects.nonNull(longNumberDys) && longNumberDys.length > 0) {
                // 设置下级查询所需的条件
                initLongNumberParams(orgIdFilter, longNumberDys);
            }
        }
        // 按结构体系过滤
        if (!CollectionUtils.isEmpty(structProjectList)) {
            // The structure project restriction is added after the filter has been widened by long
            // number.
            orgIdFilter.and(new QFilter("structproject", "in", structProjectList));
        }

        DynamicObjectCollection dyColl = serviceHelper
                .queryOriginalCollection(
                        "orgteam.id orgteam,parentorgteam parent,orgteam.otclassify.id otclassify,bsed,bsled,orgteamhisid, structlongnumber",
                        new QFilter[]{orgIdFilter}, null);

        List<OrgInfo> result = Lists.newArrayListWithExpectedSize(dyColl.size());
        for (DynamicObject dyn : dyColl) {
            // Each row becomes one OrgInfo carrying the org, its parent, its classify id and its
            // long number, along with the history id and the bsed/bsled validity dates.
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
     * Changes orgIdFilter in place by ORing one LIKE clause per kept long number; callers rely on
     * this because they ignore any return value.
     */
    private static void initLongNumberParams(QFilter orgIdFilter, DynamicObject[] longNumberDys) {
        List<String> longNumList = Arrays.stream(longNumberDys).map(it -> it.getString("structlongnumber"))
                .sorted().collect(Collectors.toList());
        LOGGER.info("initLongNumberParams_before,count:{}", longNumList.size());

        Set<String> longNumSet = Sets.newHashSetWithExpectedSize(longNumberDys.length);
        // Codes are sorted, so a parent code comes before its descendants; any code that starts
        // with an already kept prefix plus "!" is dropped, leaving one LIKE clause per subtree.
        // Example: "A", "A!B" and "C" give two filters, "A" and "C".
        for (String longNumber : longNumList) {
            // Empty codes are skipped, so they never produce a pattern that would match
            // everything.
            if (HRStringUtils.isNotEmpty(longNumber)
                    && longNumSet.stream().noneMatch(prefix -> longNumber.startsWith(prefix + "!"))) {
                longNumSet.add(longNumber);
            }
        }
        // If every code was empty, the filter is left unchanged and only the original id clause
        // applies.
        if (longNumSet.size() > 0) {
            LOGGER.info("initLongNumberParams_after,count:{}", longNumSet.size());
            // 设置下级查询所需的条件
            for (String longNum : longNumSet) {
                // Example: code "A" gives the pattern "A!%", which matches "A!B" and "A!B!C" but
                // not "A" itself (that row is covered by the id clause) and not "AB".
                QFilter longNumberFilter = new QFilter("structlongnumber", "like", longNum + "!" + "%");
                orgIdFilter.or(longNumberFilter);
            }
        }
    }

    /**
     * 数据规则json组装QFilter
     *
     * @param userId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @param userRoleInfoList
     * @return Map<Long, QFilter>
     */
    public static Map<Long, QFilter> assembleUserEntryDataRuleQFilter(Long userId, String appId, String entityNum,
                                                                      String permItemId, List<UserRoleInfo> userRoleInfoList) {

        // Returns one filter per user-role relation id for the given app, entity and permission
        // item; a relation without any rules maps to null.
        LOGGER.info("HRDataPermService assembleUserEntryDataRuleQFilter, appId:{},entityNum:{},permItemId:{}",
                appId, entityNum, permItemId);

        // Role rules are fetched by role id and user custom rules by relation id, both through
        // cached lookups for the same app, entity and permission item.
        Set<String> roleIdList = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        Map<String, List<String>> roleDataRuleMap = DataRangeServiceHelperWithCache.queryRoleDataRuleWithCache(roleIdList, appId, entityNum, permItemId);

        Set<Long> userRoleRelatIdList = userRoleInfoList.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());
        Map<Long, List<String>> userDataRuleMap = DataRangeServiceHelperWithCache.queryUserDataRuleWithCache(userRoleRelatIdList, appId, entityNum, permItemId);

        LOGGER.info("HRDataPermService assembleUserEntryDataRuleQFilter, role id:{}", roleIdList);
        LOGGER.info("HRDataPermService assembleUserEntryDataRuleQFilter, userRoleInfoList id:{}", userRoleInfoList);
        LOGGER.info("HRDataPermService assembleUserEntryDataRuleQFilter, roleDataRuleMap:{}", roleDataRuleMap);
        LOGGER.info("HRDataPermService assembleUserEntryDataRuleQFilter, userDataRuleMap:{}", userDataRuleMap);

        Map<Long, QFilter> ruleQfilterMap = Maps.newHashMapWithExpectedSize(userRoleInfoList.size());

        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            QFilter singleRoleQFilter = getSingleUserRoleDataRuleQFilter(entityNum, userRoleInfo, roleDataRuleMap, userDataRuleMap);
            // Relations are keyed by relation id, so if two entries share an id, the later one
            // overwrites the earlier.
            ruleQfilterMap.put(userRoleInfo.getRelatId(), singleRoleQFilter);
        }

        LOGGER.info("HRDataPermService assembleUserEntryDataRuleQFilter resultQFilterMap:{}", LoggerStrUtil.mapToString(ruleQfilterMap));

        return ruleQfilterMap;
    }

    public static QFilter getSingleUserRoleDataRuleQFilter(String entityNum, UserRoleInfo userRoleInfo,
                                                           Map<String, List<String>> roleDataRuleMap, Map<Long, List<String>> userDataRuleMap) {
        QFilter singleRoleQFilter = null;
        // Custom relation that intersects: the user's own rules and the role's rules are ANDed
        // through qFilterAnd.
        if (userRoleInfo.getCustomenable() && userRoleInfo.isDataIntersection()) {
            //自定义且数据取交集
            List<String> userRuleList = userDataRuleMap.get(userRoleInfo.getRelatId());
            singleRoleQFilter = getDataRuleQFilter(entityNum, userRuleList);

            List<String> roleRuleList = roleDataRuleMap.get(userRoleInfo.getRoleId());
            singleRoleQFilter = HRPermCommonUtil.qFilterAnd(singleRoleQFilter, getDataRuleQFilter(entityNum, roleRuleList));
        } else if (userRoleInfo.getCustomenable() && !userRoleInfo.isDataIntersection()) {
            // 自定义数据权限
            List<String> userRuleList = userDataRuleMap.get(userRoleInfo.getRelatId());
            // Custom relation without intersection: only the user's rules apply, and the role's
            // default rules are ignored.
            singleRoleQFilter = getDataRuleQFilter(entityNum, userRuleList);
        } else {
            // 未开启数据自定义，则取角色默认数据范围
            List<String> roleRuleList = roleDataRuleMap.get(userRoleInfo.getRoleId());
            // Not custom: the role's default rules apply, looked up by role id.
            singleRoleQFilter = getDataRuleQFilter(entityNum, roleRuleList);
        }
        return singleRoleQFilter;
    }

    private static QFilter getDataRuleQFilter(String entityNum, List<String> roleDataRuleList) {
        // A null or empty rule list returns null, which callers store as the relation's filter.
        if (CollectionUtils.isEmpty(roleDataRuleList)) {
            return null;
        }
        QFilter dataRuleQFilter = null;
        // 数据规则json组装QFilter，多条规则取并集
        for (String dataRule : roleDataRuleList) {
            // Rules combine by OR. For rules r1, r2 and r3 the result is r1 OR r2 OR r3, built by
            // appending onto the first converted filter object.
            if (null == dataRuleQFilter) {
                dataRuleQFilter = convertJsonToQFilter(entityNum, dataRule);
            } else {
                dataRuleQFilter.or(convertJsonToQFilter(entityNum, dataRule));
            }
        }
        return dataRuleQFilter;
    }

    private static QFilter convertJsonToQFilter(String entityId, String dataRuleJson) {
        // Empty JSON converts to null instead of being passed to the parser.
        if (HRStringUtils.isEmpty(dataRuleJson)) {
            return null;
        }
        return HRPermCommonUtil.getQFilterFromFilterCondition(entityId, dataRuleJson);
    }

    /* *
     * @Description //人员主数据数据规则json组装QFilter
     * @param userId 用户id
     * @param appId
     * @param parentEntityNumber  父实体
     * @param entityNum  具体是哪个权限实体的数据规则查询
     * @param propKey 数据规则在哪个人员/组织的字段
     * @param permItemId  查询的权限点
     **/
    public static Map<Long, QFilter> assembleUserBaseDataDataRuleQFilter(Long userId, String appId, String parentEntityNumber,
                                                                         String entityNum, String propKey, String permItemId) {
        List<UserRoleInfo> userRoleInfoList = null;
        // Unless the caller asks for this specific permission item, a fixed item id is used
        // instead. If that yields no roles for the user, a second fixed item id is tried.
        if (!HRStringUtils.equals("47150e89000000ac", permItemId)) {
            permItemId = "47156aff000000ac";
            userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId,
                    appId, parentEntityNumber, permItemId);
            if (CollectionUtils.isEmpty(userRoleInfoList)) {
                permItemId = "4715a0df000000ac";
                userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId,
                        appId, parentEntityNumber, permItemId);
            }
        } else {
            // When the specific item is requested, roles are looked up for it directly, with no
            // fallback.
            userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId,
                    appId, parentEntityNumber, permItemId);
        }

        Set<String> roleIdList = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        // Base-data rules are looked up by parent entity and propKey; entityNum is used only when
        // the rule JSON is converted below.
        Map<String, List<String>> roleDataRuleMap = DataRangeServiceHelperWithCache
                .getRoleBDDataRuleJsonWithCache(roleIdList, parentEntityNumber, propKey, appId);

        Set<Long> userRoleRelatIdList = userRoleInfoList.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());
        Map<Long, List<String>> userDataRuleMap = DataRangeServiceHelperWithCache
                .getUserDBDataRuleJsonWithCache(userRoleRelatIdList, parentEntityNumber, propKey, appId);

        // The info check skips building the log messages when that level is off.
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("getDataRuleForBdProp assembleUserBaseDataDataRuleQFilter params" +
                            " roleIdList={}, userRoleRelatIdList={}:",
                    roleIdList, userRoleRelatIdList);
            LOGGER.info("getDataRuleForBdProp assembleUserBaseDataDataRuleQFilter role dataRule :{}", roleDataRuleMap);
            LOGGER.info("getDataRuleForBdProp assembleUserBaseDataDataRuleQFilter user dataRule :{}", userDataRuleMap);
        }
        Map<Long, QFilter> dataRuleMap = Maps.newHashMapWithExpectedSize(userRoleInfoList.size());

        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            // Each relation gets its filter through the same custom, role or intersection choice
            // used for entry data rules.
            QFilter singleRoleQFilter = getSingleUserRoleDataRuleQFilter(entityNum, userRoleInfo, roleDataRuleMap, userDataRuleMap);
            dataRuleMap.put(userRoleInfo.getRelatId(), singleRoleQFilter);
        }

        LOGGER.info("getDataRuleForBdProp assembleUserBaseDataDataRuleQFilter result dataRule:{}", dataRuleMap);
        return dataRuleMap;
    }

    /**
     * Returns, as strings, those ids from pkIdList that also satisfy dataRule in the given entity.
     */
    public static List<String> queryUserDataRulePKValues(List<Object> pkIdList, String entityId, QFilter dataRule) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        // Query entities are read through a DataSet, which the try-with-resources block closes
        // after the rows are copied into a plain collection.
        if (dataEntityType instanceof QueryEntityType) {
            QueryEntityType queryEntityType = (QueryEntityType) dataEntityType;
            // 查询实体通过DataSet查询
            try (DataSet ds = queryEntityType.getQueryDataSet("id",
                    new QFilter[]{dataRule, new QFilter("id", "in", pkIdList)}, null)) {
                DynamicObjectCollection queryCollection = ORM.create().toPlainDynamicObjectCollection(ds);

                return queryCollection.stream().map(dym -> dym.getString("id")).collect(Collectors.toList());
            }
        }
        //实体范围
        HRBaseServiceHelper userDataRuleHelper = new HRBaseServiceHelper(entityId);
        // Other entities are read directly with the rule and the id list ANDed as two filters.
        DynamicObject[] dynamicObjects = userDataRuleHelper.queryOriginalArray("id", new QFilter[]{dataRule, new QFilter("id", "in", pkIdList)});
        return Arrays.stream(dynamicObjects).map(dym -> dym.getString("id")).collect(Collectors.toList());
    }

    /**
     * 查询id存在的数据#id
     *
     * @param pkIdList
     * @param entityId
     * @return java.util.List<java.lang.String>
     */
    public static List<String> queryExistedDataId(List<Object> pkIdList, String entityId) {
        HRBaseServiceHelper userDataRuleHelper = new HRBaseServiceHelper(entityId);
        // Returns the ids from pkIdList that exist in the entity, as strings, with no rule
        // applied.
        DynamicObject[] dynamicObjects = userDataRuleHelper.queryOriginalArray("id", new QFilter[]{new QFilter("id", "in", pkIdList)});
        return Arrays.stream(dynamicObjects).map(dym -> dym.getString("id")).collect(Collectors.toList());
    }

    /**
     * 解析QFilter的值为集合，适用于“in","not in"的值
     *
     * @param qfilter
     * @return
     */
    public static List<Object> paramQFilterToList(QFilter qfilter) {
        // The value must be non-null, and an array value must be an object array for the cast
        // below to succeed.
        Object value = qfilter.getValue();
        List<Object> resultList = Lists.newArrayListWithExpectedSize(16);
        // For example, an "in" filter holding [1, 2] gives [1, 2], while an "=" filter holding 5
        // gives the single-element list [5].
        if (value.getClass().isArray()) {
            Object[] valueArr = (Object[]) value;
            resultList.addAll(Arrays.asList(valueArr));
        } else if (value instanceof List) {
            List<Object> valueList = (List<Object>) value;
            resultList.addAll(valueList);
        } else {
            resultList.add(value);
        }
        return resultList;
    }
}
