/*
 * Collects the field bans of one entity in four maps. Read and write bans are kept apart, and each
 * kind is keyed once by role id and once by user role relation id. Every map is null until set.
 */
package kd.hr.hrcs.common.model;

import java.util.Map;
import java.util.Set;

/**
 * The fields banned for reading and writing on an entity, by role id and by user role relation id.
 */
public class FieldPerm {

    /**
     * Keyed by role id as a String.
     */
    private Map<String, Set<String>> roleFieldBanReadPermMap;
    private Map<String, Set<String>> roleFieldBanWritePermMap;
    /**
     * Keyed by relation id as a Long. Looking up with the String "123" returns null even when 123L
     * is present, so callers must use the key type of each map.
     */
    private Map<Long, Set<String>> userFieldBanReadPermMap;
    private Map<Long, Set<String>> userFieldBanWritePermMap;

    public Map<String, Set<String>> getRoleFieldBanReadPermMap() {
        return roleFieldBanReadPermMap;
    }

    public void setRoleFieldBanReadPermMap(Map<String, Set<String>> roleFieldBanReadPermMap) {
        this.roleFieldBanReadPermMap = roleFieldBanReadPermMap;
    }

    public Map<String, Set<String>> getRoleFieldBanWritePermMap() {
        return roleFieldBanWritePermMap;
    }

    public void setRoleFieldBanWritePermMap(Map<String, Set<String>> roleFieldBanWritePermMap) {
        this.roleFieldBanWritePermMap = roleFieldBanWritePermMap;
    }

    public Map<Long, Set<String>> getUserFieldBanReadPermMap() {
        return userFieldBanReadPermMap;
    }

    public void setUserFieldBanReadPermMap(Map<Long, Set<String>> userFieldBanReadPermMap) {
        this.userFieldBanReadPermMap = userFieldBanReadPermMap;
    }

    public Map<Long, Set<String>> getUserFieldBanWritePermMap() {
        return userFieldBanWritePermMap;
    }

    public void setUserFieldBanWritePermMap(Map<Long, Set<String>> userFieldBanWritePermMap) {
        this.userFieldBanWritePermMap = userFieldBanWritePermMap;
    }
}
