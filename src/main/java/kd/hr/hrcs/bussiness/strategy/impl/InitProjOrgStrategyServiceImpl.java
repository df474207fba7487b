package kd.hr.hrcs.bussiness.strategy.impl;

import kd.hr.hrcs.common.constants.ManageStrategyConstants;

/**
 * Initialises the project-team organisation strategies (hrcs_projorgstrategy) of the enabled project teams.
 */
public class InitProjOrgStrategyServiceImpl extends InitProjStrategyServiceImpl {

    /**
     * Everything but the entity and the business object comes from InitProjStrategyServiceImpl.
     */
    @Override
    public String getEntityNumber() {
        return "hrcs_projorgstrategy";
    }

    @Override
    public Long getBusinessObjectId() {
        return ManageStrategyConstants.LONG_PROJ_BUSSINESSOBJECTID_ID_ORG;
    }
}
