/*
 * Parses one organisation-change parameter map into immutable fields at construction. toLong and
 * toBoolean are package-private, so ModifyProjStrategyModel reads its map the same way. toString
 * prints the parsed values under the map's keys for logging.
 */
package kd.hr.hrcs.common.strategy;

import java.util.Map;

/**
 * One organisation change that the strategies follow, read from the caller's parameter map:
 * "orgTeamId" (the changed organisation), "parentChange" with "parentOrgTeamId" (its new
 * superior), "orgTypeChange" with "orgTypeId" and "oldOrgTypeId" (its new and former type).
 */
public class ModifyStrategyModel {

    private final Long id;
    private final boolean parentChange;
    private final Long parentId;
    private final boolean orgTypeChange;
    private final Long orgTypeId;
    private final Long oldOrgTypeId;

    /**
     * A missing key leaves the Long fields null and the flags false. Text that is not a number
     * makes Long.valueOf throw NumberFormatException, which fails the whole construction.
     */
    public ModifyStrategyModel(Map<String, Object> param) {
        this.id = toLong(param.get("orgTeamId"));
        this.parentChange = toBoolean(param.get("parentChange"));
        this.parentId = toLong(param.get("parentOrgTeamId"));
        this.orgTypeChange = toBoolean(param.get("orgTypeChange"));
        this.orgTypeId = toLong(param.get("orgTypeId"));
        this.oldOrgTypeId = toLong(param.get("oldOrgTypeId"));
    }

    /**
     * Accepts any Number, truncating it, so a Double 3.9 gives 3. It also accepts non-blank text,
     * trimmed first, so " 42 " gives 42. Null, blank text and other types give null.
     */
    static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return Long.valueOf(((String) value).trim());
        }
        return null;
    }

    static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Apart from a Boolean, only text equal to "true" in any case or exactly "1" counts as
        // true. So "TRUE" and the integer 1 give true, while "yes" and "0" give false.
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public Long getId() {
        return id;
    }

    public boolean isParentChange() {
        return parentChange;
    }

    public Long getParentId() {
        return parentId;
    }

    public boolean isOrgTypeChange() {
        return orgTypeChange;
    }

    public Long getOrgTypeId() {
        return orgTypeId;
    }

    public Long getOldOrgTypeId() {
        return oldOrgTypeId;
    }

    @Override
    public String toString() {
        return "{orgTeamId=" + id + ", parentChange=" + parentChange + ", parentOrgTeamId=" + parentId
            + ", orgTypeChange=" + orgTypeChange + ", orgTypeId=" + orgTypeId + ", oldOrgTypeId=" + oldOrgTypeId + "}";
    }
}
