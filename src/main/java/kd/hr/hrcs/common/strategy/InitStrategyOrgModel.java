package kd.hr.hrcs.common.strategy;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An organisation as the strategy services walk its structure: its id, its long number in the
 * structure ("001!002!003"), its level (the number of parts of the long number, so a superior
 * comes before its subordinates when sorted by level) and its parent.
 */
public class InitStrategyOrgModel {

    private final Long id;
    private final String longNumber;
    private final Long parentId;
    private DynamicObject parent;

    public InitStrategyOrgModel(Long id, String longNumber, Long parentId) {
        this.id = id;
        this.longNumber = longNumber;
        // A missing parent becomes 0, so getParentId never returns null and 0 means no superior.
        this.parentId = parentId == null ? 0L : parentId;
    }

    public InitStrategyOrgModel(Long id, String longNumber, DynamicObject parent) {
        this(id, longNumber, parent == null ? 0L : parent.getLong("id"));
        // Only this constructor keeps the parent object; the other leaves getParent null.
        this.parent = parent;
    }

    public Long getId() {
        return id;
    }

    public String getLongNumber() {
        return longNumber;
    }

    /** Parts of the long number; an organisation without one comes after all others. */
    public int getLevel() {
        if (longNumber == null || longNumber.isEmpty()) {
            return Integer.MAX_VALUE;
        }
        // For example, "001!002!003" gives 3.
        return longNumber.split("!").length;
    }

    public Long getParentId() {
        return parentId;
    }

    public DynamicObject getParent() {
        return parent;
    }

    @Override
    public String toString() {
        return id + "(" + longNumber + ")";
    }
}
