/*
 * Saves and deletes role and user data-rule records, and looks up the admin-group permission scope
 * of the current user. Each method builds a new HRBaseServiceHelper for each entity name it
 * touches, so no state is kept between calls. The save methods write a header collection first and
 * then its entry collections. The delete method removes user data rules by id, then removes the
 * entries linked to them through userdatarule. Every admin-group lookup starts from
 * getAdminGroupIds, which reads the user of the current request. If that user is in no admin
 * group, the lookup returns an empty list or -1 before running its second query.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;

public class HRPermServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HRPermServiceHelper.class);

    /**
     * 保存角色数据规则以及子分录
     * @param roleDataRuleCol 角色数据规则
     * @param roleDataRuleEntryCol  角色数据规则分录
     * @param roleBDRuleEntryCol 角色基础资料规则分录
     */
    public static void saveRoleDataRules(DynamicObjectCollection roleDataRuleCol,DynamicObjectCollection roleDataRuleEntryCol,DynamicObjectCollection roleBDRuleEntryCol) {
        HRBaseServiceHelper roleDataRuleHelper = new HRBaseServiceHelper("hrcs_roledatarule");
        HRBaseServiceHelper roleDataRuleEntryHelper = new HRBaseServiceHelper("hrcs_roledataruleentry");
        HRBaseServiceHelper roleBDRuleEntryHelper = new HRBaseServiceHelper("hrcs_rolebdruleentry");

        // The three collections are saved in order, one save call each, and this method opens no
        // transaction of its own, so a failure in a later save does not undo the earlier ones.
        roleDataRuleHelper.save(roleDataRuleCol);
        roleDataRuleEntryHelper.save(roleDataRuleEntryCol);
        roleBDRuleEntryHelper.save(roleBDRuleEntryCol);
    }


    /**
     * 查询多个人员角色分配信息相对应的数据规则表数据
     * @param userRoleRelateIdSet  人员角色关系ID
     * @return                     人员数据权限信息数据实体
     */
    public static DynamicObjectCollection queryMultiUserDataRule(Set<Long> userRoleRelateIdSet) {
        HRBaseServiceHelper roleDataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
        // Only the id field is selected, and those ids are the input deleteUserDataRuleAndEntry
        // expects.
        return roleDataRuleHelper.queryOriginalCollection("id", new QFilter[]{
                new QFilter("userrolerelate","in", userRoleRelateIdSet)
        });
    }

    /**
     * 删除人员数据规则以及删除子分录
     * @param ids 人员数据规则id
     */
    public static void deleteUserDataRuleAndEntry(List<Long> ids) {
        HRBaseServiceHelper roleDataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
        // Rule rows are matched on their own id, but the two entry entities are matched on their
        // userdatarule reference, so the list must hold user data rule ids, not entry ids.
        roleDataRuleHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", ids)});

        HRBaseServiceHelper userDataRuleEntryHelper = new HRBaseServiceHelper("hrcs_userdataruleentry");
        userDataRuleEntryHelper.deleteByFilter(new QFilter[]{new QFilter("userdatarule", "in", ids)});

        HRBaseServiceHelper userBdDataRuleEntryHelper = new HRBaseServiceHelper("hrcs_userbdruleentry");
        userBdDataRuleEntryHelper.deleteByFilter(new QFilter[]{new QFilter("userdatarule", "in", ids)});
    }


    /**
     * 保存用户角色关系数据
     * @param userRoleRelateCol  用户角色分配
     */
    public static void saveUserRoleRelate(DynamicObjectCollection userRoleRelateCol) {
        HRBaseServiceHelper roleDataRuleHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        // Hands the whole collection to one save call on hrcs_userrolerelat.
        roleDataRuleHelper.save(userRoleRelateCol);
    }

    /**
     * 保存用户数据规则以及分录数据
     * @param userDataRuleCol 人员数据规则
     * @param userDataRuleEntryCol  人员数据规则分录
     * @param userBDRuleEntryCol 人员基础资料数据规则
     */
    public static void saveUserDataRules(DynamicObjectCollection userDataRuleCol,DynamicObjectCollection userDataRuleEntryCol,DynamicObjectCollection userBDRuleEntryCol) {
        HRBaseServiceHelper roleDataRuleHelper = new HRBaseServiceHelper("hrcs_userdatarule");
        HRBaseServiceHelper roleDataRuleEntryHelper = new HRBaseServiceHelper("hrcs_userdataruleentry");
        HRBaseServiceHelper roleBDRuleEntryHelper = new HRBaseServiceHelper("hrcs_userbdruleentry");

        // Same header-then-entries order as saveRoleDataRules, applied to the user-level entities.
        roleDataRuleHelper.save(userDataRuleCol);
        roleDataRuleEntryHelper.save(userDataRuleEntryCol);
        roleBDRuleEntryHelper.save(userBDRuleEntryCol);
    }

    /**
     * 根据人员角色关系信息查询人员字段权限
     * @param userRoleRelateIdSet              人员角色关系ID
     * @return                                 人员属性字段信息数据实体
     */
    public static DynamicObjectCollection queryMultiUserFieldPerm(Set<Long> userRoleRelateIdSet) {
        HRBaseServiceHelper userFieldHelper = new HRBaseServiceHelper("hrcs_userfield");
        // Returns id-only rows of hrcs_userfield matched on its userrolerealt field; these ids
        // feed deleteUserFieldPerm.
        return userFieldHelper.queryOriginalCollection("id", new QFilter[]{
                new QFilter("userrolerealt","in", userRoleRelateIdSet)
        });
    }

    /**
     * 删除人员字段权限信息
     * @param userFieldPermIds 人员字段权限id
     */
    public static void deleteUserFieldPerm(List<Long> userFieldPermIds) {
        HRBaseServiceHelper userFieldHelper = new HRBaseServiceHelper("hrcs_userfield");
        userFieldHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", userFieldPermIds)});
    }

    /**
     * 获得当前人员配置的管理员组ids
     * @return 当前人员管理员ids
     */
    public static List<Long> getAdminGroupIds(){
        HRBaseServiceHelper userAdminGroupServiceHelper = new HRBaseServiceHelper("perm_useradmingroup");
        // The user id comes from RequestContext, so the result depends on the request bound to the
        // calling thread.
        DynamicObject[] adminGroupItems = userAdminGroupServiceHelper.query("usergroup.id", new QFilter[]{
                new QFilter("user.id", "=",RequestContext.get().getCurrUserId())
        });
        // One Long per user-admin-group row, with duplicates kept and no ordering applied.
        return Arrays.stream(adminGroupItems).map(it->it.getLong("usergroup.id")).collect(Collectors.toList());
    }

    /**
     * 根据当前功能以及管理员组获得有权限的组织ids
     * @param currentHRbuCaFunc 当前功能
     * @return 有权限的组织
     */
    public static List<Long> getAdminGroupFunc(long currentHRbuCaFunc) {
        List<Long> adminGroupIds = getAdminGroupIds();
        // Returning early here means no later query is built with an empty admingroup.id in-list.
        if (adminGroupIds.isEmpty()) {
            return  Collections.EMPTY_LIST;
        }
        HRBaseServiceHelper adminGroupFuncServiceHelper = new HRBaseServiceHelper("hrcs_admingroupfunc");
        // Each matching header is flattened into its entryentity rows and mapped to org.id, so the
        // same org listed under two groups appears twice. For example, groups 1 and 2 that both
        // list org 100 give [100, 100].
        return Arrays.stream(adminGroupFuncServiceHelper.query("entryentity.org", new QFilter[]{
                new QFilter("admingroup.id", "in", adminGroupIds),
                new QFilter("bucafunc.id", "=", currentHRbuCaFunc)
        })).flatMap(it-> it.getDynamicObjectCollection("entryentity").stream())
                .map(it-> it.getLong("org.id")).collect(Collectors.toList());
    }

    /**
     * 获得当前用户的权限档案,当前默认取档案范围的org组织即可
     */
    public static List<Long> getUserPermFile() {
        List<Long> adminGroupIds = getAdminGroupIds();
        if (adminGroupIds.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_admingroupfile");
        // Maps each hrcs_admingroupfile row of any of the user's groups to its org.id, without
        // removing duplicates.
        return Arrays.stream(serviceHelper.query("org.id", new QFilter[]{
                new QFilter("admingroup.id", "in", adminGroupIds)})).map(it-> it.getLong("org.id"))
                .collect(Collectors.toList());
    }

    /**
     * 获得当前用户最小group的级数
     * 默认没有管理员组取-1
     * @return 最小级数
     */
    public static long getUserGroupMinLevel(){
        List<Long> adminGroupIds = getAdminGroupIds();
        if (adminGroupIds.isEmpty()) {
            // -1 stands for a user with no admin group. The orElse below also returns -1 when none
            // of the group ids match a perm_admingroup row.
            return  -1L;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_admingroup");
        // Takes the smallest level over the user's groups. For example, levels 3 and 1 give 1.
        return Arrays.stream(serviceHelper.query("level", new QFilter[]{
                new QFilter("id", "in", adminGroupIds)
        })).mapToLong(it-> it.getLong("level")).min().orElse(-1L);
    }

    /**
     * 获得项目化组织团队的项目
     * @param otClassifyIds OT团队分类id
     */
    public static List<Long> getStructProjects(Set<Long> otClassifyIds) {
        List<Long> adminGroupIds = getAdminGroupIds();
        if (adminGroupIds.isEmpty()) {
            return  Collections.emptyList();
        }
        HRBaseServiceHelper adminGroupOrgServiceHelper = new HRBaseServiceHelper("hrcs_admingrouporg");
        List<QFilter> qFilters=new ArrayList<>();
        qFilters.add(new QFilter("admingroup.id", "in", adminGroupIds));
        // The OT classification filter is added only when the set is non-empty, so an empty set
        // leaves projects unrestricted by classification. A null set throws NullPointerException
        // at isEmpty.
        if (!otClassifyIds.isEmpty())
            qFilters.add(new QFilter("struct.otclassify.id", "in", otClassifyIds));
        // The filter list is converted to an array by HRPermCommonUtil.listToQFilters. distinct
        // drops repeated struct.id values while keeping the order in which they were first seen.
        return Arrays.stream(adminGroupOrgServiceHelper.query("adminorg.id,struct.id", HRPermCommonUtil.listToQFilters(qFilters)))
                .map(it-> it.getLong("struct.id")).distinct().collect(Collectors.toList());
    }

    /**
     * 获取管理员组里面配置的组织团队id信息
     * @param structProjectIds 项目化组织的id信息
     * @return 组织团队id
     */
    public static List<Long> getAdminGroupOrgTeams(List<Long> structProjectIds) {
        List<Long> adminGroupIds = getAdminGroupIds();
        if (adminGroupIds.isEmpty()) {
            return  Collections.emptyList();
        }
        HRBaseServiceHelper adminGroupOrgServiceHelper = new HRBaseServiceHelper("hrcs_admingrouporg");
        // Restricts rows to the given struct ids, such as those returned by getStructProjects, and
        // combines this with the user's admin groups.
        return Arrays.stream(adminGroupOrgServiceHelper.query("adminorg.id", new QFilter[]{
                new QFilter("admingroup.id", "in", adminGroupIds),
                new QFilter("struct", "in", structProjectIds)
        })).map(it-> it.getLong("adminorg_id")).collect(Collectors.toList());

    }


}
