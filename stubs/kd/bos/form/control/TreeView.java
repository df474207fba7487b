// Stand-in for the platform's tree control: keeps its nodes, the expanded ids and the focused node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<String> expanded = new ArrayList<>();
    private TreeNode focus;

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void expand(String id) {
        expanded.add(id);
    }

    public void focusNode(TreeNode node) {
        focus = node;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public List<String> getExpanded() {
        return expanded;
    }

    public TreeNode getFocus() {
        return focus;
    }
}
