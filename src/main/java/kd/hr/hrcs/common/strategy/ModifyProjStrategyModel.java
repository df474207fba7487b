package kd.hr.hrcs.common.strategy;

import java.util.Map;

/**
 * One project team moved under another superior, read from the caller's parameter map:
 * "orgTeamId" (the project team) and "parentOrgTeamId" (its new superior).
 */
public class ModifyProjStrategyModel {

    private final Long id;
    private final Long parentId;

    public ModifyProjStrategyModel(Map<String, Object> param) {
        // Either id is null when its key is absent or blank; conversion follows
        // ModifyStrategyModel.toLong.
        this.id = ModifyStrategyModel.toLong(param.get("orgTeamId"));
        this.parentId = ModifyStrategyModel.toLong(param.get("parentOrgTeamId"));
    }

    public Long getId() {
        return id;
    }

    public Long getParentId() {
        return parentId;
    }
}
