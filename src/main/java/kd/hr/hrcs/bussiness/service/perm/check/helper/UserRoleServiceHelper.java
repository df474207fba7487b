/*
 * Finds which of a user's role assignments carry a given function permission, and tags each kept
 * role with its intersection flag. queryUserRoleSet reads the user's assignments under validity
 * and enabled filters, collects their role ids, and calls queryRoleIdSetByPermItem once for the
 * whole set. Roles absent from that result are dropped, and survivors take isintersection from
 * hrcs_role. queryRoleIdSetByPermItemSet is a separate path: it reads role-permission detail rows
 * matching sets of apps, entities and permission items, and keeps only rows whose role id appears
 * in hrcs_role, as RelatePermInfo entries.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.RelatePermInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * HRCS-用户角色业务处理
 */
public class UserRoleServiceHelper {

    private static  Log LOGGER = LogFactory.getLog(UserRoleServiceHelper.class);

    /**
     * 查询用户角色集合
     * 
     * @param userId
     *            用户id
     * @param appId bizappnumber
     * @param entityNumber 业务模型number
     * @param permItemId 按钮权限标识
     * @return 用户角色列表
     */
    public static List<UserRoleInfo> queryUserRoleSet(Long userId, String appId, String entityNumber, String permItemId) {
        // When the platform's validity-time switch is on, assignments that start after now or end
        // before now are excluded; a null start or end counts as open on that side.
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(16);
        if (enableValidateTime) {
            Date today = new Date();
            qFilterList.add(new QFilter("validstart", "<=", today).or(QFilter.of("validstart is null")));
            qFilterList.add(new QFilter("validend", ">=", today).or(QFilter.of("validend is null")));
        }
        // Only this user's assignments whose permission file is enabled are read; when the switch
        // is off these are the only filters.
        qFilterList.add(new QFilter("user", "=", userId));
        qFilterList.add(new QFilter("permfile.enable", "=", "1"));
        DynamicObject[] roleDynoArr = new HRBaseServiceHelper("hrcs_userrolerelat").queryOriginalArray(
            "id,role.id,user.id,customenable", HRPermCommonUtil.listToQFilters(qFilterList));
        List<UserRoleInfo> userRoleList = Lists.newArrayListWithExpectedSize(roleDynoArr.length);
        // No assignments means no role ids to check, so the empty list is returned before any
        // permission query runs.
        if (ObjectUtils.isEmpty(roleDynoArr)) {
            LOGGER.info("HRDataPermService queryUserRoleSet roleDynoArr is empty.");
            return userRoleList;
        }
        // A linked set keeps first-seen order and collapses a role id that the user holds through
        // several assignments, so each role is checked once.
        Set<String> userRoleIdSet = Sets.newLinkedHashSetWithExpectedSize(userRoleList.size());
        for (DynamicObject roleDyno : roleDynoArr) {
            userRoleList.add(new UserRoleInfo(
                roleDyno.getLong("id"),
                roleDyno.getString("role.id"),
                roleDyno.getLong("user.id"),
                roleDyno.getBoolean("customenable")));
            userRoleIdSet.add(roleDyno.getString("role.id"));
        }
        // 查询得到有功能权限的角色，一次性查询
        Set<String> funcRoleIdSet = queryRoleIdSetByPermItem(appId, entityNumber, permItemId, userRoleIdSet);
        // Only id and isintersection are read, for the user's role ids, to build the id-keyed
        // lookup below.
        DynamicObject[] hrRoledynoArr = new HRBaseServiceHelper("hrcs_role").queryOriginalArray(
            "id,isintersection", new QFilter[] {new QFilter("id", "in", userRoleIdSet)});
        // 构造hr角色映射
        Map<String, DynamicObject> hrRoleMap = dynoArrToMap(hrRoledynoArr);
        // Filtering keeps the assignment objects, not role ids, so a role held twice yields two
        // entries. Example: assignments for roles A, B and A with only A permitted give a result
        // of two A entries.
        List<UserRoleInfo> resultRoleList = Lists.newArrayListWithExpectedSize(roleDynoArr.length);
        for (UserRoleInfo userRoleInfo : userRoleList) {
            if (!funcRoleIdSet.contains(userRoleInfo.getRoleId())) {
                continue;
            }
            DynamicObject hrRole = hrRoleMap.get(userRoleInfo.getRoleId());
            // A permitted role with no hrcs_role row is still returned, just without an
            // intersection value set.
            if (Objects.nonNull(hrRole)) {
                userRoleInfo.setIntersection(hrRole.getString("isintersection"));
            }
            resultRoleList.add(userRoleInfo);
        }
        LOGGER.info("HRDataPermService queryUserRoleSet result:{}", resultRoleList);
        return resultRoleList;
    }

    /**
     * 查询有指定功能权限的角色id列表
     * 
     * @param appId
     *            appId
     * @param entityId
     *            entityId 业务模型描述
     * @param permItemId
     *            permItemId 权限项编码
     * @param userRoleIdSet
     *            用户角色id集合
     * @return 有此功能的角色列表
     */
    public static Set<String> queryRoleIdSetByPermItem(String appId, String entityId, String permItemId, Set<String> userRoleIdSet) {
        String sql = "";
        // With no role ids the query is not narrowed by role and returns every enabled role that
        // has the app and entity in its permission details.
        if (CollectionUtils.isEmpty(userRoleIdSet)) {
            sql =
                "select b.froleid as roleid" + " from t_perm_rolepermdetial a" + " inner join t_perm_roleperm b on a.fid = b.fid "
                    + " inner join t_perm_role c on b.froleid = c.fid " + " where a.fbizappid = ? and a.fentitytypeid = ? and c.fenable='1'";
        } else {
            sql =
                "select b.froleid as roleid" + " from t_perm_rolepermdetial a" + " inner join t_perm_roleperm b on a.fid = b.fid "
                    + " inner join t_perm_role c on b.froleid = c.fid " + " where c.fid in " + PermCheckUtil.splitId(userRoleIdSet)
                    + " and a.fbizappid = ? and a.fentitytypeid = ? and c.fenable='1'";
        }
        Object[] params;
        // The permission-item condition is appended last, so permItemId is passed after app and
        // entity; when it is empty, any item under that app and entity qualifies.
        if (HRStringUtils.isNotEmpty(permItemId)) {
            sql += " and a.fpermitemid = ?";
            params = PermCheckUtil.assembleParams(userRoleIdSet, appId, entityId, permItemId);
        } else {
            params = PermCheckUtil.assembleParams(userRoleIdSet, appId, entityId);
        }
        DataSet roleDataSet = HRDBUtil.queryDataSet("hr.queryRoleIdSetByPermItem", DBRoute.permission, sql, params);
        // A null or empty data set gives an empty set; rows are read fully before the cursor is
        // closed.
        if (!Objects.isNull(roleDataSet) && roleDataSet.hasNext()) {
            // 找到有功能的角色
            Set<String> roleIdSet = Sets.newHashSetWithExpectedSize(16);
            while (roleDataSet.hasNext()) {
                Row next = roleDataSet.next();
                // A role with several matching detail rows is added once because the result is a
                // set.
                String roleId = next.getString("roleid");
                roleIdSet.add(roleId);
            }
            // 关闭游标
            roleDataSet.close();
            return roleIdSet;
        }
        return Sets.newHashSetWithExpectedSize(0);
    }

    /**
     * Keys are id strings so they match the string role ids used for lookup; a repeated id would
     * keep the later object.
     */
    private static Map<String, DynamicObject> dynoArrToMap(DynamicObject[] dynoArr) {
        Map<String, DynamicObject> resultMap = Maps.newHashMapWithExpectedSize(dynoArr.length);
        for (DynamicObject dyno : dynoArr) {
            resultMap.put(dyno.getString("id"), dyno);
        }
        return resultMap;
    }

    /**
     * 组装List和其他参数到一个Object数组
     *
     * @param list First list to assemble params.
     * @param otherParams Other params to assemble.
     * @return The objects array including all params.
     */
    public static Object[] assembleParams(List list, Object... otherParams) {
        // The list's elements come first and each of otherParams is appended after them in order;
        // the set from collect is discarded and only the adds matter.
        ArrayList sqlParams = Lists.newArrayList(list);
        Arrays.stream(otherParams).map(sqlParams::add).collect(Collectors.toSet());
        return sqlParams.toArray();
    }

    /**
     * 查询有权限项的权限项，包括判断角色对应体系
     *
     * @param appIds a.相关实体所属模型
     * @param entityIds b.关联实体
     * @param permItemIds c.权限项
     * @param mainPermInfoList d.相关权限
     * @return 相关权限信息
     */
    public static List<RelatePermInfo> queryRoleIdSetByPermItemSet(
            Set<String> appIds,
            Set<String> entityIds,
            Set<String> permItemIds,
            List<RelatePermInfo> mainPermInfoList) {

        // Entries missing a permission id, entity number or app id are removed from the caller's
        // list in place.
        mainPermInfoList.removeIf(it -> it.getPermId() == null || it.getmEntityNum() == null || it.getmAppId() == null);

        // Values are ordered apps, then entities, then items, the same order the three in-lists
        // appear in the statement below.
        List<String> params = Lists.newArrayListWithExpectedSize(appIds.size() + entityIds.size() + permItemIds.size());
        params.addAll(appIds);
        params.addAll(entityIds);
        params.addAll(permItemIds);

        long start = System.currentTimeMillis();

        //查询出所有角色和功能权限的对应关系
        String sql = "select froleid roleId,fpermitemid permitem,fentitytypeid entity,fbizappid app "
                + "from t_perm_rolepermdetial "
                + "  where fbizappid in" + PermCheckUtil.splitId(appIds) +
                "and fentitytypeid  in" + PermCheckUtil.splitId(entityIds) +
                " and fpermitemid in" + PermCheckUtil.splitId(permItemIds);
        // This call passes no extra params, so the array is exactly the combined list above.
        DataSet roleDataSet = HRDBUtil.queryDataSet("hr.queryRoleIdSetByPermItemSet", DBRoute.permission, sql,
                assembleParams(params));
        if (!Objects.isNull(roleDataSet) && roleDataSet.hasNext()) {
            // Every HR role id is loaded once per call, and only when at least one detail row
            // matched.
            Set<String> roleSet = getHrRoles();
            // 找到有功能的角色
            List<RelatePermInfo> roleIdSet = Lists.newArrayListWithExpectedSize(16);
            while (roleDataSet.hasNext()) {
                Row next = roleDataSet.next();
                String roleId = next.getString("roleId");
                String entity = next.getString("entity");
                String permItem = next.getString("permitem");
                String bizApp = next.getString("app");
                // Rows missing entity, item or app are skipped so each RelatePermInfo has all
                // three values.
                if (HRStringUtils.isEmpty(entity) || HRStringUtils.isEmpty(permItem) || HRStringUtils.isEmpty(bizApp)) {
                    continue;
                }
                // Roles not present in hrcs_role are ignored even when their permission detail
                // matches.
                if (roleSet.contains(roleId)) {
                    RelatePermInfo permInfo = new RelatePermInfo(entity, bizApp, permItem, roleId);
                    roleIdSet.add(permInfo);
                }
            }
            // 关闭游标
            roleDataSet.close();
            // Elapsed milliseconds since start, covering both the detail query and the role load;
            // logged only when rows were found.
            LOGGER.info("queryRoleIdSetByPermItemSet filter queryResult cost time:{}", System.currentTimeMillis() - start);
            return roleIdSet;
        }
        return Lists.newArrayList();
    }

    /**
     * 获取所有的HR角色
     *
     * @return HR角色
     */
    private static Set<String> getHrRoles(){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_role");
        DynamicObjectCollection dys = helper.queryOriginalCollection("id", null);
        // Ids are read as strings so they compare directly with the roleId column values.
        return dys.stream().map(it -> it.getString("id")).collect(Collectors.toSet());
    }
}
