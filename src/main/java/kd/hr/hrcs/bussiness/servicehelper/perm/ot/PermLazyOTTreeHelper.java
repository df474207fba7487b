/*
 * Builds one level of a lazily loaded organization-team tree, limited by the current user's admin
 * permissions. A listing call queries the direct children of a parent node in the given structure
 * projects. It then works out which children have children of their own, from a grandchild query
 * or a collected long-number set, and asks the permission service which orgs the user administers.
 * If the user's group level grants everything, or a contains-sub permission covers the parent,
 * every child is marked permitted; otherwise children are kept only when they lie on the path to a
 * permitted org. Structure long numbers are '!'-separated chains of structure numbers, and
 * ancestry is tested through prefix checks on them.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRPermServiceHelper;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;

/**
 * Only static methods; apart from the logger it holds no state, so calls share nothing but the
 * database reads they make.
 */
public class PermLazyOTTreeHelper {

    /**
     * Records the permission lookup inputs and results, and permissions that lack a long number.
     */
    private static final Log LOGGER = LogFactory.getLog(PermLazyOTTreeHelper.class);

    /**
     * Overload with no long-number restriction and no extra filter, so every child of parentId in
     * the struct projects is considered.
     */
    public static List<OrgTeamTreeBean> getHasAdminPermOrgList(Long parentId, List<Long> struct, Long relyOnStruct) {
        return getHasAdminPermOrgList(parentId, struct, relyOnStruct, Collections.emptySet(), null);
    }

    /**
     * 获取当前用户拥有管理员权限的行政组织列表
     * 节点说明：
     * 1、有"组织查看范围"， 视为该用户在该范围内拥有全部行政组织的权限，节点计算时在该范围内的下级组织均可以返回
     * 2、判断是否item在用户拥有权限的节点范围内的方法如下，通过递归该item的上级节点得到全部上级节点编码（含自有），比较上级节点编码是否在
     * 用户拥有权限的节点编码集合内。
     *
     * @param parentId      当前选中节点
     * @param struct        :结构项参数
     * @param relyOnStruct  :依赖结构
     * @param extentQFilter
     * @return
     */
    public static List<OrgTeamTreeBean> getHasAdminPermOrgList(Long parentId, List<Long> struct, Long relyOnStruct,
                                                               Set<String> structLongNumbers, QFilter extentQFilter) {
        // 获取全部下级节点
        List<OrgTeamTreeBean> firstLevelList = getFirstLevelData(parentId, struct, structLongNumbers, extentQFilter);
        // The ids of the loaded children feed the second-level query, whose rows show which
        // children have children of their own.
        List<Long> firstLevelIdList = firstLevelList.stream().map(OrgTeamTreeBean::getId).collect(Collectors.toList());
        // 获取用户拥有权限的节点
        AuthorizedOrgResultWithSub permOrgResult = getHasPermAdminOrgWithSub(struct, relyOnStruct);
        // 带下级的权限
        List<OrgSubInfo> orgsWithSub = permOrgResult.getHasPermOrgsWithSub();
        // The extent filter is not passed down here, so it narrows only the children query and not
        // the grandchild query.
        List<OrgTeamTreeBean> secondLevelList = getSecondLevelData(firstLevelIdList, struct, null);
        boolean hasAll;
        // Users whose group level counts as global get an all-org result, which skips the per-node
        // coverage check below.
        if (permOrgResult.isHasAllOrgPerm()) {
            // 如果拥有查看项范围添加，则直接返回全部节点
            hasAll = true;
        } else {
            // 判断是否拥有节点的权限
            hasAll = hasAllCurrentNodePerm(parentId, orgsWithSub, struct, relyOnStruct);
        }
        // 结果值
        List<OrgTeamTreeBean> result;
        // Example: if a contains-sub permission covers long number 10!20 and parentId's row has
        // 10!20!30, hasAll is true and every child is returned as permitted.
        if (hasAll) {
            // 如果拥有该节点全部权限，则直接将下级列表返回(注意添加是否有下级)
            result = getFirstLevelWithAllPerm(firstLevelList, secondLevelList);
        } else {
            // 不拥有该节点全部权限，则过滤下级列表获取结果值（注意该处还要考虑带下级的数据权限）
            result = getFirstLevelWithoutAllPerm(firstLevelList, secondLevelList, orgsWithSub);
        }
        return result;
    }

    /**
     * 获取当前用户拥有管理员权限的行政组织列表
     * 节点说明：
     * 1、有"组织查看范围"， 视为该用户在该范围内拥有全部行政组织的权限，节点计算时在该范围内的下级组织均可以返回
     * 2、判断是否item在用户拥有权限的节点范围内的方法如下，通过递归该item的上级节点得到全部上级节点编码（含自有），比较上级节点编码是否在
     * 用户拥有权限的节点编码集合内。
     *
     * @param parentId
     * @param struct
     * @param relyOnStruct
     * @param structLongNumbers
     * @param cascade           :是否为树形结构，true:则显示有权限结点的下级节点
     * @return
     */
    public static List<OrgTeamTreeBean> getHasAdminPermOrgList(Long parentId, List<Long> struct, Long relyOnStruct,
                                                               Set<String> structLongNumbers, boolean cascade) {
        // 获取全部下级节点
        List<OrgTeamTreeBean> firstLevelList = getFirstLevelData(parentId, struct, structLongNumbers, null);
        // The dependent structure is merged into the struct projects, and the set removes
        // duplicates; ids 0 and -1 are skipped in the loop.
        Set<Long> structProjectIds = new HashSet<>(struct);
        structProjectIds.add(relyOnStruct);
        Set<String> structLongNumberSet = new HashSet<>();
        for (Long structProjectId : structProjectIds) {
            if (0L == structProjectId || HRCSBaseConstants.LONG_MINUS_ONE.equals(structProjectId)) {
                continue;
            }
            // In cascade mode the set receives the long numbers of parentId's whole subtree,
            // including parentId's own row, so the filters can tell whether a node has any
            // descendant.
            if (cascade) {
                // 如果是树形结构，则获取当前节点的structLongNumber，并且查询出该节点下所有下级
                String structLongNumber = getStructLongNumber(parentId, structProjectId);
                // parentId may have no current-version row in this project; in that case the
                // project contributes nothing to the set.
                if (HRStringUtils.isEmpty(structLongNumber)) {
                    continue;
                }
                List<OrgTeamTreeBean> children = getDataWithStructLongNumber(structLongNumber, structProjectIds);
                structLongNumberSet.addAll(children.stream().map(OrgTeamTreeBean::getStructLongNumber).collect(Collectors.toSet()));
            } else {
                // Outside cascade mode only grandchildren of parentId are collected. This query
                // does not use structProjectId, so repeated iterations add the same long numbers
                // to the set.
                List<Long> firstLevelIdList = firstLevelList.stream().map(OrgTeamTreeBean::getId)
                        .collect(Collectors.toList());
                // 先去除relyOnStruct，获取结构项的下级节点，然后进行过滤
                Set<Long> tempStructProjectIds = new HashSet<>(struct);
                // The dependent structure and the ids 0 and -1 are taken out, so only rows of the
                // remaining struct projects count as grandchildren.
                tempStructProjectIds.remove(relyOnStruct);
                tempStructProjectIds = tempStructProjectIds.stream()
                        .filter(it -> 0L != it && !HRCSBaseConstants.LONG_MINUS_ONE.equals(it)).collect(Collectors.toSet());
                List<OrgTeamTreeBean> secondLevelList = getSecondLevelData(firstLevelIdList, new ArrayList<>(tempStructProjectIds), null);
                structLongNumberSet.addAll(secondLevelList.stream().map(OrgTeamTreeBean::getStructLongNumber).collect(Collectors.toSet()));
            }
        }
        // 获取用户拥有权限的节点
        AuthorizedOrgResultWithSub permOrgResult = getHasPermAdminOrgWithSub(struct, relyOnStruct);
        // 带下级的权限
        List<OrgSubInfo> orgsWithSub = permOrgResult.getHasPermOrgsWithSub();
        // 判断是否拥有全部下级节点的权限
        boolean hasAll;
        // Same global-level shortcut as the other overload; otherwise coverage of parentId by a
        // contains-sub permission decides.
        if (permOrgResult.isHasAllOrgPerm()) {
            // 如果拥有查看项范围添加，则直接返回全部节点
            hasAll = true;
        } else {
            // 判断是否拥有当前节点的权限
            hasAll = hasAllCurrentNodePerm(parentId, orgsWithSub, struct, relyOnStruct);
        }
        // 结果值
        List<OrgTeamTreeBean> result;
        if (hasAll) {
            // 如果拥有该节点全部权限，则直接将下级列表返回(注意添加是否有下级)
            result = getFirstLevelWithAllPermAndFilter(firstLevelList, structLongNumberSet, cascade);
        } else {
            // 不拥有该节点全部权限，则过滤下级列表获取结果值（注意该处还要考虑带下级的数据权限）
            result = getFirstLevelWithoutAllPermAndFilter(firstLevelList, structLongNumberSet, orgsWithSub, cascade);
        }
        return result;
    }

    /**
     * 过滤下级列表
     *
     * @param firstLevelList  下级节点
     * @param secondLevelList 存在有二级节点的标识
     * @param orgsWithSub     用户拥有权限的节点
     * @return
     */
    private static List<OrgTeamTreeBean> getFirstLevelWithoutAllPerm(List<OrgTeamTreeBean> firstLevelList, List<OrgTeamTreeBean> secondLevelList, List<OrgSubInfo> orgsWithSub) {
        // 通过有权限结构编码集合 获取全部有权限结构编码等级，用于过滤上级组织（汇报线）
        Set<String> hasPermAllParentStructNumber = getAllParentStructNumber(orgsWithSub);
        // 获取二级列表存在下级的记录
        Set<Long> parentIdSet = secondLevelList.stream().map(OrgTeamTreeBean::getParentId).collect(Collectors.toSet());
        // Only orgs granted directly are flagged hasPerm; ancestors kept as path nodes stay
        // visible but unflagged.
        Set<Long> hasPermOrgIds = orgsWithSub.stream().map(OrgSubInfo::getOrgId).collect(Collectors.toSet());
        // 结果值
        List<OrgTeamTreeBean> result = Lists.newArrayListWithExpectedSize(16);
        // Example: a permission on long number 10!20!30 yields segments {10, 20, 30}, so under
        // parent 10 a child with structure number 20 is kept and one with 21 is dropped.
        for (OrgTeamTreeBean orgBean : firstLevelList) {
            // 通过判断该节点结构编码是否属于全部：拥有权限的结构编码的上级结构编码，从而过滤上级节点
            if (!hasPermAllParentStructNumber.contains(orgBean.getStructNumber())) {
                continue;
            }
            result.add(orgBean);
            orgBean.setHasPerm(hasPermOrgIds.contains(orgBean.getId()));
            // A node is a leaf when no second-level row names it as parent.
            orgBean.setLeaf(!parentIdSet.contains(orgBean.getId()));
        }
        return result;
    }

    /**
     * 获取全部有权限结构编号
     *
     * @param orgsWithSub
     * @return
     */
    private static Set<String> getAllParentStructNumber(List<OrgSubInfo> orgsWithSub) {
        // Duplicate segments across permissions collapse in the set, and an empty or null long
        // number contributes nothing.
        Set<String> result = Sets.newHashSetWithExpectedSize(16);
        for (OrgSubInfo orgSubInfo : orgsWithSub) {
            result.addAll(splitLongNumber(orgSubInfo.getLongStructNumber()));
        }
        return result;
    }


    /**
     * 返回当前节点全部下级
     *
     * @param firstLevelList
     * @param secondLevelList
     * @return
     */
    private static List<OrgTeamTreeBean> getFirstLevelWithAllPerm(
            List<OrgTeamTreeBean> firstLevelList, List<OrgTeamTreeBean> secondLevelList) {
        Set<Long> parentIdSet = secondLevelList.stream().map(OrgTeamTreeBean::getParentId).collect(Collectors.toSet());
        for (OrgTeamTreeBean orgBean : firstLevelList) {
            // Every child is marked permitted regardless of its own grants, because the caller has
            // already established coverage of the parent.
            orgBean.setLeaf(!parentIdSet.contains(orgBean.getId()));
            orgBean.setHasPerm(true);
        }
        return firstLevelList;
    }

    /**
     * @param firstLevelList    下级节点
     * @param structLongNumbers .
     * @param orgsWithSub
     * @param cascade           :是否为树形结构
     * @return
     */
    private static List<OrgTeamTreeBean> getFirstLevelWithoutAllPermAndFilter(List<OrgTeamTreeBean> firstLevelList, Set<String> structLongNumbers,
                                                                              List<OrgSubInfo> orgsWithSub, boolean cascade) {
        // 通过有权限结构编码集合 获取全部有权限结构编码等级，用于过滤上级组织（汇报线）
        Set<String> hasPermAllParentStructNumber = getAllParentStructNumber(orgsWithSub);
        // Per-org grants decide hasPerm, while segment membership decides visibility.
        Set<Long> hasPermOrgIds = orgsWithSub.stream().map(OrgSubInfo::getOrgId).collect(Collectors.toSet());
        // 结果值
        List<OrgTeamTreeBean> result = Lists.newArrayListWithExpectedSize(16);
        for (OrgTeamTreeBean orgBean : firstLevelList) {
            // 通过判断该节点结构编码是否属于全部：拥有权限的结构编码的上级结构编码，从而过滤上级节点
            if (!hasPermAllParentStructNumber.contains(orgBean.getStructNumber())) {
                continue;
            }
            // In cascade mode, show means some collected long number begins with the node's own
            // (the node itself counts), while hasChildren excludes the exact match. Example: the
            // set {10!20, 10!20!30} makes node 10!20 shown and non-leaf, and node 10!21 hidden.
            if (cascade) {
                boolean show = structLongNumbers.stream()
                        .anyMatch(structLongNumber -> structLongNumber.startsWith(orgBean.getStructLongNumber()));
                boolean hasChildren = structLongNumbers.stream()
                        .anyMatch(structLongNumber -> !HRStringUtils.equals(structLongNumber, orgBean.getStructLongNumber())
                                && structLongNumber.startsWith(orgBean.getStructLongNumber()));
                orgBean.setLeaf(!hasChildren);
                if (!show) {
                    continue;
                }
            } else if (HRStringUtils.equals("1010", String.valueOf(orgBean.getCurrentClassify()))) {
                // 分类为1010的节点需有下级才显示
                boolean show = structLongNumbers.stream()
                        .anyMatch(structLongNumber -> structLongNumber.startsWith(orgBean.getStructLongNumber()));
                // For classify 1010, a match both shows the node and makes it non-leaf. Outside
                // cascade the set holds grandchildren's long numbers, so a match means the node
                // has children.
                orgBean.setLeaf(!show);
                if (!show) {
                    continue;
                }
            } else {
                // Outside cascade mode, other classifications are always shown and always treated
                // as leaves, without any check for children.
                orgBean.setLeaf(true);
            }
            // hasPerm is set only on nodes that pass every filter above.
            orgBean.setHasPerm(hasPermOrgIds.contains(orgBean.getId()));
            result.add(orgBean);
        }
        return result;
    }

    /**
     * @param firstLevelList    下级节点
     * @param structLongNumbers .
     * @param cascade           :是否为树形结构
     * @return
     */
    private static List<OrgTeamTreeBean> getFirstLevelWithAllPermAndFilter(List<OrgTeamTreeBean> firstLevelList, Set<String> structLongNumbers, boolean cascade) {
        // The filter predicate also sets each bean's hasPerm and leaf flags, so the flags change
        // even on beans it drops.
        return firstLevelList.stream().filter(it -> {
            it.setHasPerm(true);
            if (cascade) {
                boolean show = structLongNumbers.stream().anyMatch(structLongNumber -> structLongNumber.startsWith(it.getStructLongNumber()));
                boolean hasChildren = structLongNumbers.stream()
                        .anyMatch(structLongNumber -> !HRStringUtils.equals(structLongNumber, it.getStructLongNumber())
                                && structLongNumber.startsWith(it.getStructLongNumber()));
                it.setLeaf(!hasChildren);
                return show;
            } else {
                // Same 1010 rule as the branch without full permission: shown only when some
                // collected long number starts with the node's own.
                if (HRStringUtils.equals("1010", String.valueOf(it.getCurrentClassify()))) {
                    // 分类为1010的节点需有下级才显示
                    boolean show = structLongNumbers.stream()
                            .anyMatch(structLongNumber -> structLongNumber.startsWith(it.getStructLongNumber()));
                    it.setLeaf(!show);
                    return show;
                } else {
                    it.setLeaf(true);
                    return true;
                }
            }
        }).collect(Collectors.toList());
    }

    /**
     * 判断是否有当前节点全部下级权限
     *
     * @param parentId
     * @param orgsWithSub
     * @return
     */
    private static boolean hasAllCurrentNodePerm(Long parentId, List<OrgSubInfo> orgsWithSub, List<Long> struct, Long relyOnStruct) {

        // The dependent structure is checked too, so coverage in it or in any struct project is
        // enough.
        List<Long> structProjectIds = new ArrayList<>(struct);
        structProjectIds.add(relyOnStruct);
        for (Long structProjectParamId : structProjectIds) {
            if (0L == structProjectParamId || HRCSBaseConstants.LONG_MINUS_ONE.equals(structProjectParamId)) {
                continue;
            }
            // Each project is looked up separately because parentId's long number can differ
            // between projects.
            String structLongNumber = getStructLongNumber(parentId, structProjectParamId);
            if (null == structLongNumber || "".equals(structLongNumber.trim())) {
                continue;
            }
            for (OrgSubInfo orgSubInfo : orgsWithSub) {
                // A permission without a long number cannot be compared, so it is logged and
                // skipped.
                if (HRStringUtils.isEmpty(orgSubInfo.getLongStructNumber())) {
                    LOGGER.error("hasAllCurrentNodePerm org has not longstructnumber:" + orgSubInfo);
                    continue;
                }
                if (!orgSubInfo.isContainsSub()) {
                    continue; // 不含下级的权限不参与判断
                }
                // 当前节点长编码以有权限节点的长编码开头
                if (structLongNumber.equals(orgSubInfo.getLongStructNumber())
                        || structLongNumber.startsWith(orgSubInfo.getLongStructNumber() + "!")) {
                    // Appending '!' makes the prefix test stop at a segment boundary: permission
                    // 10!20 covers 10!20 and 10!20!30 but not 10!200.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the org has no current-version row in that project.
     */
    private static String getStructLongNumber(Long id, Long structProjectId) {
        DynamicObject item = getDynamicObject(id, structProjectId);
        if (null == item) {
            return null;
        }
        return item.getString("structlongnumber");
    }

    /**
     * Matches the org's current-version structure row in one project and fetches only its long
     * number, id and classification.
     */
    private static DynamicObject getDynamicObject(Long id, Long structProjectId) {
        QFilter idFilter = new QFilter("orgteam", "=", id);
        QFilter structProjectFilter = new QFilter("structproject.id", "=", structProjectId);
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        DynamicObject item = PermOTLazyTreeCommonHelper.OT_STRUCT_HELPER.queryOriginalOne(
                "structlongnumber,orgteam.id,orgteam.otclassify", new QFilter[]{idFilter, structProjectFilter,
                        currentVersionFilter});
        return item;
    }

    /**
     * 获取全部下级
     *
     * @param structLongNumber
     * @param struct
     * @return
     */
    private static List<OrgTeamTreeBean> getDataWithStructLongNumber(String structLongNumber, Set<Long> struct) {
        // 查询条件
        List<QFilter> baseQFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        // The trailing % makes this a prefix match, so the result holds the row with this exact
        // long number and every row under it.
        baseQFilterList.add(new QFilter("structlongnumber", "like", structLongNumber + "%"));
        baseQFilterList.add(new QFilter("structproject.id", "in", struct));
        // 查询下级
        String selectFields = "orgteam.id id,parentorgteam.id parentid,"
                + "structlongnumber longnumber, orgteam.otclassify otclassify,structproject.id";
        DynamicObjectCollection secondLevelColl = PermOTLazyTreeCommonHelper.OT_STRUCT_HELPER.queryOriginalCollection(
                selectFields, HRPermCommonUtil.listToQFilters(baseQFilterList));
        // 构造
        List<OrgTeamTreeBean> orgBeans = Lists.newArrayListWithCapacity(secondLevelColl.size());
        for (DynamicObject dyno : secondLevelColl) {
            // These beans carry only id, parent, long number, classification and project, which is
            // all the cascade filters read.
            OrgTeamTreeBean orgBean = new OrgTeamTreeBean(dyno.getLong("id"), dyno.getLong("parentid"));
            orgBean.setStructLongNumber(dyno.getString("longnumber"));
            orgBean.setCurrentClassify(dyno.getLong("otclassify"));
            orgBean.setStructProject(dyno.getLong("structproject.id"));
            orgBeans.add(orgBean);
        }
        return orgBeans;
    }

    /**
     * 获取二级节点的存在标识，即是否存在三级
     *
     * @param firstLevelIdList
     * @param struct
     * @return
     */
    private static List<OrgTeamTreeBean> getSecondLevelData(List<Long> firstLevelIdList, List<Long> struct, QFilter extendQFilter) {
        // 查询条件
        List<QFilter> baseQFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        // Rows whose parent is one of the first-level ids, that is grandchildren of the selected
        // node; their parentid values tell which first-level nodes have children.
        baseQFilterList.add(new QFilter("parentorgteam", "in", firstLevelIdList));
        baseQFilterList.add(new QFilter("structproject", "in", struct));
        baseQFilterList.add(extendQFilter); // 扩展过滤
        // 查询下级
        String selectFields = "orgteam.id id,parentorgteam.id parentid,"
                + "structlongnumber longnumber, orgteam.otclassify otclassify";
        DynamicObjectCollection secondLevelColl = PermOTLazyTreeCommonHelper.OT_STRUCT_HELPER.queryOriginalCollection(
                selectFields, HRPermCommonUtil.listToQFilters(baseQFilterList));
        // 构造
        List<OrgTeamTreeBean> orgBeans = Lists.newArrayListWithCapacity(secondLevelColl.size());
        for (DynamicObject dyno : secondLevelColl) {
            OrgTeamTreeBean orgBean = new OrgTeamTreeBean(dyno.getLong("id"), dyno.getLong("parentid"));
            orgBean.setStructLongNumber(dyno.getString("longnumber"));
            orgBean.setCurrentClassify(dyno.getLong("otclassify"));
            orgBeans.add(orgBean);
        }
        return orgBeans;
    }

    /**
     * 获取一级节点
     *
     * @param struct
     * @return
     */
    private static List<OrgTeamTreeBean> getFirstLevelData(Long parentId, List<Long> struct, Set<String> structLongNumbers,
                                                           QFilter extendQFilter) {
        // 查询字段
        String selectFields = "orgteam.id id,orgteam.number number, "
                + "parentorgteam.id parentId, orgteam.name name,orgteam.enable enable, "
                + "orgteam.otclassify otclassify, parentorgteam.id,structlongnumber longnumber,"
                + "orgteam.structnumber structnumber,structproject.id, structproject.relyonstructproject.id";
        // 查询结构项一级
        List<QFilter> baseQFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        // Direct children of parentId in the struct projects, added on top of the base filters
        // from the common helper.
        baseQFilterList.add(new QFilter("parentorgteam", "=", parentId));
        baseQFilterList.add(new QFilter("structproject", "in", struct));

        // A non-empty long-number set narrows the children to those exact long numbers; null or
        // empty means no narrowing.
        if (null != structLongNumbers && !structLongNumbers.isEmpty()) {
            baseQFilterList.add(new QFilter("structlongnumber", "in", structLongNumbers));
        }

        if (null != extendQFilter) {
            baseQFilterList.add(extendQFilter);
        }


        // Sorted by structlongnumber, so the children come back in long-number order.
        DynamicObjectCollection firstLevelCollection = PermOTLazyTreeCommonHelper.OT_STRUCT_HELPER.queryOriginalCollection(
                selectFields, HRPermCommonUtil.listToQFilters(baseQFilterList), "structlongnumber");
        List<OrgTeamTreeBean> firstLevelList = firstLevelCollection.stream().map(dyno -> {
            // Each name passes through getDisabledName together with the enable flag before it
            // goes into the bean.
            String name = PermOTLazyTreeCommonHelper.getDisabledName(dyno.getString("name"), dyno.getString("enable"));
            return new OrgTeamTreeBean(dyno.getLong("id"), dyno.getLong("parentId"), dyno.getString("number"), name,
                    dyno.getString("structnumber"), dyno.getString("longnumber"), dyno.getLong("otclassify"),
                    dyno.getLong("structproject.id"), dyno.getLong("structproject.relyonstructproject.id"));
        }).collect(Collectors.toList());
        return firstLevelList;
    }

    /**
     * 有权限的组织列表
     *
     * @param struct       :结构项参数
     * @param relyOnStruct :依赖结构
     * @return
     */
    public static AuthorizedOrgResultWithSub getHasPermAdminOrgWithSub(List<Long> struct, Long relyOnStruct) {
        // 判断是否有全局范围的权限
        long level = HRPermServiceHelper.getUserGroupMinLevel();
        // A minimum user-group level from 0 to 2 inclusive counts as permission on all orgs; any
        // other level, including a negative one, goes to the per-org lookup.
        if (level >= 0 && level <= 2) {
            return AuthorizedOrgResultWithSub.allOrg();
        }
        List<Long> tempStructParam = new ArrayList<>(struct); // 临时参数，删除掉依赖结构项
        // The dependent structure is removed from the list given to the permission service unless
        // it is 0 or -1; List.remove(Object) drops only its first occurrence.
        if (!relyOnStruct.equals(HRCSBaseConstants.LONG_MINUS_ONE)
                && !relyOnStruct.equals(0L)) {
            tempStructParam.remove(relyOnStruct);
        }
        // 获取行政组织列表
        List<Long> adminGroupOrgIds = HRPermServiceHelper.getAdminGroupOrgTeams(tempStructParam);
        // 获取行政组织结构编号，长编号
        List<OrgTeamTreeBean> orgBeans = getOTStructBeansByIds(adminGroupOrgIds, struct, relyOnStruct);
        LOGGER.info(
                "GotHasPermAdminOrgWithSub struct: {}, relyOnStruct: {}, tempStructParam: {}, adminGroupOrgIds: {}, "
                        + "orgBeans: {}.", struct, relyOnStruct, tempStructParam, adminGroupOrgIds, orgBeans);
        // 过滤得到map值，考虑到有重复的数据存在的可能性，使用merge的方式
        Map<Long, OrgTeamTreeBean> orgBeanMap = orgBeans.stream()
                .collect(Collectors.toMap(OrgTeamTreeBean::getId, bean -> bean, (oldValue, newValue) -> oldValue));
        // The map keeps the first bean when one org has rows in several projects, so only that
        // row's structure numbers reach OrgSubInfo.
        List<OrgSubInfo> orgSubInfos = Lists.newArrayListWithCapacity(adminGroupOrgIds.size());
        // Walking adminGroupOrgIds keeps the permission service's order. Ids without a matching
        // current structure row are dropped, and each kept org is recorded as containing
        // subordinates.
        for (Long orgId : adminGroupOrgIds) {
            OrgTeamTreeBean orgBean = orgBeanMap.get(orgId);
            if (orgBean != null) {
                orgSubInfos.add(new OrgSubInfo(orgId, true, orgBean.getStructNumber(), orgBean.getStructLongNumber()));
            }
        }
        // false means per-org permission only, which sends the callers to hasAllCurrentNodePerm.
        return new AuthorizedOrgResultWithSub(false, orgSubInfos);
    }

    /**
     * 根据ids获取数据
     *
     * @param orgIds
     * @param structProjectIds
     * @param relyOnStruct
     * @return
     */
    private static List<OrgTeamTreeBean> getOTStructBeansByIds(List<Long> orgIds, List<Long> structProjectIds,
                                                               Long relyOnStruct) {
        // The dependent structure joins the searched projects, and the ids 0 and -1 are then
        // filtered out.
        List<Long> structProjectParams = new ArrayList<>(structProjectIds);
        structProjectParams.add(relyOnStruct);
        // 过滤掉为0、-1的结构项
        structProjectParams = structProjectParams.stream()
                .filter(it -> 0L != it && !HRCSBaseConstants.LONG_MINUS_ONE.equals(it)).collect(Collectors.toList());
        // 获取结构编号查询字段
        String selectFields = "orgteam.id id,structlongnumber longnumber,orgteam.structnumber structnumber,orgteam.otclassify otclassify";
        // 通过IDS查询
        List<QFilter> baseQFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        QFilter idsQFilter = new QFilter("orgteam.id", "in", orgIds);
        baseQFilterList.add(new QFilter("structproject.id", "in", structProjectParams));
        baseQFilterList.add(idsQFilter);
        // 如果存在相同的输出结果，则去重
        DynamicObjectCollection orgColl = PermOTLazyTreeCommonHelper.OT_STRUCT_HELPER.queryOriginalCollection(
                selectFields, HRPermCommonUtil.listToQFilters(baseQFilterList));
        // distinct relies on OrgTeamTreeBean equality, so identical rows collapse. Rows for the
        // same org with different numbers remain and are resolved later by the map merge.
        return orgColl.stream()
                .map(dyno -> new OrgTeamTreeBean(dyno.getLong("id"), dyno.getString("structnumber"),
                        dyno.getString("longnumber"), dyno.getLong("otclassify")))
                .distinct().collect(Collectors.toList());
    }

    private static Set<String> splitLongNumber(String longNumber) {
        Set<String> result = Sets.newHashSetWithExpectedSize(16);
        if (HRStringUtils.isEmpty(longNumber)) {
            return result;
        }
        // Splitting on '!' turns 10!20!30 into {10, 20, 30}; String.split drops trailing empty
        // strings.
        String[] structNumberArr = longNumber.split("!");
        Collections.addAll(result, structNumberArr);
        return result;
    }


}
