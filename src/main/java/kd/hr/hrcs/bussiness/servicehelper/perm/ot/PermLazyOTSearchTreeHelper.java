/*
 * Builds the searched org-team tree for permission screens. It matches org-team names against the
 * search text within the given struct projects and keeps only matches the caller may see. It then
 * pulls every ancestor of those matches by splitting their struct long numbers. Finally it links
 * all these records into PermTreeNode parent/child pairs under a virtual root. Each record carries
 * a has-permission flag, and ancestors without permission are shown disabled rather than hidden.
 * Permission comes from PermLazyOTTreeHelper as either all-org access or a list of granted long
 * numbers, each optionally covering its subtree.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;
import kd.hr.hrcs.common.model.PermTreeNode;

public class PermLazyOTSearchTreeHelper {

    /**
     * Both queries select these aliased columns, so the bean mapping in each can read the same
     * keys (id, parentId, structnumber, …).
     */
    private static final String OT_SELECT_FIELDS = "orgteam.id id, orgteam.name name,orgteam.enable enable,orgteam.number number, orgteam.otclassify classify, structproject, structproject.relyonstructproject, parentorgteam.id parentId,structlongnumber,orgteam.structnumber structnumber";
    private static final String ORG_ORDER_FIELDS = "index, orgteam.number";
    private static final String PROP_LONG_NUMBER = "structlongnumber";

    /**
     * 构建OT搜索的树结构
     *
     * @param searchText 搜索框中的文本
     * @param structProjects 拥有的OT结构项目Id集合
     * @param structRelyOnMap 结构项目 --> OT结构 的对应关系
     * @return 搜索结果树的根节点
     */
    public static PermTreeNode buildSearchedOrgTreeNode(String searchText, List<Long> structProjects, Map<String, String> structRelyOnMap) {

        // 获取搜索到的数据列表
        QFilter searchFilter = new QFilter("orgteam.name", "ftlike", searchText);
        List<QFilter> baseQFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        baseQFilterList.add(searchFilter);
        baseQFilterList.add(new QFilter("structproject", "in", structProjects));
        DynamicObjectCollection searchedCollection = PermOTLazyTreeCommonHelper.OT_STRUCT_HELPER.queryOriginalCollection(OT_SELECT_FIELDS, HRPermCommonUtil.listToQFilters(baseQFilterList),ORG_ORDER_FIELDS);

        // 转换成OrgTeamTreeBean数据结构
        List<OrgTeamTreeBean> searchedOrgBeanList = searchedCollection.stream().map(dyno -> {
            String name = PermOTLazyTreeCommonHelper.getDisabledName(dyno.getString("name") , dyno.getString("enable"));
            return new OrgTeamTreeBean(dyno.getLong("id"), dyno.getLong("parentId"), dyno.getString("number"), name, dyno.getString("structnumber"),
                    dyno.getString("structlongnumber"), dyno.getLong("classify"), dyno.getLong("structproject"), dyno.getLong("structproject.relyonstructproject"));
        }).collect(Collectors.toList());

        // 有权限的组织集合
        Long relyOnStruct = structRelyOnMap.values().stream().filter(HRStringUtils::isNotEmpty).map(Long::parseLong).findAny().orElse(HRCSBaseConstants.LONG_MINUS_ONE);
        AuthorizedOrgResultWithSub authorizedOrgResult = PermLazyOTTreeHelper.getHasPermAdminOrgWithSub(structProjects, relyOnStruct);

        // 搜索到的有权限的组织
        List<OrgTeamTreeBean> authorizedOrgs = filterAuthorizedOrg(searchedOrgBeanList, authorizedOrgResult);

        // 获取到所有有权限的组织的父路径上的所有组织
        List<OrgTeamTreeBean> toShowOrgs = getPatrilineOrgs(authorizedOrgs, authorizedOrgResult, structProjects);

        return buildRootNodeWithChildren(toShowOrgs, structRelyOnMap, structProjects);

    }

    /**
     * 将OT转换成PermTreeNode
     *
     * @param toShowOrgs 需要展示的OT
     * @param structRelyOnMap 结构项目 --> OT结构 的对应关系
     * @return 一颗树的根节点
     */
    private static PermTreeNode buildRootNodeWithChildren(List<OrgTeamTreeBean> toShowOrgs, Map<String, String> structRelyOnMap,List<Long> structProjects) {
        // 要展示的树的根节点与所有的节点
        List<PermTreeNode> toShowNodeList = Lists.newArrayListWithExpectedSize(16);
        PermTreeNode rootNode = null;
        // Collects the parent ids of all shown orgs. An org counts as a parent, and opens
        // expanded, only when one of its children is also shown.
        Set<Long> parentIds = toShowOrgs.stream().map(OrgTeamTreeBean::getParentId).collect(Collectors.toSet());
        for (OrgTeamTreeBean orgBean : toShowOrgs) {

            // A record with parent id 0 becomes the virtual root built from structProjects instead
            // of an ordinary node. If no such record is shown, rootNode stays null and the method
            // returns null.
            if (0L == orgBean.getParentId()) {
                // 设置一个虚拟根节点
                rootNode = PermOTLazyTreeCommonHelper.buildRootNode(structProjects, true, null);
                toShowNodeList.add(rootNode);
                continue;
            }

            boolean isParent = parentIds.contains(orgBean.getId());
            PermTreeNode node = new PermTreeNode(orgBean.getParentId().toString(), orgBean.getId().toString(), orgBean.getName(), isParent);
            // Uses the first icon when the org's struct project has a non-empty entry in
            // structRelyOnMap, and the second icon otherwise.
            node.setIcon(HRStringUtils.isNotEmpty(structRelyOnMap.get(String.valueOf(orgBean.getStructProject()))) ? "kdfont kdfont-xiangmuxingtuandui" : "kdfont kdfont-shitizuzhi");
            // Ancestors kept only to complete a path have hasPerm false, so they render disabled.
            node.setDisabled(!orgBean.isHasPerm());

            if (isParent) {
                node.setIsOpened(true);
            }

            toShowNodeList.add(node);
        }

        // 构建树结构
        Map<String, PermTreeNode> nodeMap = toShowNodeList.stream().collect(Collectors.toMap(TreeNode::getId, node -> node ,(oldValue, newValue) -> oldValue));
        for (PermTreeNode node : toShowNodeList) {
            String parentId = node.getParentid();
            PermTreeNode parentNode = nodeMap.get(parentId);
            // A node is attached only when its parent is among the shown nodes. Any other node
            // stays detached and cannot be reached from the returned root.
            if (HRStringUtils.isNotEmpty(parentId) && parentNode != null) {
                parentNode.addChild(node);
            }
        }

        return rootNode;
    }

    /**
     * 获取所有待展示的节点，包括搜索到的有权限的OT及其父路径上的所有OT
     *
     * @param authorizedOrgs 搜索到的有权限的OT
     * @param authorizedOrgResult 有权限的OT
     * @param structProjects 有权限的结构项目
     * @return 待展示的OT
     */
    private static List<OrgTeamTreeBean> getPatrilineOrgs(List<OrgTeamTreeBean> authorizedOrgs, AuthorizedOrgResultWithSub authorizedOrgResult,List<Long> structProjects) {
        // 所有OT的父层级编码
        Set<String> structNumberSet = Sets.newHashSetWithExpectedSize(16);
        for (OrgTeamTreeBean orgBean : authorizedOrgs) {
            String structLongNumber = orgBean.getStructLongNumber();
            // A long number such as "A!A01!A0101" yields A, A01 and A0101, the struct numbers of
            // the org and all its ancestors. The set unions these across all matches, so shared
            // ancestors are queried once.
            String[] structNumberArr = structLongNumber.split("!");
            structNumberSet.addAll(Arrays.stream(structNumberArr).collect(Collectors.toSet()));
        }
        List<QFilter> baseQFilterList = PermOTLazyTreeCommonHelper.getBaseQFilterList();
        // This filter also matches the searched orgs themselves, so the result holds both matches
        // and their ancestors.
        QFilter toShowOrgFilter = new QFilter("orgteam.structnumber", "in",structNumberSet);
        baseQFilterList.add(toShowOrgFilter);
        baseQFilterList.add(new QFilter("structproject","in",structProjects));
        DynamicObjectCollection patrilineCollection = PermOTLazyTreeCommonHelper.OT_STRUCT_HELPER.queryOriginalCollection(OT_SELECT_FIELDS, HRPermCommonUtil.listToQFilters(baseQFilterList),ORG_ORDER_FIELDS);

        return patrilineCollection.stream().map(dyno -> {
            String name = PermOTLazyTreeCommonHelper.getDisabledName(dyno.getString("name") , dyno.getString("enable"));
            OrgTeamTreeBean orgBean = new OrgTeamTreeBean(dyno.getLong("id"), dyno.getLong("parentId"), dyno.getString("number"), name, dyno.getString("structnumber"),
                    dyno.getString("structlongnumber"), dyno.getLong("classify"), dyno.getLong("structproject"), dyno.getLong("structproject.relyonstructproject"));
            orgBean.setParentId(dyno.getLong("parentId"));
            // With all-org access every record is marked permitted. Otherwise each record is
            // checked against the granted list, which is how ancestors lacking a grant get
            // flagged.
            if (authorizedOrgResult.isHasAllOrgPerm()) {
                orgBean.setHasPerm(true);
            } else {
                orgBean.setHasPerm(judgeHasOrgPerm(orgBean, authorizedOrgResult.getHasPermOrgsWithSub()));
            }
            return orgBean;
        }).collect(Collectors.toList());
    }

    /**
     * 筛选出有权限的组织
     *
     * @param searchedOrgBeanList 搜索到的组织
     * @param authorizedOrgResult 有权限的组织
     * @return 搜索到的有权限的OT
     */
    private static List<OrgTeamTreeBean> filterAuthorizedOrg(List<OrgTeamTreeBean> searchedOrgBeanList, AuthorizedOrgResultWithSub authorizedOrgResult) {
        // With all-org access the searched list is returned as is, with no per-org check.
        if (authorizedOrgResult.isHasAllOrgPerm()) {
            return searchedOrgBeanList;
        }

        List<OrgTeamTreeBean> authorizedOrgs = Lists.newArrayListWithExpectedSize(16);
        List<OrgSubInfo> hasPermOrgList = authorizedOrgResult.getHasPermOrgsWithSub();
        for (OrgTeamTreeBean orgBean : searchedOrgBeanList) {
            if (judgeHasOrgPerm(orgBean, hasPermOrgList)) {
                authorizedOrgs.add(orgBean);
            }
        }

        return authorizedOrgs;
    }

    /**
     * 判断OT是否有权限
     *
     * @param orgBean 待判断的OT
     * @param hasPermOrgList 拥有的权限
     * @return true:有权限，false:没有权限
     */
    private static boolean judgeHasOrgPerm(OrgTeamTreeBean orgBean, List<OrgSubInfo> hasPermOrgList) {
        // No granted orgs means no permission at all.
        if (CollectionUtils.isEmpty(hasPermOrgList)) {
            return false;
        }

        String orgLongNumber = orgBean.getStructLongNumber();
        for (OrgSubInfo orgInfo : hasPermOrgList) {
            //没有下级，直接比较； 有下级，判断组织长编码以上面的长编码开头
            if (!orgInfo.isContainsSub() && HRStringUtils.equals(orgLongNumber, orgInfo.getLongStructNumber()) || orgInfo.isContainsSub() && HRStringUtils.startsWithIgnoreCase(orgLongNumber + "!", orgInfo.getLongStructNumber() + "!")) {
                return true;
            }
        }

        return false;
    }

}
