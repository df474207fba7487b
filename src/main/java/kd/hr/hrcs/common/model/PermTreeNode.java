/*
 * Subtypes the platform TreeNode without adding state; each constructor passes its arguments
 * straight to the matching TreeNode constructor.
 */
package kd.hr.hrcs.common.model;

import kd.bos.entity.tree.TreeNode;

/**
 * A node of the permission trees.
 */
public class PermTreeNode extends TreeNode {

    public PermTreeNode() {
        super();
    }

    public PermTreeNode(String parentId, String id, String text) {
        super(parentId, id, text);
    }

    public PermTreeNode(String parentId, String id, String text, boolean isParent) {
        super(parentId, id, text, isParent);
    }
}
