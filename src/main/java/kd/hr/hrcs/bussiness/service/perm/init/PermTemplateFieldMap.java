/*
 * Maps the four user-permission template codes to localized sheet names, in a fixed order, and
 * resolves sheet names back to codes. It also declares one enum per sheet, whose constants carry
 * the key string of each column. Small helpers turn the localized cell texts for "custom range"
 * and "allowed"/"not allowed" into flags or codes. The constants ending in F name the keys for
 * failure counts, as in the role template map.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 权限初始化业务对象
 */
public class PermTemplateFieldMap {

    // 用户角色
    public static final String USER_ROLE = "importUserR";
    // 用户自定义角色数据规则
    public static final String USER_DATA_RULE = "importUserDr";
    // 用户自定义角色基础资料数据范围
    public static final String USER_BD_RULE = "importUserBD";
    // 用户自定义角色字段权限
    public static final String USER_FIELD = "importUserFp";
    // 用户角色-失败情况下载
    public static final String USER_ROLE_FAILED = "importUserRF";
    // 用户自定义角色数据规则-失败情况下载
    public static final String USER_DATA_RULE_FAILED = "importUserDrF";
    // 用户自定义角色基础资料数据范围-失败情况下载
    public static final String USER_BD_RULE_FAILED = "importUserBDF";
    // 用户自定义角色字段权限-失败情况下载
    public static final String USER_FIELD_FAILED = "importUserFpF";

    /**
     * 用户角色表字段枚举
     *
     */
    public enum UserRole{
        /**
         * Columns of the user-role sheet, each paired with the lowercase key returned by getKey.
         */
        user_num("usernum"),user_name("username"), org_num("orgnum"),org_name("orgname"),
        role_num("rolenum"), role_name("rolename"),start_time("starttime"), end_time("endtime"),
        data_scope("datascope"), bu_type("butype"),bu_org("buorg");
        private String key;
        public String getKey() {
            return key;
        }
        /**
         * Changes the key on the enum constant itself, which every use of that constant shares for
         * the life of the JVM.
         */
        public void setKey(String key) {
            this.key = key;
        }
        UserRole(String key) { this.key = key; }
    }

    /**
     * 用户自定义角色数据规则表字段枚举
     *
     */
    public enum UserDr {
        // 用户编码,用户名称,组织编码,组织名称,角色编码,角色名称,应用编码,应用名称,实体编码,实体名称,功能权限,数据规则编码,数据规则名称
        user_num("usernum"),user_name("username"), org_num("orgnum"),org_name("orgname"),
        /**
         * Shares the user, org and role columns with the user-role sheet, then adds app, entity,
         * permission and data-rule columns.
         */
        role_num("rolenum"), role_name("rolename"), app_num("appnum"), app_name("appname"),
        entity_num("entitynum"), entity_name("entityname"), perm("perm"), rule_num("rulenum"), rule_name("rulename");
        private String key;
        public String getKey() {
            return key;
        }
        public void setKey(String key) {
            this.key = key;
        }
        UserDr(String key) {
            this.key = key;
        }
    }

    /**
     * 用户自定义角色基础资料数据范围表字段枚举
     *
     */
    public enum UserBD {
        /**
         * Like the data-rule sheet, but with the base-data property and name columns ahead of the
         * rule columns.
         */
        user_num("usernum"),user_name("username"), org_num("orgnum"),org_name("orgname"),
        role_num("rolenum"), role_name("rolename"),app_num("appnum"), app_name("appname"),
        entity_num("entitynum"), entity_name("entityname"),bd_prop("basedataprop"),bd_name("basedataname"), rule_num("rulenum"), rule_name("rulename");

        private String key;
        public String getKey() {
            return key;
        }
        public void setKey(String key) {
            this.key = key;
        }
        UserBD(String key) { this.key = key; }
    }

    /**
     * 用户自定义角色字段权限表字段枚举
     *
     */
    public enum UserField {
        /**
         * Ends with view and edit columns, whose cell texts getFieldCustomEnable converts to
         * booleans.
         */
        user_num("usernum"),user_name("username"), org_num("orgnum"),org_name("orgname"),
        role_num("rolenum"), role_name("rolename"), app_num("appnum"), app_name("appname"),
        entity_num("entitynum"), entity_name("entityname"),field_prop("fieldprop"),field_name("fieldname"), view("view"), edit("edit");

        private String key;
        public String getKey() {
            return key;
        }
        public void setKey(String key) {
            this.key = key;
        }
        UserField(String key) { this.key = key; }
    }

    /**
     * Each call rebuilds the four entries in insertion order, with code as key and localized name
     * as value.
     */
    private static Map<String, String> getTlpMap() {
        Map<String, String> templateNameMap = new LinkedHashMap<>(4);
        templateNameMap.put(USER_ROLE, ResManager.loadKDString("用户角色", "PermSheetHelper_1", "hrmp-hrcs-formplugin"));
        templateNameMap.put(USER_DATA_RULE, ResManager.loadKDString("用户自定义角色数据规则", "PermSheetHelper_2", "hrmp-hrcs-formplugin"));
        templateNameMap.put(USER_BD_RULE, ResManager.loadKDString("用户自定义角色基础资料数据范围", "PermSheetHelper_3", "hrmp-hrcs-formplugin"));
        templateNameMap.put(USER_FIELD, ResManager.loadKDString("用户自定义角色字段权限", "PermSheetHelper_4", "hrmp-hrcs-formplugin"));
        return templateNameMap;
    }

    /**
     * 根据模板标识获取模板名称(sheet名称）
     *
     * @param templateCode 模板编码
     * @return 模板名称
     */
    public static String getTemplateName(String templateCode) {
        // Returns null for any code outside the four user templates.
        return getTlpMap().get(templateCode);
    }

    public static Map<String, String> getTemplateNames() {
        return getTlpMap();
    }

    /**
     * Returns the first code whose name contains sheetName. With the default texts, "用户自定义角色字段"
     * appears only in the fourth name and so resolves to USER_FIELD. A short fragment such as "角色"
     * matches the first entry, USER_ROLE.
     */
    public static String getTemplateSheetName(String sheetName) {
        for (Map.Entry<String, String> entry : getTlpMap().entrySet()) {
            if (entry.getValue().contains(sheetName)){
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * True only on an exact match with the localized "custom range" text; null or any other text
     * gives false.
     */
    public static boolean getCustomEnable(String name){
        if (ResManager.loadKDString("自定义范围", "PermSheetHelper_24", "hrmp-hrcs-formplugin").equals(name)) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * 导入自定义，返回值
     * @param name 范围名称
     * @return  自定义导入值  1 自定义范围 0 其他
     */
    public static String getCustom(String name){
        // Uses the same exact-match test as getCustomEnable but returns "1" or "0" as a string.
        String result = "0";
        if (ResManager.loadKDString("自定义范围", "PermSheetHelper_24", "hrmp-hrcs-formplugin").equals(name)) {
            result = "1";
        }else{
            result = "0";
        }
        return result;
    }

    /**
     * 设置是否可用
     * @param name 允许/不允许
     * @return 是否可用
     */
    public static boolean getFieldCustomEnable(String name){
        // An exact "not allowed" text gives false and an exact "allowed" text gives true; anything
        // else, null included, also gives false.
        if (ResManager.loadKDString("不允许", "PermSheetHelper_58", "hrmp-hrcs-formplugin").equals(name)) {
            return false;
        }else{

            return ResManager.loadKDString("允许", "PermSheetHelper_57", "hrmp-hrcs-formplugin").equals(name);
        }
    }

}
