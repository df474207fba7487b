package kd.hr.hrcs.bussiness.service;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * What belongs to one project strategy entity: its data helper, the organisation type and the
 * business object of its business types, and the strategy entity its superiors' strategies are in.
 */
public class StrategyProp {

    /**
     * Plain holder: every field is null until set, and nothing checks that the values belong
     * together.
     */
    private HRBaseServiceHelper serviceHelper;
    private Long orgTypeId;
    private Long businessObjectId;
    /**
     * An entity number, unlike the two Long ids above.
     */
    private String parentStrategyEntity;

    public HRBaseServiceHelper getServiceHelper() {
        return serviceHelper;
    }

    public void setServiceHelper(HRBaseServiceHelper serviceHelper) {
        this.serviceHelper = serviceHelper;
    }

    public Long getOrgTypeId() {
        return orgTypeId;
    }

    public void setOrgTypeId(Long orgTypeId) {
        this.orgTypeId = orgTypeId;
    }

    public Long getBusinessObjectId() {
        return businessObjectId;
    }

    public void setBusinessObjectId(Long businessObjectId) {
        this.businessObjectId = businessObjectId;
    }

    public String getParentStrategyEntity() {
        return parentStrategyEntity;
    }

    public void setParentStrategyEntity(String parentStrategyEntity) {
        this.parentStrategyEntity = parentStrategyEntity;
    }
}
