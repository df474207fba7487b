/*
 * Turns a role's hrcs_rolefield rows into field permission models, grouped per app and entity.
 * Each row adds one FieldPermModel per fieldpermentry row to the UserRoleFieldPermInfo of its key.
 * Each model carries the field name and its ban-read and ban-write flags.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;

/**
 * The field rules of roles as the role pages list them.
 */
public class HRListFieldPermServiceHelper {

    private HRListFieldPermServiceHelper() {
    }

    /**
     * A role's field rules from hrcs_rolefield, keyed "appId@entityNumber"; an app or entity that
     * is given limits them to it.
     */
    public static Map<String, UserRoleFieldPermInfo> getRoleFieldPermInfoFromDatabase(String appId, String entityNum,
                                                                                      String roleId) {
        // The role condition is always applied. The app and entity conditions are added only for
        // non-empty arguments, so passing both empty returns all of the role's rules.
        List<QFilter> filters = Lists.newArrayList(new QFilter("role", "=", roleId));
        if (HRStringUtils.isNotEmpty(appId)) {
            filters.add(new QFilter("app", "=", appId));
        }
        if (HRStringUtils.isNotEmpty(entityNum)) {
            filters.add(new QFilter("entitytype", "=", entityNum));
        }
        DynamicObject[] roleFields = new HRBaseServiceHelper("hrcs_rolefield")
            .loadDynamicObjectArray(filters.toArray(new QFilter[0]));
        Map<String, UserRoleFieldPermInfo> result = Maps.newHashMapWithExpectedSize(roleFields.length);
        for (DynamicObject roleField : roleFields) {
            // Rows that share a key are merged: two rows for app A1 and entity E1 both land under
            // A1@E1, and their fields are appended to one info rather than replacing each other.
            String key = roleField.getString("app.id") + "@" + roleField.getString("entitytype.id");
            UserRoleFieldPermInfo info = result.computeIfAbsent(key, k -> {
                UserRoleFieldPermInfo newInfo = new UserRoleFieldPermInfo();
                // The list is created together with the info because the loop below appends to it
                // directly through the getter.
                newInfo.setFieldPermModelList(Lists.newArrayList());
                return newInfo;
            });
            for (DynamicObject entry : roleField.getDynamicObjectCollection("fieldpermentry")) {
                FieldPermModel field = new FieldPermModel();
                field.setFiledNum(entry.getString("fieldname"));
                field.setIsBanRead(entry.getBoolean("isbanread"));
                field.setIsBanWrite(entry.getBoolean("isbanwrite"));
                info.getFieldPermModelList().add(field);
            }
        }
        return result;
    }
}
