package kd.hr.hrcs.common.constants.perm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Helpers of the function permission tree, whose node ids end with their kind: "#cloud", "#app",
 * "#entity" or "#permItem".
 */
public class PermTreeUtil {

    private static final String[] LEVEL_SUFFIXES = {"#cloud", "#app", "#entity", "#permItem"};

    private PermTreeUtil() {
    }

    /** The level of a node by its kind: cloud 1, app 2, entity 3, permission item 4, other 0. */
    public static int getTreeNodeLevel(String nodeId) {
        // The position of the suffix gives the level. Index 0 is level 1, so "x#app" is level 2. A
        // null id returns 0.
        for (int i = 0; i < LEVEL_SUFFIXES.length; i++) {
            if (nodeId != null && nodeId.endsWith(LEVEL_SUFFIXES[i])) {
                return i + 1;
            }
        }
        return 0;
    }

    /** A copy of a node that has its own list of the same children. */
    public static TreeNode copyNewTreeNode(TreeNode node) {
        TreeNode copy = new TreeNode(node.getParentid(), node.getId(), node.getText());
        copy.setIsOpened(node.getIsOpened());
        copy.setLongNumber(node.getLongNumber());
        copy.setDisabled(node.isDisabled());
        copy.setIcon(node.getIcon());
        copy.setData(node.getData());
        // The copy gets a new list holding the same child nodes. Adding or removing children on
        // the copy leaves the original's list alone, but the child nodes themselves are shared.
        copy.setChildren(node.getChildren() == null ? null : new ArrayList<>(node.getChildren()));
        return copy;
    }

    /**
     * The menu items of an app in menu order: each item followed by its sub-items, items of one
     * parent in the order the app gives them.
     */
    public static List<AppMenuElement> getSortedMenuList(String appId) {
        List<AppMenuElement> menus = AppMetadataCache.getAppMenusInfoByAppId(appId);
        List<AppMenuElement> sorted = new ArrayList<>(menus == null ? 0 : menus.size());
        // With no menus for the app, the result is an empty list.
        if (menus == null) {
            return sorted;
        }
        Map<String, List<AppMenuElement>> byParent = new LinkedHashMap<>(16);
        Map<String, AppMenuElement> byId = new LinkedHashMap<>(16);
        menus.forEach(menu -> byId.put(menu.getId(), menu));
        // An item whose parent is not among the app's items is filed under "" and becomes top
        // level.
        menus.forEach(menu -> byParent.computeIfAbsent(byId.containsKey(menu.getParentId()) ? menu.getParentId() : "",
            key -> new ArrayList<>()).add(menu));
        // The walk starts at the top-level items. Items whose parent chain never reaches a
        // top-level item, such as a cycle, are left out.
        addInOrder("", byParent, sorted);
        return sorted;
    }

    private static void addInOrder(String parentId, Map<String, List<AppMenuElement>> byParent, List<AppMenuElement> sorted) {
        for (AppMenuElement menu : byParent.getOrDefault(parentId, new ArrayList<>())) {
            sorted.add(menu);
            // It does not descend into an item with an empty id, or one whose id equals the list
            // being walked. This keeps an item filed under its own id from re-entering the same
            // list forever.
            if (HRStringUtils.isNotEmpty(menu.getId()) && !menu.getId().equals(parentId)) {
                addInOrder(menu.getId(), byParent, sorted);
            }
        }
    }
}
