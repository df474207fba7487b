/*
 * Maps the five role-template codes, which the import service also uses as keys for its per-sheet
 * loggers and counts, to localized sheet names, and resolves sheet names back to codes. The
 * constants ending in F are the keys under which failure counts are published. getRoleTlpMap
 * builds a new LinkedHashMap on every call, so its iteration order is the declaration order and
 * each caller gets its own instance.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 角色权限初始化业务对象
 */
public class PermRoleTemplateFieldMap {

    // 角色列表
    public static final String ROLE_LIST = "importRoleList";
    // 角色功能权限
    public static final String ROLE_FUNC_PERM = "importRoleFunc";
    // 角色维度
    public static final String ROLE_DIM = "importRoleDim";
    // 角色数据范围
    public static final String ROLE_DATA_RANGE = "importRoleDataRange";
    // 角色字段权限
    public static final String ROLE_FIELD = "importRoleFp";
    // 角色列表-失败情况下载
    public static final String ROLE_LIST_FAILED = "importRoleListF";
    // 角色功能权限-失败情况下载
    public static final String ROLE_FUNC_PERM_FAILED = "importRoleFuncF";
    // 角色维度-失败情况下载
    public static final String ROLE_DIM_FAILED = "importRoleDimF";
    // 角色数据范围-失败情况下载
    public static final String ROLE_DATA_RANGE_FAILED = "importRoleDataRangeF";
    // 角色字段权限-失败情况下载
    public static final String ROLE_FIELD_FAILED = "importRoleFpF";

    /**
     * Reloads all five resource strings on each call, mapping template code to localized sheet
     * name.
     */
    private static Map<String, String> getRoleTlpMap() {
        Map<String, String> templateNameMap = new LinkedHashMap<>(5);
        templateNameMap.put(ROLE_LIST, ResManager.loadKDString("角色基本信息", "PermSheetHelper_91", "hrmp-hrcs-formplugin"));
        templateNameMap.put(ROLE_FUNC_PERM, ResManager.loadKDString("角色功能权限", "PermSheetHelper_92", "hrmp-hrcs-formplugin"));
        templateNameMap.put(ROLE_DIM, ResManager.loadKDString("角色维度", "PermSheetHelper_93", "hrmp-hrcs-formplugin"));
        templateNameMap.put(ROLE_DATA_RANGE, ResManager.loadKDString("角色数据范围", "PermSheetHelper_94", "hrmp-hrcs-formplugin"));
        templateNameMap.put(ROLE_FIELD, ResManager.loadKDString("角色字段权限", "PermSheetHelper_95", "hrmp-hrcs-formplugin"));
        return templateNameMap;
    }

    /**
     * 根据模板标识获取模板名称(sheet名称）
     *
     * @param templateCode 模板编码
     * @return 模板名称
     */
    public static String getRoleTemplateName(String templateCode) {
        // Returns null for a code that is not one of the five role codes.
        return getRoleTlpMap().get(templateCode);
    }

    public static Map<String, String> getRoleTemplateNames() {
        return getRoleTlpMap();
    }

    /**
     * Reverse lookup by substring: returns the first code, in insertion order, whose name contains
     * sheetName, or null if none does. A name cut to 31 characters by dealSheetName still matches,
     * because it is a prefix of the full name.
     */
    public static String getRoleTemplateSheetName(String sheetName) {
        for (Map.Entry<String, String> entry : getRoleTlpMap().entrySet()) {
            if (entry.getValue().contains(sheetName)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
