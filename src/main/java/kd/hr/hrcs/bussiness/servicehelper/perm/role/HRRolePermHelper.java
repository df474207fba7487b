/*
 * Static queries over permission admin groups, their users and HR roles. queryUserAdminGroups
 * resolves a user's HR-domain admin groups. queryViewableRoles passes those ids to four role
 * lookups (open, assigned, private and created-under roles) and unions the role ids as strings.
 * Group hierarchy is read from the dotted longnumber column, where the first two segments name the
 * top group. The helper holds no state; each call builds its own HRBaseServiceHelper and runs
 * fresh queries.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.role;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 查询用户权限角色信息
 */
public class HRRolePermHelper {

    /**
     * 检查是否修改或删除了顶层角色组
     *
     * @param longNumber 角色组编码
     * @param longNumbers 用户拥有角色组编码
     */
    public static boolean isTopAdminGroupModify(String longNumber, Set<String> longNumbers) {
        // An empty long number returns true without consulting longNumbers, as does a
        // single-segment one below.
        if (HRStringUtils.isEmpty(longNumber)) {
            return true;
        }
        String[] numbers = longNumber.split("\\.");
        if (numbers.length < 2) {
            // 二级角色组不存在。即被删除
            return true;
        }
        // Example: "10.20.30" gives "10.20", and the result is whether the user holds that top
        // group's number.
        String topNumber = numbers[0] + "." + numbers[1];
        return longNumbers.contains(topNumber);
    }

    /**
     * 根据用户ID查询HR领域的管理员组ID
     *
     * @param userId 用户ID
     * @return adminGroupId
     */
    public static Set<Long> queryUserAdminGroups(long userId) {
        HRBaseServiceHelper userAdminGroupServiceHelper = new HRBaseServiceHelper("perm_useradmingroup");
        // The first query reads every group id linked to the user; the second keeps only the
        // groups that pass the HR-domain filter.
        DynamicObject[] userGroupItems = userAdminGroupServiceHelper.queryOriginalArray("usergroup.id", new QFilter[]{
                new QFilter("user.id", "=", userId)
        });
        Set<Long> groupIds = Arrays.stream(userGroupItems)
                .map(it -> it.getLong("usergroup.id"))
                .collect(Collectors.toSet());
        HRBaseServiceHelper adminGroupServiceHelper = new HRBaseServiceHelper("perm_admingroup");
        DynamicObjectCollection collection = adminGroupServiceHelper.queryOriginalCollection("id", new QFilter[]{
                new QFilter("id", "in", groupIds)
                        .and(buildHRAdminGroupFilter())
        }, "createtime desc");
        // LinkedHashSet keeps the "createtime desc" order, so the newest group comes first in the
        // returned set.
        Set<Long> adminGroupIds = new LinkedHashSet<>(collection.size());
        collection.forEach(it -> adminGroupIds.add(it.getLong("id")));
        return adminGroupIds;
    }

    /**
     * 构建HR领域管理员组过滤条件
     */
    public static QFilter buildHRAdminGroupFilter() {
        // Both conditions must hold: the group is flagged as a domain group and its domain number
        // is "hr".
        return new QFilter("isdomain", "=", "1").and("domain.number", "=", "hr");
    }

    /**
     * 构建HR领域管理员组过滤条件，排除数据的创建管理员组
     */
    public static QFilter buildAdminGroupFilter(DynamicObject dataEntity) {
        QFilter filter = buildHRAdminGroupFilter();
        // The id != condition is passed to filter.and only when the entity references a creating
        // admin group; otherwise the plain HR filter is returned as built.
        DynamicObject createAdminGrp = dataEntity.getDynamicObject("createadmingrp");
        if (null != createAdminGrp) {
            filter.and(new QFilter("id", "!=", createAdminGrp.getLong("id")));
        }
        return filter;
    }

    /**
     * 获取用户的权限角色信息
     *
     * @param userId 用户ID
     * @return {adminGroupId, longNumber}
     */
    public static Map<Long, String> queryUserAdminGroupInfos(long userId) {
        HRBaseServiceHelper userAdminGroupServiceHelper = new HRBaseServiceHelper("perm_useradmingroup");
        DynamicObjectCollection collection = userAdminGroupServiceHelper.queryOriginalCollection("usergroup.id,usergroup.longnumber", new QFilter[]{
                new QFilter("user.id", "=", userId)
        });
        // When several rows carry the same group id, the merge function keeps the first long
        // number seen.
        return collection.stream()
                .collect(Collectors.toMap(
                        it -> it.getLong("usergroup.id"),
                        it -> it.getString("usergroup.longnumber"),
                        (oldValue, newValue) -> oldValue
                ));
    }

    public static Set<String> queryUserRoles(Set<Long> groupIds) {
        HRBaseServiceHelper adminGroupHelper = new HRBaseServiceHelper("perm_admingroup");
        // Only level-2 groups among groupIds count as top groups, and their long numbers seed the
        // subtree search below.
        DynamicObjectCollection userAdminCollection = adminGroupHelper.queryOriginalCollection("longnumber", new QFilter[]{
                new QFilter("id", "in", groupIds).and("level", "=", 2)
        });
        List<String> topAdminLongNumbers = userAdminCollection.stream()
                .map(it -> it.getString("longnumber"))
                .collect(Collectors.toList());
        Set<String> roleIds = new HashSet<>(16);
        HRBaseServiceHelper roleServiceHelper = new HRBaseServiceHelper("hrcs_role");
        // With no level-2 group this block is skipped, and only the roles from the query after it
        // are returned.
        if (CollectionUtils.isNotEmpty(topAdminLongNumbers)) {
            Set<Long> adminGroups = new HashSet<>(16);
            // One ftlike condition per top long number, joined by or, so a group matching any of
            // them is collected. The first condition builds the filter, which is why the loop
            // starts at index 1.
            QFilter filter = new QFilter("longnumber", "ftlike", topAdminLongNumbers.get(0));
            for (int index = 1; index < topAdminLongNumbers.size(); index++) {
                filter.or(new QFilter("longnumber", "ftlike", topAdminLongNumbers.get(index)));
            }
            DynamicObjectCollection collection = adminGroupHelper.queryOriginalCollection("id", new QFilter[]{
                    filter
            });
            Set<Long> adminGroupIds = collection.stream()
                    .map(it -> it.getLong("id"))
                    .collect(Collectors.toSet());
            adminGroups.addAll(adminGroupIds);
            // Roles whose creating group is one of the groups just matched.
            DynamicObjectCollection roles = roleServiceHelper.queryOriginalCollection("id", new QFilter[]{
                    new QFilter("createadmingrp.id", "in", adminGroups)
            });
            Set<String> subRoleIds = roles.stream()
                    .map(it -> it.getString("id"))
                    .collect(Collectors.toSet());
            roleIds.addAll(subRoleIds);
        }

        // This runs in every case: it adds roles whose creating group id is 0 and roles created
        // directly by one of groupIds.
        Set<String> noCreateAdminGrpRoles = roleServiceHelper.queryOriginalCollection("id", new QFilter[]{
                new QFilter("createadmingrp.id", "=", 0)
                        .or("createadmingrp.id", "in", groupIds)
        }).stream()
                .map(it -> it.getString("id"))
                .collect(Collectors.toSet());
        roleIds.addAll(noCreateAdminGrpRoles);
        return roleIds;
    }

    public static Set<String> queryViewableRoles(long userId) {
        // A role reachable through several of the four lookups appears only once in the union.
        Set<Long> groupIds = queryUserAdminGroups(userId);
        Set<String> roleIds = new HashSet<>(16);
        roleIds.addAll(queryOpenRoles());
        roleIds.addAll(queryAssignRoles(groupIds));
        roleIds.addAll(queryPrivateRoles(groupIds));
        roleIds.addAll(queryUserRoles(groupIds));
        return roleIds;
    }

    /**
     * 查询开放的角色信息
     */
    private static Set<String> queryOpenRoles() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_role");
        // Roles whose usescope is "2", selected without regard to the user.
        DynamicObjectCollection collection = serviceHelper.queryOriginalCollection("id", new QFilter[]{
                new QFilter("usescope", "=", "2")
        });
        return collection.stream()
                .map(it -> it.getString("id"))
                .collect(Collectors.toSet());
    }

    /**
     * 查询授权的角色信息
     */
    private static Set<String> queryAssignRoles(Set<Long> groupIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_roleassignscope");
        // Role ids come from the roleid column of assignment scopes whose admingroup is in
        // groupIds.
        DynamicObjectCollection collection = serviceHelper.queryOriginalCollection("roleid", new QFilter[]{
                new QFilter("admingroup", "in", groupIds)
        });
        return collection.stream()
                .map(it -> it.getString("roleid"))
                .collect(Collectors.toSet());
    }

    /**
     * 查询可见的私有角色信息
     *
     * @param groupIds 权限角色ID
     */
    private static Set<String> queryPrivateRoles(Set<Long> groupIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_role");
        // Both conditions must hold: usescope is "0" and the role was created by one of the given
        // groups.
        DynamicObjectCollection collection = serviceHelper.queryOriginalCollection("id", new QFilter[]{
                new QFilter("usescope", "=", "0").and(new QFilter("createadmingrp.id", "in", groupIds))
        });
        return collection.stream()
                .map(it -> it.getString("id"))
                .collect(Collectors.toSet());
    }

    /**
     * Returns the distinct user ids linked to one admin group, in query order; distinct() keeps
     * the first occurrence of each id.
     */
    public static Long[] queryAdminGrpUsers(long groupId) {
        HRBaseServiceHelper userAdminHelper = new HRBaseServiceHelper("perm_useradmingroup");
        DynamicObjectCollection userGroups = userAdminHelper.queryOriginalCollection("user", new QFilter[]{
                new QFilter("usergroup", "=", groupId)
        });
        return userGroups.stream()
                .map(it -> it.getLong("user"))
                .distinct()
                .toArray(Long[]::new);
    }
}
