/*
 * Holds one node of the variable entity tree together with its child nodes, forming a nested
 * structure through the children list. The seven-argument constructor sets key, title, parentId
 * and four fields that have no setters: entityNumber, parentEntityNumber, isEntry and entryNumber.
 * key, title, parentId, hasConfigFilter and children can be set later. The no-argument constructor
 * leaves every field null.
 */
package kd.hr.hrcs.common.model.econtract;

import java.util.List;

/**
 * 模板变量实体树的节点（供字段树自定义控件展示）。
 */
public class EContTreeNode {

    private String key;
    private String title;
    private String entityNumber;
    private String parentId;
    private String parentEntityNumber;
    /**
     * Stored as a String rather than a boolean, so callers compare its text, and no value is
     * checked here.
     */
    private String isEntry;
    private String entryNumber;
    private String hasConfigFilter;
    /**
     * Null until setChildren is called, so code walking the tree must handle null as well as an
     * empty list; the list is kept by reference.
     */
    private List<EContTreeNode> children;

    public EContTreeNode() {
    }

    public EContTreeNode(String key, String title, String entityNumber, String parentId, String parentEntityNumber,
                         String isEntry, String entryNumber) {
        this.key = key;
        this.title = title;
        this.entityNumber = entityNumber;
        this.parentId = parentId;
        this.parentEntityNumber = parentEntityNumber;
        this.isEntry = isEntry;
        this.entryNumber = entryNumber;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentEntityNumber() {
        return parentEntityNumber;
    }

    public String getIsEntry() {
        return isEntry;
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    public String getHasConfigFilter() {
        return hasConfigFilter;
    }

    public void setHasConfigFilter(String hasConfigFilter) {
        this.hasConfigFilter = hasConfigFilter;
    }

    public List<EContTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<EContTreeNode> children) {
        this.children = children;
    }
}
