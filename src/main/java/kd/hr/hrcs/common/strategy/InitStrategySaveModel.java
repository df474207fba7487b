package kd.hr.hrcs.common.strategy;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What one initialisation of strategies works on: the organisations that need a new strategy,
 * those whose strategy lacks entries (organisation id to the missing business types), the HR
 * business units of each business type, the organisation models, the existing strategies by
 * organisation and the organisations' details.
 */
public class InitStrategySaveModel {

    /**
     * Every field is null until its setter runs.
     */
    private Set<Long> orgTeamIds;
    private Map<Long, Set<Long>> lacks;
    private Map<Long, List<Long>> businessType2HRBu;
    private List<InitStrategyOrgModel> initOrgModels;
    private Map<Long, DynamicObject> existStrategys;
    private Map<Long, DynamicObject> adminOrgDetails;

    public Set<Long> getOrgTeamIds() {
        return orgTeamIds;
    }

    /**
     * Setters return this so a model can be built in one chain. None copies its argument, so the
     * caller's later changes show through.
     */
    public InitStrategySaveModel setOrgTeamIds(Set<Long> orgTeamIds) {
        this.orgTeamIds = orgTeamIds;
        return this;
    }

    /**
     * Organisation id to the ids of the business types its strategy lacks.
     */
    public Map<Long, Set<Long>> getLacks() {
        return lacks;
    }

    public InitStrategySaveModel setLacks(Map<Long, Set<Long>> lacks) {
        this.lacks = lacks;
        return this;
    }

    public Map<Long, List<Long>> getBusinessType2HRBu() {
        return businessType2HRBu;
    }

    public InitStrategySaveModel setBusinessType2HRBu(Map<Long, List<Long>> businessType2HRBu) {
        this.businessType2HRBu = businessType2HRBu;
        return this;
    }

    public List<InitStrategyOrgModel> getInitOrgModels() {
        return initOrgModels;
    }

    public InitStrategySaveModel setInitOrgModels(List<InitStrategyOrgModel> initOrgModels) {
        this.initOrgModels = initOrgModels;
        return this;
    }

    public Map<Long, DynamicObject> getExistStrategys() {
        return existStrategys;
    }

    public InitStrategySaveModel setExistStrategys(Map<Long, DynamicObject> existStrategys) {
        this.existStrategys = existStrategys;
        return this;
    }

    public Map<Long, DynamicObject> getAdminOrgDetails() {
        return adminOrgDetails;
    }

    public InitStrategySaveModel setAdminOrgDetails(Map<Long, DynamicObject> adminOrgDetails) {
        this.adminOrgDetails = adminOrgDetails;
        return this;
    }
}
