// Stand-in for the platform's tree node check event: the tree, the node, checked or not.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Object nodeId;
    private final Boolean checked;
    private final Object expandedNode;

    public TreeNodeCheckEvent(Object source, Object nodeId, Boolean checked, Object expandedNode) {
        super(source);
        this.nodeId = nodeId;
        this.checked = checked;
        this.expandedNode = expandedNode;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public Boolean getChecked() {
        return checked;
    }

    public Object getExpandedNode() {
        return expandedNode;
    }
}
