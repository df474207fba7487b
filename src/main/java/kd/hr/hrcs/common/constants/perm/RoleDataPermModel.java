/*
 * Serializable container for one role's data permission under a single HR business function. It
 * holds organisation rows, dimension groups, data rules per app entity and a disable map per
 * dimension relation. The role pages read and write its maps directly through the getters, so the
 * model shares their state rather than copying it.
 */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A role's data permission under one HR business function: its organisations, dimension groups and data rules, as the role pages keep them in the page cache.
 */
public class RoleDataPermModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long hrBuCaFunc;
    /**
     * Unlike the dimension group and disable maps, this map has no default and reads as null until
     * it is set.
     */
    private Map<String, Map<String, Object>> orgMap;
    /**
     * Starts as an empty map, so callers can add groups without a null check unless a setter has
     * replaced it with null.
     */
    private Map<String, DimGrpModel> dimGroupMap = new java.util.HashMap<>(16);
    /**
     * Null until set; callers must create the map before adding entity rules to it.
     */
    private Map<String, RoleDataRuleMainModel> appEntity2DataRules;
    private Map<String, Set<String>> roleDimRelatDisableMap = new HashMap<>(16);

    public RoleDataPermModel() {
    }

    /**
     * Sets only the business function; the maps keep the defaults from their field declarations.
     */
    public RoleDataPermModel(Long hrBuCaFunc) {
        this.hrBuCaFunc = hrBuCaFunc;
    }

    public Long getHrBuCaFunc() {
        return hrBuCaFunc;
    }

    public void setHrBuCaFunc(Long hrBuCaFunc) {
        this.hrBuCaFunc = hrBuCaFunc;
    }

    public Map<String, Map<String, Object>> getOrgMap() {
        return orgMap;
    }

    public void setOrgMap(Map<String, Map<String, Object>> orgMap) {
        this.orgMap = orgMap;
    }

    public Map<String, DimGrpModel> getDimGroupMap() {
        return dimGroupMap;
    }

    public void setDimGroupMap(Map<String, DimGrpModel> dimGroupMap) {
        this.dimGroupMap = dimGroupMap;
    }

    public Map<String, RoleDataRuleMainModel> getAppEntity2DataRules() {
        return appEntity2DataRules;
    }

    public void setAppEntity2DataRules(Map<String, RoleDataRuleMainModel> appEntity2DataRules) {
        this.appEntity2DataRules = appEntity2DataRules;
    }

    public Map<String, Set<String>> getRoleDimRelatDisableMap() {
        return roleDimRelatDisableMap;
    }

    public void setRoleDimRelatDisableMap(Map<String, Set<String>> roleDimRelatDisableMap) {
        this.roleDimRelatDisableMap = roleDimRelatDisableMap;
    }
}
