// Stand-in for the platform's permission form utilities: the standard black list of fields that
// field permissions may not control (rows of "perm_fieldblacklist" {entitynum, fieldkey}).
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class PermFormCommonUtil {
    private PermFormCommonUtil() {
    }

    public static List<String> getFieldKeysFromStdBlackList(String entityNum) {
        List<String> keys = new ArrayList<>();
        for (DynamicObject row : Store.find("perm_fieldblacklist", new QFilter[] {new QFilter("entitynum", "=", entityNum)}, null, -1)) {
            keys.add(row.getString("fieldkey"));
        }
        return keys;
    }
}
