// Stand-in for the platform's tree view control: the nodes added (under their parent when it is
// in the tree), and the checked, focused and expanded nodes.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final Set<String> checkedNodeIds = new LinkedHashSet<>();
    private final Set<String> expandedNodeIds = new LinkedHashSet<>();
    private String focusNodeId;

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public Set<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }

    public Set<String> getExpandedNodeIds() {
        return expandedNodeIds;
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    private TreeNode find(String id) {
        for (TreeNode node : nodes) {
            TreeNode found = node.getTreeNode(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void addNode(TreeNode node) {
        TreeNode parent = node.getParentid() == null ? null : find(node.getParentid());
        if (parent != null && parent != node) {
            if (parent.getChildren() == null || !parent.getChildren().contains(node)) {
                parent.addChild(node);
            }
        } else {
            nodes.add(node);
        }
    }

    public void addNodes(List<TreeNode> added) {
        for (TreeNode node : added) {
            addNode(node);
        }
    }

    public void deleteNode(String nodeId) {
        remove(nodes, nodeId);
    }

    private static void remove(List<TreeNode> list, String nodeId) {
        if (list == null) {
            return;
        }
        Iterator<TreeNode> it = list.iterator();
        while (it.hasNext()) {
            TreeNode node = it.next();
            if (nodeId.equals(node.getId())) {
                it.remove();
            } else {
                remove(node.getChildren(), nodeId);
            }
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
        checkedNodeIds.clear();
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node == null ? null : node.getId();
    }

    public void expand(String nodeId) {
        expandedNodeIds.add(nodeId);
    }

    public void checkNodes(List<? extends TreeNode> checked) {
        for (TreeNode node : checked) {
            checkedNodeIds.add(node.getId());
        }
    }

    public void uncheckNodes(List<String> nodeIds) {
        checkedNodeIds.removeAll(nodeIds);
    }

    private String clickedNodeId;

    public String getClickedNodeId() {
        return clickedNodeId;
    }

    /** Clicks a node, as the user would (the stand-in records the click). */
    public void treeNodeClick(String parentId, String nodeId) {
        clickedNodeId = nodeId;
    }
}
