// Stand-in for the platform's permission service: roles, role function permissions and the
// function permission check, on the rows of perm_role, perm_roleperm, perm_userrole and
// perm_useradmingroup (see host.PermData).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.PermData;
import host.Store;
import host.Values;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.RoleInfo;

public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** Saves a new role; refused (false, with the reason in processInfo) when its number is taken. */
    public static boolean newRole(RoleInfo roleInfo, StringBuilder processInfo) {
        if (Values.isEmpty(roleInfo.getNum())) {
            processInfo.append("role number is empty");
            return false;
        }
        if (Store.exists("perm_role", new QFilter("number", "=", roleInfo.getNum()))) {
            processInfo.append("role number ").append(roleInfo.getNum()).append(" already exists");
            return false;
        }
        if (Values.isEmpty(roleInfo.getId())) {
            roleInfo.setId(String.valueOf(Store.newId()));
        }
        DynamicObject role = new DynamicObject(EntityMetadataCache.getDataEntityType("perm_role"));
        role.set("id", roleInfo.getId());
        role.set("number", roleInfo.getNum());
        role.set("name", roleInfo.getLocaleName());
        role.set("enable", Boolean.FALSE.equals(roleInfo.getEnable()) ? "0" : "1");
        role.set("issystem", "0");
        role.set("group", roleInfo.getGroupId());
        role.set("remark", roleInfo.getRemark());
        role.set("roletype", roleInfo.getType());
        role.set("usescope", roleInfo.getUseScope());
        role.set("createadmingrp", roleInfo.getCreateAdminGrp());
        Date now = new Date();
        role.set("creator", RequestContext.get().getCurrUserId());
        role.set("createtime", now);
        role.set("modifier", RequestContext.get().getCurrUserId());
        role.set("modifytime", now);
        Store.save(role);
        return true;
    }

    /** Deletes a role with its function permissions and members. */
    public static boolean deleteRole(RoleInfo roleInfo, StringBuilder processInfo) {
        if (Store.findById("perm_role", roleInfo.getId()) == null) {
            processInfo.append("role ").append(roleInfo.getId()).append(" does not exist");
            return false;
        }
        Store.delete("perm_roleperm", new QFilter("roleid", "=", roleInfo.getId()));
        Store.delete("perm_userrole", new QFilter("role", "=", roleInfo.getId()));
        Store.delete("perm_role", new QFilter("id", "=", roleInfo.getId()));
        return true;
    }

    /**
     * Adds (add = true) or removes the permission items of a role, given as app id -> entity
     * number -> permission item ids.
     */
    public static boolean roleAssignFuncPerm(String roleId, Map<String, Map<String, List<String>>> appEntityPermItems,
        boolean add, StringBuilder processInfo) {
        if (Store.findById("perm_role", roleId) == null) {
            processInfo.append("role ").append(roleId).append(" does not exist");
            return false;
        }
        List<DynamicObject> found = Store.find("perm_roleperm", new QFilter[] {new QFilter("roleid", "=", roleId)}, null, 1);
        DynamicObject rolePerm;
        if (found.isEmpty()) {
            rolePerm = new DynamicObject(EntityMetadataCache.getDataEntityType("perm_roleperm"));
            rolePerm.set("roleid", PermData.ref("perm_role", roleId));
        } else {
            rolePerm = found.get(0);
        }
        DynamicObjectCollection entries = rolePerm.getDynamicObjectCollection("roleperm");
        for (Map.Entry<String, Map<String, List<String>>> app : appEntityPermItems.entrySet()) {
            for (Map.Entry<String, List<String>> entity : app.getValue().entrySet()) {
                for (String permItem : entity.getValue()) {
                    DynamicObject existing = null;
                    for (DynamicObject entry : entries) {
                        if (Values.same(entry.get("bizapp"), app.getKey()) && Values.same(entry.get("entity"), entity.getKey())
                            && Values.same(entry.get("permitem"), permItem)) {
                            existing = entry;
                        }
                    }
                    if (add && existing == null) {
                        DynamicObject entry = entries.addNew();
                        entry.set("bizapp", PermData.ref("bos_devportal_bizapp", app.getKey()));
                        DynamicObject entityRef = PermData.ref("bos_entityobject", entity.getKey());
                        entityRef.set("number", entity.getKey());
                        entry.set("entity", entityRef);
                        entry.set("permitem", PermData.ref("perm_permitem", permItem));
                    } else if (!add && existing != null) {
                        entries.remove(existing);
                    }
                }
            }
        }
        Store.save(rolePerm);
        return true;
    }

    public static List<Long> getUsersByRoleID(String roleId) {
        return PermData.usersOfRole(roleId);
    }

    /** App id -> entity numbers that the roles' function permissions cover. */
    public static Map<String, List<String>> getAppEntityByRoleSet(Set<String> roleIds) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (DynamicObject rolePerm : Store.find("perm_roleperm", new QFilter[] {new QFilter("roleid", "in", roleIds)}, null, -1)) {
            for (DynamicObject entry : rolePerm.getDynamicObjectCollection("roleperm")) {
                String app = Values.toText(entry.get("bizapp"));
                String entity = Values.toText(entry.get("entity"));
                if (app == null || entity == null) {
                    continue;
                }
                List<String> entities = result.computeIfAbsent(app, k -> new ArrayList<>());
                if (!entities.contains(entity)) {
                    entities.add(entity);
                }
            }
        }
        return result;
    }

    /** Whether one of the user's valid, enabled roles grants the permission item on the entity of the app. */
    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        Set<String> roleIds = PermData.roleIdsOfUser(userId);
        if (roleIds.isEmpty()) {
            return false;
        }
        for (DynamicObject rolePerm : Store.find("perm_roleperm", new QFilter[] {new QFilter("roleid", "in", roleIds)}, null, -1)) {
            Iterator<DynamicObject> entries = rolePerm.getDynamicObjectCollection("roleperm").iterator();
            while (entries.hasNext()) {
                DynamicObject entry = entries.next();
                if (Values.same(entry.get("bizapp"), appId) && Values.same(entry.get("entity"), entityNumber)
                    && Values.same(entry.get("permitem"), permItemId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** An admin user is a member of an admin group. */
    public static boolean isAdminUser(long userId) {
        return Store.exists("perm_useradmingroup", new QFilter("user", "=", userId));
    }
}
