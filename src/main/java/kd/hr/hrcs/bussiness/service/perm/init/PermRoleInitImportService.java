/*
 * Publishes the progress of the role-permission template import into the form's page cache as JSON
 * under "Cached_Import_Logger". The constructor takes per-sheet loggers and row counts, keyed by
 * the PermRoleTemplateFieldMap codes, together with the view that supplies the cache.
 * feedbackProgress reads the JSON already cached and turns finishCount and totalCount into a
 * percentage. On completion it also writes the succeeded and failed counts for each of the five
 * role sheets. containsValue and dealSheetName help match workbook sheet names to the localized
 * template names.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 角色权限初始化数据导入 - 模板
 */
public class PermRoleInitImportService {

    /**
     * True when at least one localized role template name contains sheetName as a substring; a
     * null sheetName throws from String.contains.
     */
    public boolean containsValue(String sheetName){
        long count = PermRoleTemplateFieldMap.getRoleTemplateNames().values().stream().filter(v -> v.contains(sheetName)).count();
        return count > 0;
    }

    /**
     * 记录每张sheet的错误信息
     */
    private Map<String, ImportLogger> importLoggerMap;

    /**
     * 记录每张sheet的结果信息
     */
    private Map<String, Integer> countMap;

    /**
     * 记录导入总进度
     */
    private int totalCount = 0;
    /**
     * 记录导入完成进度
     */
    private int finishCount = 0;

    private IFormView view;

    /**
     * Both maps need an entry for each of the five role template codes before
     * feedbackProgress(true, ...) runs, because those entries are dereferenced or unboxed there.
     */
    public PermRoleInitImportService(Map<String, ImportLogger> importLoggerMap, Map<String, Integer> countMap, IFormView view) {
        this.importLoggerMap = importLoggerMap;
        this.countMap = countMap;
        this.view = view;
    }

    /**
     * Leaves the view and maps null, so only the sheet-name helpers can be used; feedbackProgress
     * would fail at view.getService.
     */
    public PermRoleInitImportService() {
    }

    /**
     * Truncates to the 31-character sheet-name limit; for example, a 40-character name keeps its
     * first 31 characters and a 20-character name is returned unchanged.
     */
    public String dealSheetName(String sheetName) {
        // sheet名称最多31个字符
        if (sheetName.length() > 31) {
            return sheetName.substring(0, 31);
        }
        return sheetName;
    }

    /**
     * 进度条
     *
     * @param complete  完成
     * @param allErrUrl 导入错误文件下载地址
     */
    public void feedbackProgress(boolean complete, String allErrUrl) {

        IPageCache cache = view.getService(IPageCache.class);
        String cachedLogStr = cache.get("Cached_Import_Logger");
        // Starting from the cached JSON keeps the previously published progress, which the 25%
        // rule below compares against.
        JSONObject map = StringUtils.isNotBlank(cachedLogStr) ? JSON.parseObject(cachedLogStr) : new JSONObject();
        // An import with no counted rows would otherwise divide by zero.
        if (totalCount == 0) {
            totalCount = 1;
        }
        // Integer division rounds down: 3 finished of 8 gives 300 / 8 = 37.
        int progress = (finishCount * 100) / totalCount;
        // Shows 25 only when the new value rises above the cached one and is at most 10; cached 0
        // with computed 5 becomes 25, while computed 0 stays 0.
        if (progress > map.getIntValue("progress") && progress <= 10) {
            progress = 25;  // 初始阶段固定显示25%
        }

        // Holds the bar at 90 until the caller passes complete, so it never reads 100 while work
        // is still running.
        if (progress >= 99 && !complete) {
            progress = 90;
        }

        if (progress >= 99) {
            progress = 100;
        }

        if (complete) {
            progress = 100;
        }

        map.put("progress", progress);
        map.put("total", totalCount);
        // The overall succeed and failed fields are always written as 0; the real outcome is
        // carried in the per-sheet keys added on completion.
        map.put("succeed", 0);
        map.put("failed", 0);
        map.put("allErrFileUrl", allErrUrl);//导入错误下载文件地址
        map.put("complete", complete);
        map.put("userEndTime", String.valueOf(System.currentTimeMillis()));

        if (complete) {
            // Failures are the number of log entries for the sheet, and successes are the sheet's
            // row count minus that, floored at 0; 10 rows with 3 logs give 7 and 3, while 2 rows
            // with 5 logs give 0 and 5.
            int roleListFailed = importLoggerMap.get(PermRoleTemplateFieldMap.ROLE_LIST).getLogCache().size();
            int roleListSucceed = countMap.get(PermRoleTemplateFieldMap.ROLE_LIST) - roleListFailed;
            roleListSucceed = Math.max(roleListSucceed, 0);

            int roleFuncFailed = importLoggerMap.get(PermRoleTemplateFieldMap.ROLE_FUNC_PERM).getLogCache().size();
            int roleFuncSucceed = countMap.get(PermRoleTemplateFieldMap.ROLE_FUNC_PERM) - roleFuncFailed;
            roleFuncSucceed = Math.max(roleFuncSucceed, 0);

            int roleDimFailed = importLoggerMap.get(PermRoleTemplateFieldMap.ROLE_DIM).getLogCache().size();
            int roleDimSucceed = countMap.get(PermRoleTemplateFieldMap.ROLE_DIM) - roleDimFailed;
            roleDimSucceed = Math.max(roleDimSucceed, 0);

            int roleDataRangeFailed = importLoggerMap.get(PermRoleTemplateFieldMap.ROLE_DATA_RANGE).getLogCache().size();
            int roleDataRangeSucceed = countMap.get(PermRoleTemplateFieldMap.ROLE_DATA_RANGE) - roleDataRangeFailed;
            roleDataRangeSucceed = Math.max(roleDataRangeSucceed, 0);

            int fieldFailed = importLoggerMap.get(PermRoleTemplateFieldMap.ROLE_FIELD).getLogCache().size();
            int fieldSucceed = countMap.get(PermRoleTemplateFieldMap.ROLE_FIELD) - fieldFailed;
            fieldSucceed = Math.max(fieldSucceed, 0);

            // Succeeded counts are stored under the template codes, and failed counts under the
            // matching keys that end in F.
            map.put(PermRoleTemplateFieldMap.ROLE_LIST, roleListSucceed);
            map.put(PermRoleTemplateFieldMap.ROLE_FUNC_PERM, roleFuncSucceed);
            map.put(PermRoleTemplateFieldMap.ROLE_DIM, roleDimSucceed);
            map.put(PermRoleTemplateFieldMap.ROLE_DATA_RANGE, roleDataRangeSucceed);
            map.put(PermRoleTemplateFieldMap.ROLE_FIELD, fieldSucceed);
            map.put(PermRoleTemplateFieldMap.ROLE_LIST_FAILED, roleListFailed);
            map.put(PermRoleTemplateFieldMap.ROLE_FUNC_PERM_FAILED, roleFuncFailed);
            map.put(PermRoleTemplateFieldMap.ROLE_DIM_FAILED, roleDimFailed);
            map.put(PermRoleTemplateFieldMap.ROLE_DATA_RANGE_FAILED, roleDataRangeFailed);
            map.put(PermRoleTemplateFieldMap.ROLE_FIELD_FAILED, fieldFailed);
        }
        // The whole map is re-serialized and saved, so every key read at the start is written back
        // along with the new ones.
        cachedLogStr = JSON.toJSONString(map);
        cache.put("Cached_Import_Logger", cachedLogStr);
        cache.saveChanges();
    }
}
