/*
 * Reuses the whole organisation-strategy initialisation and changes only the strategy entity, the
 * business object, the all-field business type, the page-cache flag and the history writer.
 */
package kd.hr.hrcs.bussiness.strategy.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

/**
 * Initialises the employee strategies (hrcs_empstrategy) of the enabled administrative
 * organisations, by the same rules as the organisation strategies.
 */
public class InitEmpStrategyServiceImpl extends InitOrgStrategyServiceImpl {

    @Override
    public String getEntityNumber() {
        return "hrcs_empstrategy";
    }

    @Override
    public Long getBusinessObjectId() {
        return ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP;
    }

    @Override
    protected Long getAllFieldBusinessType() {
        return ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_EMP;
    }

    @Override
    protected String getInitFlag() {
        // This key differs from the organisation key, so an employee run marks the page cache
        // separately from an organisation run.
        return "InitEmpStrategyService";
    }

    @Override
    protected void addStrategyHisByList(List<DynamicObject> strategyList) {
        // History goes to the employee history rather than the organisation history, with the same
        // "0" argument.
        StrategyServiceHelper.addEmpStrategyHisByList(strategyList.toArray(new DynamicObject[0]), "0");
    }
}
