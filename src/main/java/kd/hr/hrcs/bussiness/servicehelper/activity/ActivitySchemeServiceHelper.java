/*
 * Reads activity schemes from hrcs_activityscheme and picks out, from a scheme's actschemeentry
 * rows, the row of one activity by comparing the id of the row's activity reference. The
 * number-and-version lookup returns the scheme with only that activity's rows left. The theme
 * lookup reads tasktheme from a scheme the caller already holds. The task configuration lookup
 * loads a scheme by id and returns the first actinfo row of the matching entry. Each lookup
 * returns null when the scheme or the activity row is absent.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 活动方案：方案按编号和版本区分，每个方案分录配置一个活动（任务主题、任务配置、插件、字段映射）
 */
public class ActivitySchemeServiceHelper {

    private static final String ENTITYNAME_SCHEME = "hrcs_activityscheme";

    private ActivitySchemeServiceHelper() {
    }

    /**
     * 按编号和版本获取活动方案
     */
    public static DynamicObject getByNumberAndVersion(String selectProperties, String number, String version) {
        // Both filters apply together, so a number that has several versions yields only the row
        // of the given version.
        return new HRBaseServiceHelper(ENTITYNAME_SCHEME).queryOne(selectProperties, new QFilter[]{
                new QFilter("number", "=", number), new QFilter("version", "=", version)});
    }

    /**
     * 按编号和版本获取活动方案，方案分录只保留该活动的分录；方案中没有该活动时为空
     */
    public static DynamicObject getByNumberAndVersionAndActivityId(String selectProperties, String number,
            String version, Long activityId) {
        DynamicObject scheme = getByNumberAndVersion(selectProperties, number, version);
        if (scheme == null) {
            return null;
        }
        DynamicObjectCollection entries = scheme.getDynamicObjectCollection("actschemeentry");
        // Non-matching rows are gathered during the loop and removed after it, because removing
        // from the collection while iterating over it would disturb the iteration.
        List<DynamicObject> others = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            if (!isActivity(entry, activityId)) {
                others.add(entry);
            }
        }
        entries.removeAll(others);
        // Emptiness is checked after the removal, so a scheme with no row for the activity,
        // including a call with a null activityId, yields null rather than a scheme without
        // entries.
        return entries.isEmpty() ? null : scheme;
    }

    /**
     * 活动方案中该活动的任务主题
     */
    public static String transformActivityTheme(DynamicObject actScheme, Long activityId) {
        if (actScheme == null) {
            return null;
        }
        // The first matching row wins; if an activity appeared in two rows, the later rows' themes
        // are never read.
        for (DynamicObject entry : actScheme.getDynamicObjectCollection("actschemeentry")) {
            if (isActivity(entry, activityId)) {
                return entry.getString("tasktheme");
            }
        }
        return null;
    }

    /**
     * 活动方案中该活动的任务配置（流转参数、是否校验处理人、活动业务对象）
     */
    public static DynamicObject getTaskConfigByIdAndActivityId(Long schemeId, Long activityId) {
        // Loads the scheme by its primary key rather than by number and version, so the caller
        // needs the scheme id.
        DynamicObject scheme = new HRBaseServiceHelper(ENTITYNAME_SCHEME).loadSingle(schemeId);
        if (scheme == null) {
            return null;
        }
        for (DynamicObject entry : scheme.getDynamicObjectCollection("actschemeentry")) {
            DynamicObjectCollection actInfo = entry.getDynamicObjectCollection("actinfo");
            // A matching row with an empty actinfo is passed over and the search goes on, so a
            // later row for the same activity can still supply the configuration.
            if (isActivity(entry, activityId) && !actInfo.isEmpty()) {
                return actInfo.get(0);
            }
        }
        return null;
    }

    private static boolean isActivity(DynamicObject entry, Long activityId) {
        DynamicObject activity = entry.getDynamicObject("activity");
        // A null activityId never matches, and an entry with no activity reference is skipped
        // instead of throwing.
        return activity != null && activityId != null && activityId.equals(activity.getLong("id"));
    }
}
