package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.Map;

/**
 * The data rules of a role on one entity of an app: rules by data rule id and base data rules by property.
 */
public class RoleDataRuleMainModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both maps stay null until set. Check them before reading.
     */
    private Map<String, RoleDataRuleEntryModel> dataRuleMap;
    /**
     * The keys are base data properties, as opposed to the rule ids used in dataRuleMap.
     */
    private Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap;

    public Map<String, RoleDataRuleEntryModel> getDataRuleMap() {
        return dataRuleMap;
    }

    public void setDataRuleMap(Map<String, RoleDataRuleEntryModel> dataRuleMap) {
        this.dataRuleMap = dataRuleMap;
    }

    public Map<String, RoleBdDataRuleEntryModel> getBdDataRuleMap() {
        return bdDataRuleMap;
    }

    public void setBdDataRuleMap(Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap) {
        this.bdDataRuleMap = bdDataRuleMap;
    }
}
