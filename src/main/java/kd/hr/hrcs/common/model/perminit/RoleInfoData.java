/*
 * Collects one role's facts for the user permission import. The scalar fields and the dimension
 * map are replaced whole through setters. The app set and the five entity-keyed maps are created
 * empty with each instance and have no setters, so callers fill them by adding to the collections
 * the getters return.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the user permission import knows about a role: business types, data scope, apps, entities, permission items, data rules and fields.
 */
public class RoleInfoData {

    private String roleNum;
    private List<String> buType;
    private List<String> roleBuType;
    private String dataScope;
    /**
     * Starts null, unlike the collections below, and this class only replaces it whole through
     * setDimValuesMap. Readers must handle a role whose dimension values were never set.
     */
    private Map<String, List<DimValueBean>> dimValuesMap;
    /**
     * Created with an initial capacity of 16 and grows as entries are added. The same instance is
     * shared with every caller of its getter.
     */
    private Set<String> appSet = new HashSet<>(16);
    /**
     * Each value is a set, so adding the same string twice under one key keeps a single copy.
     */
    private Map<String, Set<String>> entityNumberMap = new HashMap<>(16);
    /**
     * Unlike the set-valued maps, this map and the data-rule map hold lists, which keep the order
     * and the duplicates of the statuses added.
     */
    private Map<String, List<ObjStatus>> entityNumPermMap = new HashMap<>(16);
    private Map<String, List<ObjStatus>> entityDataRuleMap = new HashMap<>(16);
    private Map<String, Set<String>> entityFieldProMap = new HashMap<>(16);
    private Map<String, Set<String>> entityBdFieldProMap = new HashMap<>(16);

    public String getRoleNum() {
        return roleNum;
    }

    public void setRoleNum(String roleNum) {
        this.roleNum = roleNum;
    }

    public List<String> getBuType() {
        return buType;
    }

    public void setBuType(List<String> buType) {
        this.buType = buType;
    }

    public List<String> getRoleBuType() {
        return roleBuType;
    }

    public void setRoleBuType(List<String> roleBuType) {
        this.roleBuType = roleBuType;
    }

    public String getDataScope() {
        return dataScope;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    public Map<String, List<DimValueBean>> getDimValuesMap() {
        return dimValuesMap;
    }

    public void setDimValuesMap(Map<String, List<DimValueBean>> dimValuesMap) {
        this.dimValuesMap = dimValuesMap;
    }

    public Set<String> getAppSet() {
        return appSet;
    }

    public Map<String, Set<String>> getEntityNumberMap() {
        return entityNumberMap;
    }

    public Map<String, List<ObjStatus>> getEntityNumPermMap() {
        return entityNumPermMap;
    }

    public Map<String, List<ObjStatus>> getEntityDataRuleMap() {
        return entityDataRuleMap;
    }

    public Map<String, Set<String>> getEntityFieldProMap() {
        return entityFieldProMap;
    }

    public Map<String, Set<String>> getEntityBdFieldProMap() {
        return entityBdFieldProMap;
    }
}
