// Host stand-in part: the platform's permission data as rows of the entity store, shared by the
// permission service stand-ins. Roles are rows of "perm_role" {id, number, name, enable, ...};
// role members of "perm_userrole" {user, role, org, includesuborg, starttime, endtime};
// function permissions of "perm_roleperm" {roleid, roleperm: [{bizapp, entity, permitem}]};
// admin group members of "perm_useradmingroup" {user, usergroup}.
package host;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class PermData {
    private PermData() {
    }

    /** A reference to a row of an entity: an object of that entity's type holding the id. */
    public static DynamicObject ref(String entity, Object id) {
        DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        ref.set("id", id);
        return ref;
    }

    /** Whether a role member row is valid now (no start or end means open). */
    public static boolean validNow(DynamicObject userRole) {
        Date now = new Date();
        Date start = userRole.getDate("starttime");
        Date end = userRole.getDate("endtime");
        return (start == null || !start.after(now)) && (end == null || !end.before(now));
    }

    /** The ids of the enabled roles a user is a valid member of. */
    public static Set<String> roleIdsOfUser(long userId) {
        Set<String> roleIds = new LinkedHashSet<>();
        for (DynamicObject row : Store.find("perm_userrole", new QFilter[] {new QFilter("user", "=", userId)}, null, -1)) {
            if (validNow(row) && !Values.isEmpty(row.get("role.id"))) {
                roleIds.add(row.getString("role.id"));
            }
        }
        Set<String> enabled = new LinkedHashSet<>();
        for (String roleId : roleIds) {
            DynamicObject role = Store.findById("perm_role", roleId);
            if (role != null && (Values.isEmpty(role.get("enable")) || Values.toBoolean(role.get("enable")))) {
                enabled.add(roleId);
            }
        }
        return enabled;
    }

    /** The distinct users that are members of a role. */
    public static List<Long> usersOfRole(String roleId) {
        Set<Long> users = new LinkedHashSet<>();
        for (DynamicObject row : Store.find("perm_userrole", new QFilter[] {new QFilter("role", "=", roleId)}, null, -1)) {
            Long user = Values.toLong(row.get("user.id"));
            if (user != null) {
                users.add(user);
            }
        }
        return new ArrayList<>(users);
    }
}
