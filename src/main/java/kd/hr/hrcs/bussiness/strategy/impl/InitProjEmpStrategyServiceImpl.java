package kd.hr.hrcs.bussiness.strategy.impl;

import kd.hr.hrcs.common.constants.ManageStrategyConstants;

/**
 * Initialises the project-team employee strategies (hrcs_projempstrategy) of the enabled project teams.
 */
public class InitProjEmpStrategyServiceImpl extends InitProjStrategyServiceImpl {

    /**
     * Everything but the entity and the business object comes from InitProjStrategyServiceImpl.
     */
    @Override
    public String getEntityNumber() {
        return "hrcs_projempstrategy";
    }

    @Override
    public Long getBusinessObjectId() {
        return ManageStrategyConstants.LONG_PROJ_BUSSINESSOBJECTID_ID_EMP;
    }
}
