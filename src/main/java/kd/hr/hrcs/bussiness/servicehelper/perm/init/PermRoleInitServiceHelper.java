/*
 * Checks which role numbers, role names, role group numbers and admin group numbers already exist
 * among stored permission records. Each public method opens a service helper on one entity
 * ("perm_role", "perm_rolegroup" or "perm_admingroup") and runs a single "in" query over the given
 * values. Role checks share getExistSet and return only the matching values, while group checks
 * return the matching numbers mapped to their ids. Input values that match no record are absent
 * from every result.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.init;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PermRoleInitServiceHelper {

    /**
     * Returns the subset of the given numbers that match a "perm_role" number; duplicate inputs
     * collapse into one entry.
     */
    public static Set<String> isExistRoleNum(List<String> roleNumSet) {
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
        return getExistSet(roleHelper, roleNumSet,true);
    }

    public static Set<String> isExistRoleName(List<String> roleNameSet) {
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("perm_role");
        return getExistSet(roleHelper, roleNameSet,false);
    }

    /**
     * Maps each found group number to its id as a String; numbers with no record have no key.
     */
    public static Map<String,String> isExistRoleGroup(Set<String> roleGroupNumSet) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_rolegroup");
        Map<String, String> existMap = Maps.newHashMapWithExpectedSize(roleGroupNumSet.size());
        DynamicObject[] results = helper.query("id,number", new QFilter[]{new QFilter("number", "in", roleGroupNumSet)});

        for (DynamicObject  result : results) {
            existMap.put(result.getString("number"),result.getString("id"));
        }
        return existMap;
    }

    /**
     * Same lookup as isExistRoleGroup, but on admin groups and with the id read as a long.
     */
    public static Map<String,Long> isExistAdminGroup(Set<String> adminGroupNumSet) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_admingroup");
        Map<String, Long> existMap = Maps.newHashMapWithExpectedSize(adminGroupNumSet.size());
        DynamicObject[] results = helper.query("id,number", new QFilter[]{new QFilter("number", "in", adminGroupNumSet)});

        for (DynamicObject  result : results) {
            existMap.put(result.getString("number"),result.getLong("id"));
        }
        return existMap;
    }

    /**
     * isNum picks which field is both filtered and collected: true uses "number", false uses
     * "name".
     */
    private static Set<String> getExistSet( HRBaseServiceHelper serviceHelper, Collection<String> set,boolean isNum) {
        Set<String> existSet = Sets.newHashSetWithExpectedSize(set.size());
        if (isNum) {
            DynamicObject[] results = serviceHelper.query("id,number", new QFilter[]{new QFilter("number", "in", set)});
            for (DynamicObject  result : results) {
                existSet.add(result.getString("number"));
            }
        } else {
            DynamicObject[] results = serviceHelper.query("id,name", new QFilter[]{new QFilter("name", "in", set)});
            for (DynamicObject  result : results) {
                existSet.add(result.getString("name"));
            }
        }
        return existSet;
    }

}
