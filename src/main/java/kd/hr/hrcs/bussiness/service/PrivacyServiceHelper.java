/*
 * Wraps the queries and the save behind privacy data retention. It loads a privacy object role and
 * its retention periods by role number, and reads the data subjects of a business entity with
 * their retention start field. It also lists and saves retained-due entries. The entity numbers
 * other than hrpi_employee come from the implemented PrivacyConstants interface.
 */
package kd.hr.hrcs.bussiness.service;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.PrivacyConstants;

/**
 * 隐私数据服务：隐私对象角色、角色留存期、留存期数据主体与留存未决
 */
public class PrivacyServiceHelper implements PrivacyConstants {

    /**
     * The only entity whose subjects also carry a person reference.
     */
    private static final String ENTITY_EMPLOYEE = "hrpi_employee";

    private PrivacyServiceHelper() {
    }

    /**
     * 按编码取隐私对象角色（含条件分录），没有时为 null
     */
    public static DynamicObject getPrivacyObjectRole(String dataRoleNumber) {
        // The match is on number, so one role is expected per number.
        return new HRBaseServiceHelper(ENTITY_PRIVACY_OBJECT).loadDynamicObject(new QFilter("number", "=", dataRoleNumber));
    }

    /**
     * 隐私对象角色的留存期设置（表头业务应用，分录为角色业务分类及留存期）
     */
    public static DynamicObject[] getRetentionPeriod(String dataRoleNumber) {
        // One role can have several retention settings, so this returns an array rather than a
        // single object.
        return new HRBaseServiceHelper(ENTITY_RETENTION_PERIOD).loadDynamicObjectArray(
                new QFilter[]{new QFilter("privacyobject.number", "=", dataRoleNumber)});
    }

    /**
     * 查询业务对象的数据主体：主键、留存起始字段，员工另取其人员
     */
    public static DynamicObjectCollection queryDataSubject(String entityNumber, String startDateField, QFilter[] filters) {
        // For the employee entity the person is also read: startDateField "createtime" gives
        // "id,person,createtime" there and "id,createtime" elsewhere. The field name is joined
        // into the select as given, so it must exist on the entity.
        String selectFields = ENTITY_EMPLOYEE.equals(entityNumber) ? "id,person," + startDateField : "id," + startDateField;
        return new HRBaseServiceHelper(entityNumber).queryOriginalCollection(selectFields, filters);
    }

    /**
     * 已在留存未决中的 业务应用_数据主体 键
     */
    public static List<String> getRetainedDuePersonKeys() {
        // An empty filter array reads every retained-due row.
        DynamicObjectCollection rows = new HRBaseServiceHelper(ENTITY_RETAINED_DUE)
                .queryOriginalCollection("bizappid,datasubjectid", new QFilter[0]);
        // The key joins app and subject with an underscore, so app 12 and subject 34 give "12_34".
        // Locale.ROOT keeps the format independent of the server's locale.
        return rows.stream()
                .map(row -> String.format(Locale.ROOT, "%s_%s", row.getString("bizappid"), row.getString("datasubjectid")))
                .collect(Collectors.toList());
    }

    /**
     * 保存到留存未决
     */
    public static void saveRetainedDuePerson(DynamicObjectCollection retainedColls) {
        // Null or empty input returns without any database call.
        if (retainedColls == null || retainedColls.isEmpty()) {
            return;
        }
        new HRBaseServiceHelper(ENTITY_RETAINED_DUE).save(retainedColls);
    }
}
