/*
 * Carries one role rule. The constructor fixes the role, entity, dimension, property key and
 * enable flag. Setters later add the dimension entity, type and show type, the org function, the
 * history flag, the two structure maps, the authorisation range and the crossot list. roleId and
 * enable have no getter and appear only in toString, and crossot has a setter but no getter. The
 * class is Serializable, so the maps and list passed in must be serializable implementations for
 * the object to serialize.
 */
package kd.hr.hrcs.common.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A dimension a role applies to a property of an entity, with what the dimension needs to build its filter.
 */
public class RoleRuleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String roleId;
    private String entityNum;
    private Long dimensionId;
    private String dimensionNumber;
    private String propkey;
    private boolean enable;
    private String dimEntityNumber;
    private String dimensionType;
    private String dimensionShowType;
    private Long orgFuncId;
    /**
     * Boxed so that it stays null when never set; isHisModel reads null as false.
     */
    private Boolean hisModel;
    private Map<Long, Long> structProjectMap;
    private Map<Long, Long> structRootMap;
    private String authRange;
    private List<Long> crossot;

    public RoleRuleInfo(String roleId, String entityNum, Long dimensionId, String dimensionNumber, String propkey, boolean enable) {
        this.roleId = roleId;
        this.entityNum = entityNum;
        this.dimensionId = dimensionId;
        this.dimensionNumber = dimensionNumber;
        this.propkey = propkey;
        this.enable = enable;
    }

    /**
     * Reads null and FALSE alike as false, so a rule whose history flag was never set behaves as
     * non-history; for example, after setHisModel(null) this returns false.
     */
    public boolean isHisModel() {
        return Boolean.TRUE.equals(hisModel);
    }

    public String getEntityNum() {
        return entityNum;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public String getPropkey() {
        return propkey;
    }

    public String getDimEntityNumber() {
        return dimEntityNumber;
    }

    public void setDimEntityNumber(String dimEntityNumber) {
        this.dimEntityNumber = dimEntityNumber;
    }

    public String getDimensionType() {
        return dimensionType;
    }

    public void setDimensionType(String dimensionType) {
        this.dimensionType = dimensionType;
    }

    public String getDimensionShowType() {
        return dimensionShowType;
    }

    public void setDimensionShowType(String dimensionShowType) {
        this.dimensionShowType = dimensionShowType;
    }

    public Long getOrgFuncId() {
        return orgFuncId;
    }

    public void setOrgFuncId(Long orgFuncId) {
        this.orgFuncId = orgFuncId;
    }

    public void setHisModel(Boolean hisModel) {
        this.hisModel = hisModel;
    }

    public Map<Long, Long> getStructProjectMap() {
        return structProjectMap;
    }

    /**
     * Stores the map reference as given, and the getter returns that same reference, so changes
     * made through either side show through.
     */
    public void setStructProjectMap(Map<Long, Long> structProjectMap) {
        this.structProjectMap = structProjectMap;
    }

    public Map<Long, Long> getStructRootMap() {
        return structRootMap;
    }

    public void setStructRootMap(Map<Long, Long> structRootMap) {
        this.structRootMap = structRootMap;
    }

    public String getAuthRange() {
        return authRange;
    }

    public void setAuthRange(String authRange) {
        this.authRange = authRange;
    }

    public void setCrossot(List<Long> crossot) {
        this.crossot = crossot;
    }

    /**
     * Leaves out the dimension entity, show type, org function, history flag, structure maps and
     * crossot, so log lines built from it do not show those values.
     */
    @Override
    public String toString() {
        return "RoleRuleInfo{roleId=" + roleId + ", entityNum=" + entityNum + ", dimensionId=" + dimensionId
            + ", dimensionNumber=" + dimensionNumber + ", propkey=" + propkey + ", enable=" + enable
            + ", dimensionType=" + dimensionType + ", authRange=" + authRange + "}";
    }
}
