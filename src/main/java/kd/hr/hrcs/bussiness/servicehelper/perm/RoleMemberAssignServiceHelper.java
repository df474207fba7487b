/*
 * Gathers the reads and the id generation that assigning members to roles relies on. Static
 * helpers, each bound to one entity, serve single-purpose queries on permission files, role
 * business units, role dimension groups and data rules, member org rows, and member dimension
 * groups and data rules. Most of these queries are filtered by a role id, a member relation id or
 * a set of business function ids. Results come back either as plain arrays or grouped into maps
 * keyed by role, business function or id. The two app-by-function lookups share one query and
 * differ only in collecting each function's apps into lists or into sets.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The lookups and ids that assigning members to roles needs.
 */
public class RoleMemberAssignServiceHelper {

    /**
     * Created once and shared by every call; each helper is bound to one entity name.
     */
    private static final HRBaseServiceHelper PERM_FILE_HELPER = new HRBaseServiceHelper("hrcs_userpermfile");
    private static final HRBaseServiceHelper ROLE_BU_HELPER = new HRBaseServiceHelper("hrcs_rolebu");
    private static final HRBaseServiceHelper ROLE_DIM_GRP_HELPER = new HRBaseServiceHelper("hrcs_roledimgrp");
    private static final HRBaseServiceHelper ROLE_DATA_RULE_HELPER = new HRBaseServiceHelper("hrcs_roledatarule");
    private static final HRBaseServiceHelper USER_ROLE_HELPER = new HRBaseServiceHelper("hrcs_userrole");
    private static final HRBaseServiceHelper USER_DIM_GRP_HELPER = new HRBaseServiceHelper("hrcs_userroledimgrp");
    private static final HRBaseServiceHelper USER_DATA_RULE_HELPER = new HRBaseServiceHelper("hrcs_userdatarule");

    /**
     * Shared by both role business unit lookups so that their rows carry the same fields; the
     * grouping keys role and hrbucafunc must stay in this list.
     */
    private static final String ROLE_BU_FIELDS = "role,hrbucafunc,org.id,org.name,containssub";

    private RoleMemberAssignServiceHelper() {
    }

    /** Whether role members carry validity dates. */
    public static boolean enablePermValidateTime() {
        return PermCommonUtil.isEnableValidateTime();
    }

    public static long genLongId(String entityName) {
        // Asks for a single id and returns the first element; the array forms below serve batches,
        // returning count ids from one call.
        return DBServiceHelper.genLongIds(entityName, 1)[0];
    }

    public static long[] genLongIds(String entityName, int count) {
        return DBServiceHelper.genLongIds(entityName, count);
    }

    public static String genStringId(String entityName) {
        return DBServiceHelper.genStringIds(entityName, 1)[0];
    }

    public static String[] genStringIds(String entityName, int count) {
        return DBServiceHelper.genStringIds(entityName, count);
    }

    /** A permission file (id, user.id). */
    public static DynamicObject getPermFileById(long permFileId) {
        // Reads only id and user.id, which is enough to find the user a file belongs to.
        return PERM_FILE_HELPER.queryOriginalOne("id,user.id", new QFilter[] {new QFilter("id", "=", permFileId)});
    }

    /** Permission files (id, user.id) by id. */
    public static Map<Long, DynamicObject> getPermFilesById(Long[] permFileIds) {
        DynamicObject[] permFiles = PERM_FILE_HELPER.queryOriginalArray("id,user.id",
            new QFilter[] {new QFilter("id", "in", Arrays.asList(permFileIds))});
        // If the same id comes back twice, the first row is kept; ids that match no file are
        // simply absent from the map.
        return Arrays.stream(permFiles).collect(Collectors.toMap(it -> it.getLong("id"), Function.identity(), (a, b) -> a));
    }

    /** The business units (org, sub-orgs, function) of roles, by role id. */
    public static Map<String, List<DynamicObject>> getRoleBuById(List<String> roleIds) {
        DynamicObject[] roleBus = ROLE_BU_HELPER.queryOriginalArray(ROLE_BU_FIELDS,
            new QFilter[] {new QFilter("role", "in", roleIds)});
        // Roles without business unit rows do not appear as keys, so callers get null for them
        // rather than an empty list.
        return Arrays.stream(roleBus).collect(Collectors.groupingBy(it -> it.getString("role")));
    }

    /** The business units of a role, by business function id. */
    public static Map<Long, List<DynamicObject>> getRoleBuGroupByBu(String roleId) {
        DynamicObject[] roleBus = ROLE_BU_HELPER.queryOriginalArray(ROLE_BU_FIELDS,
            new QFilter[] {new QFilter("role", "=", roleId)});
        // Example: three rows, two under function 101 and one under 102, give keys 101 and 102
        // with lists of two and one rows.
        return Arrays.stream(roleBus).collect(Collectors.groupingBy(it -> it.getLong("hrbucafunc")));
    }

    /** The dimension groups of a role under these business functions. */
    public static DynamicObject[] geRoledimgrp(String roleId, Set<Long> buCaFuncIds) {
        return ROLE_DIM_GRP_HELPER.loadDynamicObjectArray(new QFilter[] {new QFilter("role", "=", roleId),
            new QFilter("bucafunc", "in", buCaFuncIds)});
    }

    /** The data rules of a role on the entities of these apps. */
    public static DynamicObject[] geDataRuleByApp(List<String> appIds, String roleId) {
        return ROLE_DATA_RULE_HELPER.loadDynamicObjectArray(new QFilter[] {new QFilter("role", "=", roleId),
            new QFilter("app", "in", appIds)});
    }

    /** The apps each business function controls, as lists. */
    public static Map<Long, List<String>> getAppByHrbucafunc(Set<Long> buCaFuncIds) {
        // The list form keeps one element per matching app-type row, so an app with two business
        // types under one function appears twice; the set form below collapses such repeats.
        return appsByFunc(buCaFuncIds, Collectors.toList());
    }

    /** The apps each business function controls, as sets. */
    public static Map<Long, Set<String>> getAppsByHrbucafunc(Set<Long> buCaFuncIds) {
        return appsByFunc(buCaFuncIds, Collectors.toSet());
    }

    /** The org rows (id, userrolepf.id) of these member relations. */
    public static DynamicObject[] getPermRoleByUserRole(Set<Long> relationIds) {
        // The relation field is named per entity: userrolerealt here, and userrolerelat and
        // userrolerelate in the dimension group and data rule lookups below.
        return USER_ROLE_HELPER.queryOriginalArray("id,userrolepf.id",
            new QFilter[] {new QFilter("userrolerealt", "in", relationIds)});
    }

    /** The org rows (function, org, sub-orgs) of a member relation. */
    public static DynamicObject[] getUserRoleByRelation(Long relationId) {
        return USER_ROLE_HELPER.queryOriginalArray("id,bucafunc,org.id,org.name,includesuborg",
            new QFilter[] {new QFilter("userrolerealt", "=", relationId)});
    }

    /** The member's own dimension groups of a relation under these business functions. */
    public static DynamicObject[] getUserDimGrps(Long relationId, Set<Long> buCaFuncIds) {
        return USER_DIM_GRP_HELPER.loadDynamicObjectArray(new QFilter[] {new QFilter("userrolerelat", "=", relationId),
            new QFilter("bucafunc", "in", buCaFuncIds)});
    }

    /** The member's own data rules of a relation. */
    public static DynamicObject[] getUserDataRule(Long relationId) {
        return USER_DATA_RULE_HELPER.loadDynamicObjectArray(new QFilter[] {new QFilter("userrolerelate", "=", relationId)});
    }

    private static <C extends Collection<String>> Map<Long, C> appsByFunc(Set<Long> buCaFuncIds,
                                                                         Collector<String, ?, C> collector) {
        // An empty set returns an empty map without querying, which also avoids an in condition
        // with no values.
        if (buCaFuncIds.isEmpty()) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        // Only app business types with enable 1 and status C count, the same conditions the app
        // function lookup in HRBuCaServiceHelper uses.
        DynamicObject[] appTypes = new HRBaseServiceHelper(HrbuCaControlHelper.HBSS_APPBUSINESSTYPE).queryOriginalArray(
            "app.id,businesstype.controlfuntype.id", new QFilter[] {
                new QFilter("businesstype.controlfuntype.id", "in", buCaFuncIds), new QFilter("enable", "=", "1"),
                new QFilter("status", "=", "C")});
        // Groups the rows by function id, then maps each row to its app id through the caller's
        // collector. For example, rows (A1, 101), (A2, 101) and (A1, 102) give 101 to A1 and A2,
        // and 102 to A1.
        return Arrays.stream(appTypes).collect(Collectors.groupingBy(it -> it.getLong("businesstype.controlfuntype.id"),
            Collectors.mapping(it -> it.getString("app.id"), collector)));
    }
}
