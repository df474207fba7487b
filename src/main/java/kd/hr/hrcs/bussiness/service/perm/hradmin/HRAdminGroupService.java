/*
 * Builds an admin-group tree for the current user and stores the derived visibility data in the
 * page cache, and separately orders a list of records through several sort passes.
 * initAdminGroupTree resolves the admin scheme, loads the user's memberships, then loads those
 * groups with their descendants and ancestors, ordered by long number. It adds one tree node per
 * loaded group under a fixed root and focuses the first membership's group. It then writes scheme,
 * type, membership, visible-id and node data into the cache and clears old search keys. sorted
 * runs three successive stable sorts, each refining ties left by the previous one.
 */
package kd.hr.hrcs.bussiness.service.perm.hradmin;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class HRAdminGroupService {

    /**
     * Id of the synthetic root node, which is the parent of every group that has no parent.
     */
    private static final String ROOT_NODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    private static final Log logger = LogFactory.getLog(HRAdminGroupService.class);


    /**
     * Rebuilds the whole tree from scratch and returns the root node; the caller's page cache is
     * both read, for the scheme, and rewritten.
     */
    public static TreeNode initAdminGroupTree(TreeView tv, IPageCache pageCache) throws Exception {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String adminSchemeStr = pageCache.get("adminScheme");
        Long adminScheme = null;
        // With no scheme cached, takes the id of the first enabled scheme the query returns; later
        // calls reuse the value cached near the end of this method.
        if (StringUtils.isEmpty(adminSchemeStr)) {
            QFilter[] filters = { new QFilter("enable", "=", "1")};
            DynamicObjectCollection adminSchemes = QueryServiceHelper.query("perm_adminscheme", "id", filters);
            adminScheme = (Long) ((DynamicObject) adminSchemes.get(0)).get("id");
        } else {
            adminScheme = Long.valueOf(adminSchemeStr);
        }

        QFilter filter = null;
        Set<String> superiorGroupLongNumberSet = new HashSet<>(16);
        Set<String> currentUserInGroup = new HashSet<>(16);
        // Selects membership rows of the current user in this scheme, restricted by the domain
        // flag and domain id, with an alternative clause on one fixed group id.
        QFilter[] filters = {new QFilter("user.id", "=", userId).and("usergroup.adminscheme.id", "=", adminScheme)
                .and("usergroup.isdomain", "=", "1").and("usergroup.domain", "=", Long.valueOf(1386267129346523136L)).or("usergroup.id", "=", Long.valueOf(1393280986623636480L)).and("user.id", "=", userId) };
        DynamicObject[] userAdminGroup = BusinessDataServiceHelper.load("hrcs_useradmingroup", "user,usergroup", filters);
        if (userAdminGroup == null || userAdminGroup.length == 0) {
            throw new KDBizException(ResManager.loadKDString("您尚未加入HR领域的任何一个管理员组。", "HRAdminGroupService_0", "hrmp-hrcs-formplugin", new Object[0]));
        }
        Long adminType = null;
        try {
            // The admin type comes only from the first membership; a failing property lookup is
            // logged and rethrown as a business exception.
            adminType = (Long) userAdminGroup[0].getDynamicObject("usergroup").get("admintype.id");
        } catch (Exception e) {
            logger.error("[AdminGroupService]获取用户所属管理员组失败：", e);
            throw new KDBizException(ResManager.loadKDString("管理员组数据异常或元数据异常，请联系管理员或重新升级管理员数据。", "AdminGroupService_1", "bos-mservice-permission", new Object[0]));
        }
        // The first membership's long number decides which node gets focus after the tree is
        // built.
        String longNumberFirst = (String) userAdminGroup[0].getDynamicObject("usergroup").get("longnumber");
        for (int i = 0; i < userAdminGroup.length; i++) {
            DynamicObject value = userAdminGroup[i];
            String longNumber = (String) value.getDynamicObject("usergroup").get("longnumber");
            currentUserInGroup.add(longNumber);
            // One exact clause and one "like prefix.%" clause per membership load each group
            // together with all its descendants.
            if (filter == null) {
                filter = new QFilter("longnumber", "=", longNumber);
            } else {
                filter.or(new QFilter("longnumber", "=", longNumber));
            }
            filter.or(new QFilter("longnumber", "like", longNumber + ".%"));
            // collect the long number of the group and of every ancestor ('.'-separated)
            if (StringUtils.isNotEmpty(longNumber)) {
                // 46 is '.', so "A.B.C" adds "A.B.C" and "A.B", the loop stops at "A" (no dot),
                // and the next line adds "A".
                for (; longNumber
                        .lastIndexOf(46) > 0; longNumber = longNumber.substring(0, longNumber.lastIndexOf(46))) {
                    superiorGroupLongNumberSet.add(longNumber);
                }
                superiorGroupLongNumberSet.add(longNumber);
            }
        }
        // Loads the union of every ancestor path and every membership group with its descendants
        // in one query.
        QFilter filter2 = new QFilter("longnumber", "in", superiorGroupLongNumberSet);
        filter2.or(filter);
        filters = new QFilter[]{filter2};
        // Ordering by long number puts a prefix such as "A" before "A.B", so parents are added to
        // the tree before their children.
        DynamicObject[] adminGroups = BusinessDataServiceHelper.load("perm_admingroup", "id, name, parent, longnumber, level", filters, "longnumber,level");
        List<Long> adminGroupCanSee = new ArrayList<>(10);


        tv.deleteAllNodes();
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId(ROOT_NODE);
        root.setText(ResManager.loadKDString("管理员分组", "AdminGroupService_0", "bos-mservice-permission", new Object[0]));
        root.setIsOpened(Boolean.valueOf(true));
        root.setLongNumber("");
        tv.addNode(root);

        List<String[]> treeNodeInfos = new ArrayList<>(30);
        List<Long> superiorGroupIds = new ArrayList<>(10);
        // Stays an empty node if no loaded group matches the first membership's long number.
        TreeNode focusNode = new TreeNode();
        for (DynamicObject adminGroup : adminGroups) {
            Long id = (Long) adminGroup.get("id");
            adminGroupCanSee.add(id);
            Long parent = (Long) adminGroup.get("parent.id");
            String longNumber = (String) adminGroup.get("longnumber");
            Integer level = (Integer) adminGroup.get("level");
            TreeNode node = new TreeNode();
            if (parent == null) {
                node.setParentid(ROOT_NODE);
            } else {
                // Node ids are "id_level", so the parent's node id is rebuilt from the parent id
                // and level minus one; for example group 5 at level 2 under group 3 gets "5_2"
                // with parent "3_1".
                node.setParentid(parent.toString() + "_" + (level.intValue() - 1));
            }

            node.setId(id.toString() + "_" + level);
            ILocaleString nameLoc = (ILocaleString) adminGroup.get("name");
            String name = nameLoc.getLocaleValue();
            // Falls back to the "GLang" value when the name has no value for the current locale.
            if (name == null) {
                name = (String) nameLoc.get("GLang");
            }

            node.setText(name);
            node.setIsOpened(Boolean.valueOf(true));
            node.setLongNumber(longNumber);
            tv.addNode(node);
            if (longNumberFirst.equalsIgnoreCase(longNumber)) {
                focusNode = node;
            }

            // Keeps groups on an ancestor path, including the membership groups themselves, unless
            // they lie strictly below a group the user belongs to.
            if (superiorGroupLongNumberSet.contains(longNumber)) {
                if (currentUserInGroup.stream().noneMatch(x -> longNumber.startsWith(x + "."))) {
                    superiorGroupIds.add(id);
                }
            }
            String[] treeNodeInfo = {node.getText(), node.getId(), node.getParentid()};
            treeNodeInfos.add(treeNodeInfo);
        }


        // Focusing and then firing a click on the focus node lets the click handling load that
        // group.
        tv.focusNode(focusNode);
        tv.treeNodeClick(focusNode.getParentid(), focusNode.getId());
        // Cached values are read by later requests on this page, so the scheme stays fixed once
        // chosen.
        pageCache.put("adminScheme", adminScheme.toString());
        if (adminType != null)
            pageCache.put("adminType", adminType.toString());
        pageCache.put("currentUserInGroup", SerializationUtils.toJsonString(currentUserInGroup));
        pageCache.put("superiorGroupIds", SerializationUtils.toJsonString(superiorGroupIds));
        pageCache.put("adminGroupCanSee", SerializationUtils.toJsonString(adminGroupCanSee));
        pageCache.put("treeNodeInfos", SerializationUtils.toJsonString(treeNodeInfos));
        // The tree was rebuilt, so any cached search results and position no longer match its
        // nodes.
        pageCache.remove("searchResult");
        pageCache.remove("lastSearchText");
        pageCache.remove("searchIndex");
        return root;
    }

    /**
     * Sorts the list in place. Because List.sort is stable, a comparator that returns 0 keeps the
     * order set by the earlier pass.
     */
    public static void sorted(List<DynamicObject> dynList,Map<Long, Boolean> typeMap){
        dynList.sort((x1, x2) -> {
            String number = x1.getString("otclassify.teamtype.number");
            String number2 = x2.getString("otclassify.teamtype.number");
            long typeId = x1.getLong("otclassify.teamtype.id");
            long typeId2 = x2.getLong("otclassify.teamtype.id");
            // Each team type id in the list is looked up in typeMap; its value puts system types
            // before the others.
            boolean isSys = typeMap.get(typeId);
            boolean isSys2 = typeMap.get(typeId2);
            if (isSys&&!isSys2){
                return -1;
            }
            if (!isSys&&isSys2){
                return 1;
            }
            return number.compareTo(number2);

        });
        // Within one team type, a pair involving one of these classify ids is ordered by id
        // instead of by classify number.
        Set<Long> idSet = Sets.newHashSet(1010L, 1020L, 1030L);
        dynList.sort((x1, x2) -> {
            long sortId = x1.getLong("otclassify.id");
            long sortId2 = x2.getLong("otclassify.id");
            String number = x1.getString("otclassify.number");
            String number2 = x2.getString("otclassify.number");
            long typeId = x1.getLong("otclassify.teamtype.id");
            long typeId2 = x2.getLong("otclassify.teamtype.id");
            // Pairs from different team types compare equal, so the first pass's team-type order
            // is kept.
            if (typeId == typeId2){
                if (idSet.contains(sortId)||idSet.contains(sortId2)) {
                    return Long.compare(sortId, sortId2);
                }
                return number.compareTo(number2);
            }
            return 0;

        });
        dynList.sort((x1, x2) -> {
            long sortId = x1.getLong("otclassify.id");
            long sortId2 = x2.getLong("otclassify.id");
            String number = x1.getString("number");
            String number2 = x2.getString("number");
            long typeId = x1.getLong("otclassify.teamtype.id");
            long typeId2 = x2.getLong("otclassify.teamtype.id");
            boolean isSys = x1.getBoolean("issyspreset");
            boolean isSys2 = x2.getBoolean("issyspreset");
            //保持组别不变。类别相同的情况下比较顺序
            if (typeId == typeId2&&sortId==sortId2){
                // Within the same type and classify, preset records come first and the rest are
                // ordered by their own number.
                if (isSys&&!isSys2) {
                    return -1;
                }
                if (!isSys&&isSys2){
                    return 1;
                }
                return number.compareTo(number2);
            }
            //这里return的是move前后位置是否变化
            return  0;

        });
    }

}
