package kd.hr.hrcs.bussiness.strategy.impl;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.StrategyServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;
import kd.hr.hrcs.common.strategy.InitStrategyOrgModel;
import kd.hr.hrcs.common.strategy.InitStrategySaveModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Initialises the organisation strategies (hrcs_orgstrategy) of the enabled administrative
 * organisations. An organisation that is the HR business unit of every business type manages
 * itself; any other one inherits from its superior's strategy, except for the business types it is
 * the HR business unit of. While it runs, the page cache holds "doing" under {@link #getInitFlag()}.
 */
public class InitOrgStrategyServiceImpl extends InitStrategyServiceImpl {

    private static final Log LOGGER = LogFactory.getLog(InitOrgStrategyServiceImpl.class);

    /** Strategy type of an organisation that is itself the related HR business unit. */
    private static final String STRATEGY_TYPE_CUR_RELATED = "4";
    /** Strategy type of an organisation that takes its superior's. */
    private static final String STRATEGY_TYPE_SAME_PARENT = "0";

    @Override
    public String getEntityNumber() {
        return "hrcs_orgstrategy";
    }

    @Override
    public Long getBusinessObjectId() {
        return ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG;
    }

    /** The all-field business type, whose strategy types the strategy header takes. */
    protected Long getAllFieldBusinessType() {
        return ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_ORG;
    }

    /** The page cache key that tells an initialisation of this strategy is running. */
    protected String getInitFlag() {
        return "InitOrgStrategyService";
    }

    @Override
    public void initStrategy() {
        // The page cache may be absent; then no running flag is kept.
        if (pageCache != null) {
            pageCache.put(getInitFlag(), "doing");
        }
        try {
            super.initStrategy();
        } finally {
            if (pageCache != null) {
                pageCache.remove(getInitFlag());
            }
        }
    }

    @Override
    protected void handleStrategy(InitStrategySaveModel saveModel) {
        // Left holds the new strategies, right the supplied ones; both go to
        // processHisInThreshold, new ones first.
        Pair<DynamicObjectCollection, DynamicObjectCollection> newsAndSupplys = handleStrategy(saveModel, getEntityNumber());
        LOGGER.info("handleStrategy() news:{}, supplys:{}", newsAndSupplys.getLeft().size(), newsAndSupplys.getRight().size());
        processHisInThreshold(newsAndSupplys.getLeft());
        processHisInThreshold(newsAndSupplys.getRight());
    }

    @Override
    protected void addStrategyHisByList(List<DynamicObject> strategyList) {
        StrategyServiceHelper.addOrgStrategyHisByList(strategyList.toArray(new DynamicObject[0]), "0");
    }

    @Override
    protected DynamicObject genHrBuStrategyObject(InitStrategyOrgModel orgModel, InitStrategySaveModel saveModel,
                                                  Date date, long objId, String flag) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(getEntityNumber());
        DynamicObject strategy = getStrategyObject(flag, saveModel, orgModel.getId(), date, objId, helper);
        // Only a new strategy gets a header; a "supply" strategy keeps its header and only gains
        // entries.
        if ("news".equals(flag)) {
            setNewHeader(strategy, orgModel, saveModel, date);
            // The organisation is its own HR business unit, source and inherited organisation.
            strategy.set("hrbu", orgModel.getId());
            strategy.set("sourceorg", orgModel.getId());
            strategy.set("inheritedorg", orgModel.getId());
            // The default type comes from the key "4#<all-field type>#<business object>", e.g.
            // "4#10#20" for type 10 and object 20.
            strategy.set("defstrategytype", baseStrategys.get(fetchDefEntryStrategyKey(getAllFieldBusinessType())));
        }
        createEntryDynamicObject(strategy, typeReals(orgModel, saveModel, flag), helper, null, flag, saveModel.getBusinessType2HRBu());
        return strategy;
    }

    @Override
    protected DynamicObject genNotHrBuStrategyObject(InitStrategyOrgModel orgModel, InitStrategySaveModel saveModel,
                                                     Date date, long objId, String flag) {
        // The superior's strategy made earlier in this run comes first, then its stored one.
        DynamicObject parentStrategy = alreadyStrategy.get(orgModel.getParentId());
        if (parentStrategy == null) {
            parentStrategy = saveModel.getExistStrategys().get(orgModel.getParentId());
        }
        // Without any superior strategy this returns null, so the organisation gets no strategy in
        // this run.
        if (parentStrategy == null) {
            LOGGER.error("genNotHrBuStrategyObject() superior {} of org {} has no strategy, none is made.",
                    orgModel.getParentId(), orgModel.getId());
            return null;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(getEntityNumber());
        DynamicObject strategy = getStrategyObject(flag, saveModel, orgModel.getId(), date, objId, helper);
        if ("news".equals(flag)) {
            setNewHeader(strategy, orgModel, saveModel, date);
            // Unit and source organisation pass down unchanged, while the inherited organisation
            // is the superior's own team, one level up.
            strategy.set("hrbu", parentStrategy.get("hrbu"));
            strategy.set("sourceorg", parentStrategy.get("sourceorg"));
            strategy.set("inheritedorg", parentStrategy.get("orgteam"));
            strategy.set("defstrategytype", baseStrategys.get(fetchSpEntryStrategyKey(getAllFieldBusinessType())));
        }
        createEntryDynamicObject(strategy, typeReals(orgModel, saveModel, flag), helper, parentStrategy, flag,
                saveModel.getBusinessType2HRBu());
        return strategy;
    }

    private void setNewHeader(DynamicObject strategy, InitStrategyOrgModel orgModel, InitStrategySaveModel saveModel, Date date) {
        DynamicObject org = saveModel.getAdminOrgDetails().get(orgModel.getId());
        // Falls back to the run's date when the organisation details or its establishment date are
        // missing.
        Date effdt = org == null ? null : org.getDate("establishmentdate");
        strategy.set("orgteam", orgModel.getId());
        strategy.set("effdt", effdt == null ? date : effdt);
        strategy.set("changetype", "0");
    }

    /** A new strategy gets an entry for every business type, a lacking one for those it lacks. */
    private Set<Long> typeReals(InitStrategyOrgModel orgModel, InitStrategySaveModel saveModel, String flag) {
        // For "supply" only the business types listed as lacking for this organisation are used;
        // otherwise all types tied to the business object.
        return "supply".equals(flag) ? saveModel.getLacks().get(orgModel.getId()) : businessTypeTies.get(getBusinessObjectId());
    }

    @Override
    protected String fetchDefEntryStrategyKey(Long type) {
        return STRATEGY_TYPE_CUR_RELATED + "#" + type + "#" + getBusinessObjectId();
    }

    @Override
    protected String fetchSpEntryStrategyKey(Long type) {
        // Same key shape as fetchDefEntryStrategyKey but with type "0", e.g. "0#10#20".
        return STRATEGY_TYPE_SAME_PARENT + "#" + type + "#" + getBusinessObjectId();
    }
}
