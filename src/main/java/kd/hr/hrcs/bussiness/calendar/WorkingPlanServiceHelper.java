/*
 * Builds and stores working-plan records and turns a working plan into calendar data for display.
 * A plan's weekly or cyclic working-time pattern, its holiday rows and its special-date rows are
 * loaded. Holidays are expanded into comma-joined yyyy-MM-dd strings within a period, then sorted,
 * grouped into ranges, merged when they overlap or touch, and stretched over adjoining special
 * non-working days. getCalendarData and getShowForm hand these lists to a calendar view, while
 * getCalendarDataWithDay resolves each day of a window to one type code, with holidays overriding
 * special dates and special dates overriding the pattern. Working-hours summaries are read through
 * the form view's page cache when a view is given, else from the database, and the copy helpers
 * move fields between a plan record, its scope record and a form model in a direction chosen by a
 * flag.
 */
package kd.hr.hrcs.bussiness.calendar;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.inte.api.IInteService;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Has no mutable static fields; state lives in the database, the form view's page cache, and the
 * maps and collections callers pass in, several of which its methods change in place.
 */
public class WorkingPlanServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(WorkingPlanServiceHelper.class);

    private static final char MONTH_CHINESE = 0x6708;

    /**
     * Every date string built or parsed in this class uses this pattern, so the date maps
     * exchanged with callers hold zero-padded year-month-day text.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Keys of each range map: RANGE_TYPE holds the holiday name or the joined names of a merged
     * run, RANGE_HOLIDAY_TYPE the holiday type code; rangeStart and rangeEnd sit beside them as
     * literal keys.
     */
    private static final String RANGE_TYPE = "rangeType";

    private static final String RANGE_HOLIDAY_TYPE = "rangeHolidayType";

    /**
     * Treats the argument as seconds: dividing by 60 gives minutes, the remainder by 60 gives the
     * minute, and the quotient by 60, wrapped at 24, gives the hour. So 30600 becomes 510 minutes,
     * formatted as 08:30, and 90000 becomes 1500 minutes, hour 25 wrapped to 01:00.
     */
    private static String workingHourIntToStr(int time) {
        time /= 60;
        int minute = time % 60;

        int hour = (time / 60) % 24;

        return String.format("%02d:%02d", hour, minute);
    }

    /**
     * Returns the hours summary text for a working_hours id, or null for a blank id. With no view
     * it reads the database on every call; with a view it keys the page cache by the bare id
     * string, so every caller on the same page shares one entry per id.
     */
    public static String getWorkingHoursStr(IFormView view, String hoursId) {
        if (StringUtils.isBlank(hoursId)) {
            return null;
        }

        if (null == view) {
            // hoursId must be a decimal id; Long.valueOf throws NumberFormatException otherwise.
            return getWorkingHoursFromDb(Long.valueOf(hoursId));
        }

        String workingHours = view.getPageCache().get(hoursId);
        // A blank cached value counts as missing, so a record whose summary is itself blank is
        // read from the database again on every call.
        if (StringUtils.isBlank(workingHours)) {
            // cache 失效则从 DB 获取
            workingHours = getWorkingHoursFromDb(Long.valueOf(hoursId));
            view.getPageCache().put(hoursId, workingHours);
        }

        return workingHours;
    }

    private static String getWorkingHoursFromDb(Long hoursId) {
        DynamicObject hoursObject = getWorkHoursObj(hoursId);

        return hoursObject.getString("hourssummary");
    }

    /**
     * The selector names the fields callers here read; getWorkingHoursFromDb uses only
     * hourssummary from the result.
     */
    public static DynamicObject getWorkHoursObj(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "working_hours",
                "number,entryentity.starttime,entryentity.endtime,hourssummary,hours");
    }

    /**
     * Loads the whole working_plan record with no field list; the calendar methods read its dates,
     * working time and both entry collections from it.
     */
    public static DynamicObject getWorkingPlanFromPlatform(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "working_plan");
    }

    /**
     * Answers whether some working_plan other than wpId has property equal to value, as a
     * uniqueness check. A null or non-positive wpId, as for a record not yet saved, drops the id
     * exclusion so every record is compared.
     */
    public static boolean isExistsOtherWorkingPlan(String property, String value, Long wpId) {
        QFilter qFilter = new QFilter(property, "=", value);
        if (wpId != null && wpId > 0) {
            qFilter.and("id", "!=", wpId);
        }

        return QueryServiceHelper.exists("working_plan", new QFilter[]{qFilter});
    }

    /**
     * Builds an unsaved working_plan object with a fresh id from the ORM id generator, reused as
     * masterid, enabled, status C, and the current user as creator and modifier; nothing reaches
     * the database until saveWorkingPlanObj is called with it.
     */
    public static DynamicObject newWorkingPlanObj() {
        HRBaseServiceHelper workingPlan = new HRBaseServiceHelper("working_plan");

        Long logPkId = ORM.create().genLongId("working_plan");

        DynamicObject wpObj = workingPlan.generateEmptyDynamicObject();
        wpObj.set("id", logPkId);
        wpObj.set("masterid", logPkId);
        wpObj.set("enable", "1");
        wpObj.set("status", "C");
        wpObj.set("creator", RequestContext.get().getCurrUserId());
        wpObj.set("modifier", RequestContext.get().getCurrUserId());

        return wpObj;
    }

    public static void saveWorkingPlanObj(DynamicObject wpObj) {
        HRBaseServiceHelper workingPlan = new HRBaseServiceHelper("working_plan");

        workingPlan.saveOne(wpObj);
    }

    /**
     * Deletes every working_plan whose id is in ids and returns the value deleteByFilter reports.
     * Scope rows keyed by wpid are not touched here; deleteScopeObj removes those by plan id.
     */
    public static int deleteWorkingPlanObj(Long[] ids) {
        HRBaseServiceHelper wpAll = new HRBaseServiceHelper("working_plan");
        QFilter qFilter = new QFilter("id", "in", ids);
        return wpAll.deleteByFilter(new QFilter[]{qFilter});
    }

    /**
     * Loads only id, enable, name and number for each listed plan.
     */
    public static DynamicObject[] loadWorkingPlanObj(Long[] ids) {
        QFilter qFilter = new QFilter("id", "in", ids);

        return BusinessDataServiceHelper.load("working_plan",
                "id,enable,name,number", new QFilter[]{qFilter});
    }


    /**
     * Returns an empty, unsaved hrcs_workingplanallrange object with no wpid set; the caller fills
     * it, for example through copyScopeValueForWorkingPlan, and stores it with saveScopeObj.
     */
    public static DynamicObject newScopeObj() {
        HRBaseServiceHelper wpAllRange = new HRBaseServiceHelper("hrcs_workingplanallrange");

        return wpAllRange.generateEmptyDynamicObject();
    }

    /**
     * Takes working-plan ids, not scope ids: it deletes every scope row whose wpid is in the
     * array, so one call clears the scopes of several plans.
     */
    public static int deleteScopeObj(long[] ids) {
        HRBaseServiceHelper wpAllRange = new HRBaseServiceHelper("hrcs_workingplanallrange");
        QFilter qFilter = new QFilter("wpid", "in", ids);

        return wpAllRange.deleteByFilter(new QFilter[]{qFilter});
    }

    /**
     * Copies each property that both objects' types declare, except id, so each object keeps its
     * own key. The loop runs over saveScopeObj's properties; forSave true copies entity values
     * into the scope object, false copies scope values back into entityObj. A null on either side
     * makes it a no-op.
     */
    public static void copyScopeValueForWorkingPlan(DynamicObject saveScopeObj, DynamicObject entityObj,
                                                    boolean forSave) {
        if (saveScopeObj == null || entityObj == null) {
            return;
        }
        DataEntityPropertyCollection properties = saveScopeObj.getDataEntityType().getProperties();
        DataEntityPropertyCollection moduleProperties = entityObj.getDataEntityType().getProperties();

        properties.forEach(iDataEntityProperty -> {
            if (moduleProperties.containsKey(iDataEntityProperty.getName()) && !"id"
                    .equals(iDataEntityProperty.getName())) {
                if (forSave) {
                    saveScopeObj.set(iDataEntityProperty.getName(), entityObj.get(iDataEntityProperty.getName()));
                } else {
                    entityObj.set(iDataEntityProperty.getName(), saveScopeObj.get(iDataEntityProperty.getName()));
                }
            }
        });
    }

    /**
     * Copies number, name, start and end dates and country, then the working time, whose layout
     * differs between object types. A localized name is reduced to the current-locale text, or to
     * the value's string form when that locale has none, so destObj receives a plain value.
     */
    public static void copyBasicInfoForWorkingPlan(DynamicObject destObj, DynamicObject sourceObj) {
        destObj.set("number", sourceObj.get("number"));

        Object nameObj = sourceObj.get("name");
        if (nameObj instanceof OrmLocaleValue) {
            OrmLocaleValue nameLocal = (OrmLocaleValue) nameObj;
            destObj.set("name", nameLocal.getLocaleValue() == null ? nameLocal.toString() : nameLocal.getLocaleValue());
        } else {
            destObj.set("name", nameObj);
        }

        destObj.set("startdate", sourceObj.get("startdate"));
        destObj.set("enddate", sourceObj.get("enddate"));
        destObj.set("countryid", sourceObj.get("countryid"));

        // 工作时间
        if (sourceObj.getDataEntityType().getProperties().containsKey("cardentryentity")) {
            // Source keeps working time in rows: only the first row's value is copied, into dest's
            // flat field, and an empty collection leaves dest's working time unchanged.
            DynamicObjectCollection workingTimeColl = sourceObj.getDynamicObjectCollection("cardentryentity");
            if (!workingTimeColl.isEmpty()) {
                DynamicObject workingTime = workingTimeColl.get(0).getDynamicObject("workingtime");
                destObj.set("workingtime", workingTime);
            }
        } else if (destObj.getDataEntityType().getProperties().containsKey("cardentryentity")) {
            // Only dest has rows: the source's flat value goes into the first row, created when
            // none exists, with the plan's start and end as its validity period; later rows are
            // left as they are.
            DynamicObject workingTime = sourceObj.getDynamicObject("workingtime");

            DynamicObjectCollection workingTimeColl = destObj.getDynamicObjectCollection("cardentryentity");
            DynamicObject workingTimeRow = workingTimeColl.isEmpty() ? workingTimeColl.addNew() : workingTimeColl.get(0);
            workingTimeRow.set("validity_startdate", sourceObj.get("startdate"));
            workingTimeRow.set("validity_enddate", sourceObj.get("enddate"));
            workingTimeRow.set("workingtime", workingTime);
        } else {
            // Neither side has rows, so the flat field is copied to the flat field.
            destObj.set("workingtime", sourceObj.get("workingtime"));
        }
    }

    /**
     * Replaces destObj's holiday rows (entryentity2) and special-date rows (entryentity1) with
     * those of sourceObj, keeping each row's id and seq; a null or empty source collection clears
     * the matching dest rows. forSave false prepares a form for display: it also fills hour
     * summaries and changes cell enablement on view, so view must be non-null in that mode.
     */
    public static void copyEntryForWorkingPlan(DynamicObject destObj,
                                               DynamicObject sourceObj,
                                               boolean forSave, IFormView view) {
        if (sourceObj == null || destObj == null) {
            return;
        }

        // 节假日安排
        DynamicObjectCollection holidaySourceRowList = sourceObj.getDynamicObjectCollection("entryentity2");
        DynamicObjectCollection holidayDesc = destObj.getDynamicObjectCollection("entryentity2");

        if (holidaySourceRowList != null && !holidaySourceRowList.isEmpty()) {
            // Cleared before refilling so dest keeps no stale rows; a source row with no holiday1
            // is dropped, so dest can end up shorter than source while the kept rows retain their
            // source seq numbers.
            holidayDesc.clear();
            holidaySourceRowList.forEach(holidayRow -> {
                DynamicObject holidayColObj = holidayRow.getDynamicObject("holiday1");
                if (holidayColObj != null) {
                    DynamicObject descRow = holidayDesc.addNew();

                    descRow.set("seq", holidayRow.get("seq"));
                    descRow.set("id", holidayRow.get("id"));
                    descRow.set("holiday1", holidayColObj);
                }
            });
        } else {
            if (CollectionUtils.isEmpty(holidaySourceRowList)) {
                holidayDesc.clear();
            }
        }

        // 特定日期安排
        DynamicObjectCollection otherSourceRowList = sourceObj.getDynamicObjectCollection("entryentity1");
        DynamicObjectCollection otherDesc = destObj.getDynamicObjectCollection("entryentity1");
        if (otherSourceRowList != null && !otherSourceRowList.isEmpty()) {
            otherDesc.clear();
            otherSourceRowList.forEach(sourceOtherRow -> {
                int seq = sourceOtherRow.getInt("seq");
                String dataType1 = sourceOtherRow.getString("datetype1");

                // Rows with no date type are dropped.
                if (!StringUtils.isEmpty(dataType1)) {
                    DynamicObject descOtherRow = otherDesc.addNew();
                    descOtherRow.set("seq", seq);
                    descOtherRow.set("id", sourceOtherRow.get("id"));
                    descOtherRow.set("date1", sourceOtherRow.get("date1"));
                    // enddate1 exists only on some dest types; when present it mirrors date1,
                    // making each special row a single-day span.
                    if (descOtherRow.getDataEntityType().getProperties().containsKey("enddate1")) {
                        descOtherRow.set("enddate1", sourceOtherRow.get("date1"));
                    }
                    descOtherRow.set("datetype1", dataType1);
                    descOtherRow.set("specialdesc", sourceOtherRow.get("specialdesc"));

                    DynamicObject hours = sourceOtherRow.getDynamicObject("hours1");
                    if (forSave) {
                        descOtherRow.set("hours1", hours);
                    } else {
                        boolean isEnable = true;

                        // Type 3 rows get neither hours nor summary and their hours cell is
                        // locked; any other type gets both, the summary looked up through the page
                        // cache and null when hours is null.
                        if ("3".equals(dataType1)) {
                            isEnable = false;
                        } else {
                            descOtherRow.set("hours1", hours);

                            String summary1 = getWorkingHoursStr(view,
                                    hours == null ? null : String.valueOf(hours.get("id")));
                            descOtherRow.set("summary1", summary1);
                        }

                        // The grid row index is seq - 1, so this relies on source seq values being
                        // 1-based and matching row positions in the form.
                        view.setEnable(isEnable, seq - 1, "hours1");
                    }
                }
            });
        } else {
            if (CollectionUtils.isEmpty(otherSourceRowList)) {
                otherDesc.clear();
            }
        }

        destObj.set("entryentity2", holidayDesc);
        destObj.set("entryentity1", otherDesc);
    }


    /**
     * Loads the scope row for a plan by wpid, the same key deleteScopeObj filters on.
     */
    public static DynamicObject loadScopeByWpId(Long wpId) {
        HRBaseServiceHelper workingPlan = new HRBaseServiceHelper("hrcs_workingplanallrange");
        QFilter qFilter = new QFilter("wpid", "=", wpId);
        return workingPlan.loadDynamicObject(qFilter);
    }

    public static void saveScopeObj(DynamicObject scopeObj) {
        HRBaseServiceHelper workingPlan = new HRBaseServiceHelper("hrcs_workingplanallrange");

        workingPlan.saveOne(scopeObj);
    }

    /**
     * Builds a key of the form pageId_propertyName, so values cached under it are tied to one page
     * id.
     */
    public static String getParamsCacheKey(IFormView view, String propertyName) {
        return String.format("%s_%s", view.getPageId(), propertyName);
    }

    /**
     * 获取指定年月第几周星期几是哪天
     *
     * @param year 年份（2020）
     * @param month 月份（1~12）
     * @param weekOfMonth 第几周（1~5）
     * @param dayOfWeek 星期几（1~7）
     * @return 对应日期,不存在对应日期返回空字符串
     */
    public static String getDateByWeek(int year, int month, int weekOfMonth, int dayOfWeek) {
        // Calendar.getInstance carries the current time of day into the result; only the date
        // fields are set below.
        Calendar calendar = Calendar.getInstance();
        // 设置年月第一天
        calendar.set(year, month - 1, 1);
        // 转换为周一为1、周日为7
        int calWeekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        // DAY_OF_WEEK counts Sunday as 1, so subtracting 1 and mapping 0 to 7 gives Monday 1
        // through Sunday 7, the scale dayOfWeek uses.
        int actualWeekDay = calWeekDay == 0 ? 7 : calWeekDay;
        int sumDay;
        // 当星期几大于等于第一天星期几
        if (dayOfWeek >= actualWeekDay) {
            // weekOfMonth counts occurrences of the weekday, not calendar rows. In a month whose
            // first day is a Monday (actualWeekDay 1), week 2 and Wednesday (3) give sumDay 7 + 3
            // - 0 = 10, the 10th; if the first day is a Wednesday (3), week 1 and Monday (1) take
            // the else branch: 0 + (7 - 3 + 1) + 1 = 6, the 6th.
            sumDay = (weekOfMonth - 1) * 7 + dayOfWeek - (actualWeekDay - 1);
        }
        // 当星期几小于第一天星期几 ， 相当于从前面日期开始
        else {
            sumDay = (weekOfMonth - 1) * 7 + (7 - actualWeekDay + 1) + dayOfWeek;
        }
        // A day past the month's end rolls into the next month because Calendar is lenient by
        // default, and the month check below turns that into an empty string, for example a fifth
        // Monday in a month with only four.
        calendar.set(Calendar.DATE, sumDay);

        if (calendar.get(Calendar.MONTH) + 1 != month) {
            return "";
        }
        return HRDateTimeUtils.formatDate(calendar.getTime());
    }

    /**
     * 将字符串中文转阿拉伯数字 星期几/周
     */
    public static int parseDayOfWeek(String dayOfWeek) {
        // Maps the seven listed names, in case order, to 1 through 7 on the same scale
        // getDateByWeek uses for dayOfWeek; any other text falls through to 0.
        int newDayOfWeek = 0;
        switch (dayOfWeek) {
            case "星期一":
                newDayOfWeek = 1;
                break;
            case "星期二":
                newDayOfWeek = 2;
                break;
            case "星期三":
                newDayOfWeek = 3;
                break;
            case "星期四":
                newDayOfWeek = 4;
                break;
            case "星期五":
                newDayOfWeek = 5;
                break;
            case "星期六":
                newDayOfWeek = 6;
                break;
            case "星期日":
                newDayOfWeek = 7;
                break;
            default:

                break;
        }
        return newDayOfWeek;
    }
    
    
    /**
     * 获取工作周期日历所需数据
     * @param wpId 工作日历id
     * @param rangeStart 日历开始日期
     * @param rangeEnd 日历结束日期
     * @return 日历数据
     */
    public static Map<String, Object> getCalendarData(Long wpId, Date rangeStart, Date rangeEnd){
    	// Loads the plan, resolves its working time from the first cardentryentity row or the flat
    	// workingtime field, and builds the pattern, holiday, special-day and merged-range lists
    	// over the plan's whole period; only afterwards are the lists cut to the rangeStart to
    	// rangeEnd window.
    	DynamicObject wpObjFromPlatform = getWorkingPlanFromPlatform(wpId);
        long workingTimeId = 0L;

        // 工作时间
        if (wpObjFromPlatform.getDataEntityType().getProperties().containsKey("cardentryentity")) {
            DynamicObjectCollection workingTimeColl = wpObjFromPlatform.getDynamicObjectCollection("cardentryentity");
            if (!workingTimeColl.isEmpty()) {
                DynamicObject workingTime = workingTimeColl.get(0).getDynamicObject("workingtime");
                workingTimeId = workingTime.getLong("id");
            }
        } else {
            workingTimeId = wpObjFromPlatform.getDynamicObject("workingtime").getLong("id");
        }
        DynamicObject workingTime = BusinessDataServiceHelper.loadSingle(workingTimeId, "working_time");

        Date startDate = wpObjFromPlatform.getDate("startdate");
        Date endDate = wpObjFromPlatform.getDate("enddate");

        String startDateStr = HRDateTimeUtils.formatDate(startDate);
        String endDateStr = HRDateTimeUtils.formatDate(endDate);

        // The unformatted start date string is passed as the cycle-start fallback for a working
        // time that has none of its own.
        String startDateFull = wpObjFromPlatform.getString("startdate");

        // No view is passed, so every hours summary here is read from the database.
        Map<String, Object> workTypeList = processWorkType(workingTime, null, startDateFull);
        List<Map<String, String>> holidayList = processHoliday(startDate, endDate,
                wpObjFromPlatform.getDynamicObjectCollection("entryentity2"));
        List<Map<String, String>> otherDayList = processOtherDays(wpObjFromPlatform.getDynamicObjectCollection("entryentity1"), null);

        // Ranges are built from the unfiltered lists before the filters below run;
        // isInRangeByHoliday rewrites each holiday map's holiday string, so building ranges
        // afterwards would see only the trimmed dates.
        List<Map<String, String>> holidayRangeList = processHolidayRangeList(holidayList, otherDayList, startDate, endDate);
        //判断中间日期
        List<Map<String, String>> newOtherDayList = otherDayList.stream()
                .filter(otherDayMap -> isInRangeByOtherDay(otherDayMap, rangeStart, rangeEnd))
                .collect(Collectors.toList());
        // A merged range is kept when it overlaps the window at all, so it can reach past either
        // edge; a malformed range date is logged and that range dropped.
        List<Map<String, String>> newHolidayRangeList = holidayRangeList.stream()
                .filter(rangeMap -> {
                    try {
                        return isInRangeByRange(rangeMap, rangeStart, rangeEnd);
                    } catch (ParseException ex) {
                        LOGGER.error(ex.getMessage());
                        return false;
                    }
                })
                .collect(Collectors.toList());
        // This filter shortens each kept holiday's date string in place and drops holidays with no
        // date in the window.
        List<Map<String, String>> newHolidayList = holidayList.stream()
                .filter(holidayMap -> isInRangeByHoliday(holidayMap, rangeStart, rangeEnd))
                .collect(Collectors.toList());
        
        Map<String, Object> calendarDataMap = Maps.newHashMapWithExpectedSize(6);
        calendarDataMap.put("startdate", startDateStr);
        calendarDataMap.put("enddate", endDateStr);
        calendarDataMap.put("workTypeList", workTypeList);
        calendarDataMap.put("holidayList", newHolidayList);
        calendarDataMap.put("otherDayList", newOtherDayList);
        calendarDataMap.put("holidayRangeList", newHolidayRangeList);
    	return calendarDataMap;
    }
    
    
    /**
     * 获取工作周期日历所需数据
     * @param wpId 工作日历id
     * @param rangeStart 日历开始日期
     * @param rangeEnd 日历结束日期
     * @return 日历数据
     */
    public static Map<String, String> getCalendarDataWithDay(Long wpId, Date rangeStart, Date rangeEnd){

    	// Clamps the window to the plan's own start and end first; only the local references
    	// change, not the caller's Date objects.
    	DynamicObject wpObjFromPlatform = getWorkingPlanFromPlatform(wpId);

        Date startDate = wpObjFromPlatform.getDate("startdate");
        Date endDate = wpObjFromPlatform.getDate("enddate");
        if(rangeStart.before(startDate)) {
        	rangeStart = startDate;
        }
        if(rangeEnd.after(endDate)) {
        	rangeEnd = endDate;
        }
        
        long workingTimeId = 0L;

        // 工作时间
        if (wpObjFromPlatform.getDataEntityType().getProperties().containsKey("cardentryentity")) {
            DynamicObjectCollection workingTimeColl = wpObjFromPlatform.getDynamicObjectCollection("cardentryentity");
            if (!workingTimeColl.isEmpty()) {
                DynamicObject workingTime = workingTimeColl.get(0).getDynamicObject("workingtime");
                workingTimeId = workingTime.getLong("id");
            }
        } else {
            workingTimeId = wpObjFromPlatform.getDynamicObject("workingtime").getLong("id");
        }
        DynamicObject workingTime = BusinessDataServiceHelper.loadSingle(workingTimeId, "working_time");

        // The cycle is anchored at the working time's own start date, or at the plan's start when
        // the working time has none.
        String workTimeStartDateStr = workingTime.getString("startdate");
        if(HRStringUtils.isEmpty(workTimeStartDateStr)) {
        	workTimeStartDateStr = wpObjFromPlatform.getString("startdate");
        }
        String cycleMode = workingTime.getString("cyclemode");
        DynamicObjectCollection workTypes = workingTime.getDynamicObjectCollection("entryentity");
		// Pattern rows are looked up by seq; Collectors.toMap throws IllegalStateException if two
		// rows share a seq.
		Map<Integer, DynamicObject> workTypeMap = workTypes.stream()
				.collect(Collectors.toMap(workType -> workType.getInt("seq"), workType -> workType));

        // Holidays are expanded only over the clamped window, not the whole plan.
        List<Map<String, String>> holidayList = processHoliday(rangeStart, rangeEnd,
                wpObjFromPlatform.getDynamicObjectCollection("entryentity2"));
        
        // 日期 -> 类型：1 工作日，2 非工作日，3 节假日
        Map<String, String> dataMap = Maps.newHashMapWithExpectedSize(16);
        
        Date workTimeStartDate;
		try {
			workTimeStartDate = HRDateTimeUtils.parseDate(workTimeStartDateStr, DATE_FORMAT);
		} catch (ParseException ex) {
			LOGGER.error(ex.getMessage());
			// A start date that cannot be parsed yields an empty map rather than an exception.
			return dataMap;
		}
        long cycleOffset = 0L;
        // When the anchor is on or before the window start, cycleOffset counts the days between
        // them and iteration begins at the window start; Math.round on the fractional day count
        // absorbs an hour gained or lost to a daylight-saving change. When the anchor is after the
        // window start, days before the anchor get no entry.
        if(!workTimeStartDate.after(rangeStart)) {
        	cycleOffset = Math.round((rangeStart.getTime() - workTimeStartDate.getTime()) / (24 * 60 * 60 * 1000.0));
        	workTimeStartDate = rangeStart;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(workTimeStartDate);
        // Mode A is weekly: each day takes the row whose seq equals its weekday, Monday 1 through
        // Sunday 7, so the anchor and cycleOffset play no part.
        if("A".equals(cycleMode)) {
        	while(!calendar.getTime().after(rangeEnd)) {
        		int seq = calendar.get(Calendar.DAY_OF_WEEK) ==1 ? 7 : calendar.get(Calendar.DAY_OF_WEEK)-1;
        		DynamicObject dynamicObject = workTypeMap.get(seq);
        		// Pattern date type 3 marks a non-working day, code 2; any other type counts as
        		// working, code 1.
        		String type = Objects.equals("3", dynamicObject.getString("datetype")) ? "2" : "1";
        		dataMap.put(HRDateTimeUtils.formatDate(calendar.getTime()), type);
        		calendar.add(Calendar.DATE, 1);
        	}
        }else {
        	// Other modes repeat the rows in seq order, starting at 1 + cycleOffset mod row count.
        	// With 3 rows and the window starting 7 days after the anchor, count starts at 1 + 7 %
        	// 3 = 2, so the window's first day uses row 2, then row 3, then wraps to 1. This needs
        	// seq values 1 to n with no gaps.
        	int count = workTypeMap.isEmpty() ? 1 : 1 + (int) (cycleOffset % workTypeMap.size());
        	while(!calendar.getTime().after(rangeEnd)) {
        		if(count > workTypeMap.size()) {
        			count = 1;
        		}
        		DynamicObject dynamicObject = workTypeMap.get(count);
        		String type = Objects.equals("3", dynamicObject.getString("datetype")) ? "2" : "1";
        		dataMap.put(HRDateTimeUtils.formatDate(calendar.getTime()), type);
        		calendar.add(Calendar.DATE, 1);
        		count++;
        	}
        }
        
        // Special-date rows overwrite the pattern for their date with the same mapping of type 3
        // to code 2; rows with no type are skipped.
        DynamicObjectCollection otherDays = wpObjFromPlatform.getDynamicObjectCollection("entryentity1");
        if(otherDays!=null) {
        	otherDays.forEach(otherDay -> {
        		Date date = otherDay.getDate("date1");
        		String dateType = otherDay.getString("datetype1");
        		if (!StringUtils.isEmpty(dateType)) {
        			dataMap.put(HRDateTimeUtils.formatDate(date), Objects.equals("3", dateType) ? "2" : "1");
        		}
        	});
        }
        
        // Holidays are applied last, so they win over both: a holiday whose workHours is absent or
        // empty becomes 3, one with a summary becomes 1.
        holidayList.forEach(holiday -> {
        	String[] holidays = holiday.get("holiday").split(",");
        	for(String day : holidays) {
        		dataMap.put(day, StringUtils.isEmpty(holiday.get("workHours"))? "3":"1");
        	}
        });
    	return dataMap;
    }

    /**
     * Packs a working time into a map with cyclemode, startdate and dayTypeList; each list entry
     * carries the row's day and datetype, plus workHours only when the row has hours. A null
     * working time yields an empty map with none of these keys.
     */
    public static Map<String, Object> processWorkType(DynamicObject workingTime, IFormView view, String startDateStr) {
        Map<String, Object> workingTimeMap = Maps.newHashMapWithExpectedSize(16);
        if (workingTime == null) {
            return workingTimeMap;
        }

        List<Map<String, String>> dayTypeList = Lists.newArrayListWithExpectedSize(16);
        workingTimeMap.put("cyclemode", workingTime.getString("cyclemode"));


        // The working time's own start date wins; startDateStr is only the fallback.
        String dateStr = workingTime.getString("startdate");
        if(HRStringUtils.isEmpty(dateStr)) {
        	dateStr = startDateStr;
        }
        workingTimeMap.put("startdate", dateStr);
        // The list is stored before it is filled; the map holds that same list object, so the rows
        // added below appear in it.
        workingTimeMap.put("dayTypeList", dayTypeList);
        DynamicObjectCollection workTypes = workingTime.getDynamicObjectCollection("entryentity");
        workTypes.forEach(workType -> {
            Map<String, String> dayTypesMap = Maps.newHashMapWithExpectedSize(16);

            dayTypesMap.put("day", workType.getString("day"));
            dayTypesMap.put("datetype", workType.getString("datetype"));

            DynamicObject hours = workType.getDynamicObject("hours");
            if (hours != null) {
                String workingHoursStr = getWorkingHoursStr(view, hours.getString("id"));
                dayTypesMap.put("workHours", workingHoursStr);
            }

            dayTypeList.add(dayTypesMap);
        });

        return workingTimeMap;
    }

    /**
     * A null or empty collection gets a new empty list, so getEffectiveHoliday always receives at
     * least one row.
     */
    public static List<Map<String, String>> processHoliday(Date startDate, Date endDate, DynamicObjectCollection holidays) {
        if (holidays == null || holidays.isEmpty()) {
            return Lists.newArrayListWithExpectedSize(16);
        }

        return getEffectiveHoliday(startDate, endDate, holidays);
    }

    /**
     * Converts special-date rows into maps with date, datetype and, when hours are set, workHours,
     * reading summaries through the page cache when view is given.
     */
    public static List<Map<String, String>> processOtherDays(DynamicObjectCollection otherDays, IFormView view) {
        List<Map<String, String>> otherDayList = Lists.newArrayListWithExpectedSize(16);
        if (otherDays == null || otherDays.isEmpty()) {
            return otherDayList;
        }

        otherDays.forEach(otherDayEntry -> {
            Map<String, String> otherDayMap = Maps.newHashMapWithExpectedSize(16);
            Date date = otherDayEntry.getDate("date1");
            // A row with no date is skipped; this return ends only the current lambda call, so the
            // loop moves to the next row.
            if(date == null) {
            	return;
            }
            otherDayMap.put("date", HRDateTimeUtils.formatDate(date));
            otherDayMap.put("datetype", otherDayEntry.getString("datetype1"));

            DynamicObject hours1 = otherDayEntry.getDynamicObject("hours1");
            if (hours1 != null) {
                String workingHoursStr = getWorkingHoursStr(view, hours1.getString("id"));
                otherDayMap.put("workHours", workingHoursStr);
            }

            otherDayList.add(otherDayMap);
        });

        return otherDayList;
    }

    /**
     * Turns holiday maps into dated ranges in four steps: explode, sort by start, merge
     * overlapping or touching ranges, then extend merged ranges over adjoining special non-working
     * days between startDate and endDate. A null or empty holiday list gives an empty list and
     * skips every step.
     */
    public static List<Map<String, String>> processHolidayRangeList(List<Map<String, String>> holidayList,
                                                                    List<Map<String, String>> otherDayList,
                                                                    Date startDate, Date endDate) {
        List<Map<String, String>> holidayRangeList = Lists.newArrayListWithExpectedSize(16);
        if (holidayList == null || holidayList.isEmpty()) {
            return holidayRangeList;
        }

        for (Map<String, String> holidayObj : holidayList) {
            String name = holidayObj.get("name");
            String holidayType = holidayObj.get("type");
            String holidayRangeStr = holidayObj.get("holiday");
            // Specified-day holidays (type 2) become one range per year, grouped by the text
            // before the first hyphen, from the earliest to the latest date of that year, so gaps
            // inside a year are covered by the range. Dates spanning a year boundary, such as the
            // last two days of one year and the first day of the next, give two ranges.
            if ("2".equals(holidayType)) {
                // 指定日
                Set<String> holidayRangeArr = Sets.newHashSet(holidayRangeStr.split(","));
                Map<String,List<String>> yearGroupMap = holidayRangeArr.stream().collect(
                        Collectors.groupingBy(holiday -> holiday.substring(0,holiday.indexOf('-')))
                );
                yearGroupMap.values().forEach(yearGroup -> {
                    yearGroup.sort(WorkingPlanServiceHelper::getSortNumber);
                    Map<String,String> range = new HashMap<>();
                    range.put(RANGE_TYPE,name);
                    range.put(RANGE_HOLIDAY_TYPE,holidayType);
                    range.put("rangeStart",yearGroup.get(0));
                    range.put("rangeEnd",yearGroup.get(yearGroup.size()-1));
                    holidayRangeList.add(range);
                });
            } else if ("1".equals(holidayType) || "3".equals(holidayType)) {
                // 固定日、固定周 比较麻烦，需要转成指定日
                Set<String> holidayRangeArr = Sets.newHashSet(holidayRangeStr.split(","));
                // Fixed-date and fixed-week holidays give one single-day range per distinct date;
                // a type other than 1, 2 or 3 adds no range.
                holidayRangeArr.forEach(holiday -> {
                    Map<String,String> range = new HashMap<>();
                    range.put(RANGE_TYPE,name);
                    range.put(RANGE_HOLIDAY_TYPE,holidayType);
                    range.put("rangeStart",holiday);
                    range.put("rangeEnd",holiday);
                    holidayRangeList.add(range);
                });
            }
        }

        //时间段有交集整合
        sortedHolidayRangeList(holidayRangeList);

        //有效范围合并
        List<Map<String,String>> mergeHolidayRangeList = getMergeHolidayRangeList(holidayRangeList);

        // 特定非工作日与紧邻的范围合并
        processOtherDayForRange(mergeHolidayRangeList, otherDayList, startDate, endDate);

        return mergeHolidayRangeList;
    }

    /**
     * Builds, without showing it, the parameter for opening the preview form in a new main tab.
     * The pattern map and the holiday and special-day lists pass through unchanged, the merged
     * ranges are computed from them here, and the current user's calendar format is looked up and
     * passed along.
     */
    public static FormShowParameter getShowForm(Date startDate, Date endDate, Map<String, Object> workTypeMap,
                                                List<Map<String, String>> holidayList, List<Map<String, String>> otherDayList) {
        String startDateStr = HRDateTimeUtils.formatDate(startDate);
        String endDateStr = HRDateTimeUtils.formatDate(endDate);

        // 打开工作周期预览表单
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("hrcs_workingplanpreview");

        showParameter.setCustomParam("startDate", startDateStr);
        showParameter.setCustomParam("endDate", endDateStr);

        showParameter.setCustomParam("workTypeList", workTypeMap);
        showParameter.setCustomParam("holidayList", holidayList);
        showParameter.setCustomParam("otherDayList", otherDayList);

        List<Map<String, String>> holidayRangeList = processHolidayRangeList(holidayList, otherDayList, startDate, endDate);
        showParameter.setCustomParam("holidayRangeList", holidayRangeList);

        // 获取用户日历格式
        IInteService intService = new InteServiceImpl();
        Map<String, Object> userFormat = intService.getUserFormat(
                RequestContext.get().getCurrUserId());
        showParameter.setCustomParam("calendarFormat", userFormat.get("calendarFormat"));

        return showParameter;
    }

    /**
     * Extends merged ranges by type 3 special days that fall within startDate to endDate, both
     * inclusive. A malformed special date or range date throws KDBizException instead of being
     * skipped.
     */
    private static void processOtherDayForRange(List<Map<String, String>> holidayRangeList, List<Map<String, String>> otherDayList,
                                                Date startDate, Date endDate) {
        if (otherDayList == null || otherDayList.isEmpty()) {
            return;
        }

        List<Date> otherHolidays = Lists.newArrayListWithExpectedSize(16);
        for (Map<String, String> otherDayRow : otherDayList) {
            String dateType = otherDayRow.get("datetype");
            if ("3".equals(dateType)) {
                try {
                    String dateStr = otherDayRow.get("date");
                    if (StringUtils.isNotEmpty(dateStr)) {
                        Date date = HRDateTimeUtils.parseDate(dateStr, DATE_FORMAT);
                        if(startDate.after(date) || endDate.before(date)) {
                        	continue;
                        }
                        otherHolidays.add(date);
                    }
                } catch (ParseException ex) {
                    throw new KDBizException(ex,null);
                }
            }
        }

        // Ascending order lets a run of special days after a range grow it one day at a time: with
        // a range ending on day 5, day 6 moves the end to 6 and then day 7 moves it to 7. A run
        // before a range is processed in the same ascending order, so only the day right before
        // the range start is joined there.
        List<Date> sortedOtherHolidays = otherHolidays
                .stream()
                .sorted(Comparator.naturalOrder())
                .collect(Collectors.toList());

        final long dayMilSeconds = 24 * 60 * 60 * 1000;

        sortedOtherHolidays.forEach(otherHoliday -> {
            try {
                for (Map<String, String> range : holidayRangeList) {
                    if (range.get("rangeStart") == null) {
                        continue;
                    }
                    // 判断不能相等
                    Date rangeStartDay = HRDateTimeUtils.parseDate(range.get("rangeStart"), DATE_FORMAT);
                    // Adjacency is judged by integer division into whole days: the range start
                    // must be later than the special day and less than two full days later.
                    long startMinus = rangeStartDay.getTime() - otherHoliday.getTime();
                    long startDayMinus = startMinus / dayMilSeconds;
                    if (startMinus > 0 && startDayMinus == 1) {
                        range.put("rangeStart", HRDateTimeUtils.formatDate(otherHoliday));
                        // This return leaves the lambda for the current special day only, so each
                        // special day extends at most one range, the first match in list order.
                        return;
                    }

                    Date rangeEndDay = HRDateTimeUtils.parseDate(range.get("rangeEnd"), DATE_FORMAT);
                    long endMinus = otherHoliday.getTime() - rangeEndDay.getTime();
                    long endDayMinus = endMinus / dayMilSeconds;
                    if (endMinus > 0 && endDayMinus == 1) {
                        range.put("rangeEnd", HRDateTimeUtils.formatDate(otherHoliday));
                        return;
                    }
                }
            } catch (ParseException ex) {
                throw new KDBizException(ex.getMessage());
            }
        });
    }

    /**
     * A range date that does not parse raises ParseException to the caller, which in
     * getCalendarData logs it and drops the range.
     */
    private static boolean isInRangeByRange(Map<String, String> otherDayMap, Date rangeStart, Date rangeEnd) throws ParseException {

		String holidayRangeStart = otherDayMap.get("rangeStart");
		String holidayRangeEnd = otherDayMap.get("rangeEnd");
		Date holidayRangeStartDate = HRDateTimeUtils.parseDate(holidayRangeStart, DATE_FORMAT);
		Date holidayRangeEndDate = HRDateTimeUtils.parseDate(holidayRangeEnd, DATE_FORMAT);

		// A range passes when any day of it lies within the bounds, so a range that touches or
		// crosses either bound is kept.
		return !holidayRangeStartDate.after(rangeEnd) && !holidayRangeEndDate.before(rangeStart);
    	
    }
    
    /**
     * Keeps only dates within the bounds, both included, and writes them back into the map's
     * "holiday" value, in set order. When no date remains it returns false and leaves the map
     * untouched.
     */
    private static boolean isInRangeByHoliday(Map<String, String> holidayMap, Date rangeStart, Date rangeEnd) {
    	
    	String holiday = holidayMap.get("holiday");
    	String[] dates = holiday.split(",");
    	Set<String> dateSet = Sets.newHashSet(dates);
    	Set<String> newDateSet = dateSet.stream()
    			.filter(dateStr -> {
    				Date date;
					try {
						// A date that fails to parse is logged and dropped like one outside the
						// bounds.
						date = HRDateTimeUtils.parseDate(dateStr, DATE_FORMAT);
					} catch (ParseException ex) {
						LOGGER.error(ex.getMessage());
						return false;
					}
    				return !date.before(rangeStart) && !date.after(rangeEnd);
    						})
    			.collect(Collectors.toSet());
    	if(newDateSet.size()==0) {
    		return false;
    	}
    	StringBuilder stringBuilder = new StringBuilder();
    	newDateSet.forEach(newDate -> {
    		stringBuilder.append(newDate).append(',');
    	});
    	holidayMap.put("holiday", stringBuilder.substring(0, stringBuilder.length()-1));
    	return true;
    }
    
    /**
     * A date that fails to parse is logged and the entry dropped.
     */
    private static boolean isInRangeByOtherDay(Map<String, String> otherDayMap, Date rangeStart, Date rangeEnd) {
    	
    	Date date;
		try {
			date = HRDateTimeUtils.parseDate(otherDayMap.get("date"), DATE_FORMAT);
		} catch (ParseException ex) {
			LOGGER.error(ex.getMessage());
			return false;
		}
        // Both ends are inclusive, so a date on rangeStart or rangeEnd is kept.
        return !date.before(rangeStart) && !date.after(rangeEnd);
    	
    }

    /**
     * Expands the plan's holiday rows into maps with name, type, optional workHours, holiday
     * (sorted comma-joined dates within startDate to endDate) and, for fixed-date and specified
     * holidays, holidayStart. Rows are split by the referenced holiday's type, each type's records
     * are fetched in one query, and all referenced time periods' summaries in another. A holiday
     * with no date in the window produces no map, and a specified holiday can produce several.
     */
    private static List<Map<String, String>> getEffectiveHoliday(Date startDate, Date endDate, DynamicObjectCollection holidays) {
        List<Map<String, String>> effectiveHolidayList = Lists.newArrayListWithExpectedSize(holidays.size());
        List<Long> fixedDateIdList = Lists.newArrayListWithExpectedSize(holidays.size());
        List<Long> specifyDateIdList = Lists.newArrayListWithExpectedSize(holidays.size());
        List<Long> fixedWeekIdList = Lists.newArrayListWithExpectedSize(holidays.size());
        Set<Long> timePeriodSet = Sets.newHashSetWithExpectedSize(holidays.size());


        holidays.forEach(holiday -> {
            long id = holiday.getLong("holiday1.id");
            // Rows with no holiday reference are skipped; a row of an unlisted type still adds its
            // time period but is never expanded.
            if(id != 0L) {
            	String type = holiday.getString("holiday1.type");
            if ("1".equals(type)) {
                // 固定日
                fixedDateIdList.add(id);
            } else if ("2".equals(type)) {
                // 指定日
                specifyDateIdList.add(id);
            } else if ("3".equals(type)) {
                // 固定周
                fixedWeekIdList.add(id);
            }

            timePeriodSet.add(holiday.getDynamicObject("holiday1").getLong("timeperiod.id"));
            }
        });

        HRBaseServiceHelper fixedDateServiceHelper = new HRBaseServiceHelper("public_holiday_fixeddate");
        DynamicObject[] fixedDateResults = fixedDateServiceHelper.query("id,month,dayofmonth,extendrules,type,holidayclass,name,timeperiod,holidaytype",
                new QFilter[]{new QFilter("id", "in", fixedDateIdList)});

        HRBaseServiceHelper specifyDateServiceHelper = new HRBaseServiceHelper("public_holiday_appointday");
        DynamicObject[] specifyDateResults = specifyDateServiceHelper.query(
                "id,entryentity,entryentity.startdate,entryentity.enddate,entryentity.text,type,holidayclass,name,timeperiod,holidaytype",
                new QFilter[]{new QFilter("id", "in", specifyDateIdList)});

        HRBaseServiceHelper fixedWeekServiceHelper = new HRBaseServiceHelper("public_holiday_fixedweek");
        DynamicObject[] fixedWeekResults = fixedWeekServiceHelper.query("id,month,weekofmonth,dayofweek,type,holidayclass,name,timeperiod,holidaytype",
                new QFilter[]{new QFilter("id", "in", fixedWeekIdList)});

        // 节假日时间段
        HRBaseServiceHelper hoursServiceHelper = new HRBaseServiceHelper("working_hours");
        DynamicObject[] hoursResults = hoursServiceHelper.query("id,hourssummary",
                new QFilter[]{new QFilter("id", "in", timePeriodSet)});
        Map<Long, String> hoursSummaryMap = Arrays.stream(hoursResults).collect(
                Collectors.toMap(
                        hours -> hours.getLong("id"),
                        hours -> hours.getString("hourssummary")));

        
        for (DynamicObject fixedDate : fixedDateResults) {
            Map<String, String> holidayMap = getHolidayMap(fixedDate, hoursSummaryMap);

            String holidayByFixedDate = getHolidayByFixedDate(fixedDate.getString("month"),
                    fixedDate.getString("dayofmonth"), startDate, endDate, fixedDate.getString("extendrules"));
            if (holidayByFixedDate.length() > 0) {
                String newHolidayByFixedDate = sortedHoliday(holidayByFixedDate);
                holidayMap.put("holiday", newHolidayByFixedDate);
                // dayCount counts the non-empty entries in dayofmonth. With one day, holidayStart
                // is the same sorted list as holiday; with several, it lists the earliest
                // configured day of the month for each year.
                int dayCount = 0;
                for(String dayofmonth : fixedDate.getString("dayofmonth").split(",")) {
                	if(!StringUtils.isEmpty(dayofmonth)) {
                		dayCount++;
					}
                }
                if(dayCount > 1) {
                	holidayMap.put("holidayStart", getHolidayStart(fixedDate.getString("month"),
                            fixedDate.getString("dayofmonth"), startDate, endDate));
                }else {
                	holidayMap.put("holidayStart", newHolidayByFixedDate);
                }

                effectiveHolidayList.add(holidayMap);
            }
        }

        for (DynamicObject specifyDate : specifyDateResults) {
            // One map per group of overlapping or touching date ranges, so separated ranges of the
            // same holiday become separate entries, each with its own holidayStart.
            Set<String> holidayBySpecifyDates = getHolidayBySpecifyDate(
                    specifyDate.getDynamicObjectCollection("entryentity"), startDate, endDate);
            
            holidayBySpecifyDates.forEach(holidayBySpecifyDate -> {
            	String newHolidayBySpecifyDate = sortedHoliday(holidayBySpecifyDate);
            	
            	Map<String, String> holidayMap = getHolidayMap(specifyDate, hoursSummaryMap);
                holidayMap.put("holiday", newHolidayBySpecifyDate);
                holidayMap.put("holidayStart", getHolidayStart(specifyDate.getDynamicObjectCollection("entryentity"), holidayBySpecifyDate));
                
                effectiveHolidayList.add(holidayMap);
            });
        }

        // Fixed-week holidays get no holidayStart key.
        for (DynamicObject fixedWeek : fixedWeekResults) {
            Map<String, String> holidayMap = getHolidayMap(fixedWeek, hoursSummaryMap);
            
            String holidayByFixedWeek = getHolidayByFixedWeek(fixedWeek.getString("month"),
                    fixedWeek.getString("weekofmonth"), fixedWeek.getString("dayofweek"), startDate, endDate);
            if(!StringUtils.isEmpty(holidayByFixedWeek)) {
                holidayMap.put("holiday", sortedHoliday(holidayByFixedWeek));
                effectiveHolidayList.add(holidayMap);
            }
        }

        return effectiveHolidayList;
    }

    /**
     * Finds the entry row a date group came from by text search: the first row whose formatted
     * start or end date occurs in the group's comma-joined string gives its start as holidayStart.
     * A row cut at both ends by the window matches neither; if no row matches the result is empty.
     */
    private static String getHolidayStart(DynamicObjectCollection ranges, String holidayRange) {
    	for(DynamicObject range : ranges) {
    		Date leftDate = range.getDate("startdate");
			Date rightDate = range.getDate("enddate");
			String leftDateStr = HRDateTimeUtils.formatDate(leftDate);
			if(holidayRange.contains(leftDateStr) || holidayRange.contains(HRDateTimeUtils.formatDate(rightDate))) {
				return leftDateStr;
			}
    	}
    	return "";
    }
    
    /**
     * For each year from startDate's to endDate's, sets the calendar to the smallest listed day in
     * the given month and appends it when more than one distinct day is listed, or when it lies
     * strictly between startDate and endDate. The calendar keeps endDate's time of day, which
     * those strict comparisons see; the result is comma-joined or empty.
     */
    private static String getHolidayStart(String month, String dayOfMonth, Date startDate, Date endDate) {
    	Set<Integer> daySet = Arrays.stream(dayOfMonth.split(",")).filter(day -> !StringUtils.isEmpty(day))
                .map(Integer::parseInt).collect(Collectors.toSet());
    	StringBuilder stringBuilder = new StringBuilder();
    	Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        int startYear = calendar.get(Calendar.YEAR);
        calendar.setTime(endDate);
        int endYear = calendar.get(Calendar.YEAR);
        
        for(int i = startYear; i <= endYear; i++) {
        	int finalI = i;
        	daySet.stream().min(Comparator.naturalOrder()).ifPresent(day -> {
        		calendar.set(finalI, Integer.parseInt(month)-1, day);
        		if(daySet.size() > 1 || (startDate.before(calendar.getTime()) && endDate.after(calendar.getTime()))) {
        			stringBuilder.append(HRDateTimeUtils.formatDate(calendar.getTime())).append(',');
        		}
        	});
        }
    	
    	
    	return stringBuilder.length()>0 ? stringBuilder.substring(0, stringBuilder.length()-1) : "";
    }
    
    /**
     * workHours is set only when the holidaytype flag is true: the summary of the holiday's time
     * period, or an empty string when none was loaded. Without the flag the key is absent, which
     * getCalendarDataWithDay treats the same as empty.
     */
    private static Map<String, String> getHolidayMap(DynamicObject holiday, Map<Long, String> hoursSummaryMap) {
        Map<String, String> holidayMap = Maps.newHashMapWithExpectedSize(16);
        
        holidayMap.put("name", holiday.getString("name"));
        holidayMap.put("type", holiday.getString("type"));
        
        if (holiday.getBoolean("holidaytype")) {
            long hoursId = holiday.getLong("timeperiod.id");
            holidayMap.put("workHours", hoursSummaryMap.get(hoursId) == null ? "" : hoursSummaryMap.get(hoursId));
        }
        
        return holidayMap;
    }

    /**
     * Turns a specified holiday's date-range rows into comma-joined date groups, one per run of
     * overlapping or touching rows, clipped to startDate to endDate. It needs at least one row.
     */
    private static Set<String> getHolidayBySpecifyDate(DynamicObjectCollection holidayRanges, Date startDate, Date endDate) {
        List<Set<String>> dateRangeList = Lists.newArrayListWithExpectedSize(holidayRanges.size());
        // The passed collection itself is reordered by start date.
        holidayRanges.sort(Comparator.comparing(x -> x.getDate("startdate")));
        Calendar calendar = Calendar.getInstance();

        // 处理第一段时间范围
        DynamicObject dynamicObject = holidayRanges.get(0);
        Date leftDateZero = dynamicObject.getDate("startdate");
        Date rightDatZero = dynamicObject.getDate("enddate");
        Set<String> dateRangeSetZero = Sets.newHashSetWithExpectedSize(holidayRanges.size());
        calendar.setTime(leftDateZero);
        while (!calendar.getTime().after(rightDatZero)) {
            dateRangeSetZero.add(HRDateTimeUtils.format(calendar.getTime(), DATE_FORMAT));
            calendar.add(Calendar.DATE, 1);
        }
        dateRangeList.add(dateRangeSetZero);


        if (holidayRanges.size() > 1) {
            for (int i = 1; i < holidayRanges.size(); i++) {
                DynamicObject holidayRange = holidayRanges.get(i);
                Date leftDate = holidayRange.getDate("startdate");
                Date rightDate = holidayRange.getDate("enddate");

                // 与上一段不相邻则新开一组，否则并入上一组
                DynamicObject lastRange = holidayRanges.get(i - 1);
                Date lastRightDate = lastRange.getDate("enddate");
                calendar.setTime(lastRightDate);
                calendar.add(Calendar.DATE, 1);
                Set<String> dateRangeSet;
                // Each row is compared only with the row just before it: when the day after that
                // row's end is still before this row's start, a new set begins. Rows for days 1 to
                // 3 and 4 to 6 share one set; rows for days 1 to 3 and 6 to 7 do not.
                if (calendar.getTime().before(leftDate)) {
                    dateRangeSet = Sets.newHashSetWithExpectedSize(holidayRanges.size());
                } else {
                    dateRangeSet = dateRangeList.get(dateRangeList.size() - 1);
                }

                calendar.setTime(leftDate);
                while (!calendar.getTime().after(rightDate)) {
                    dateRangeSet.add(HRDateTimeUtils.format(calendar.getTime(), DATE_FORMAT));
                    calendar.add(Calendar.DATE, 1);
                }

                // A joined row adds the same set object to the list again, so one group can appear
                // several times; collecting the joined strings into a Set below removes those
                // repeats.
                dateRangeList.add(dateRangeSet);
            }
        }

        Set<String> holidayResultSet = Sets.newHashSetWithExpectedSize(dateRangeList.size());
        dateRangeList.forEach(dateRangeSet -> {
            StringBuilder stringBuilder = new StringBuilder();
            // Each group keeps only days inside startDate to endDate, both inclusive; HashSet
            // order leaves the joined string unsorted until sortedHoliday runs on it, and a group
            // left empty is dropped.
            dateRangeSet.stream()
                    .filter(holidayDate -> {
                    	Date date;
						try {
							date = HRDateTimeUtils.parseDate(holidayDate, DATE_FORMAT);
						} catch (ParseException ex) {
							LOGGER.error(ex.getMessage());
							return false;
						}
                    	return !startDate.after(date) && !endDate.before(date);
                    })
                    .forEach(holidayDate -> stringBuilder.append(holidayDate).append(','));

            if (stringBuilder.length() > 0) {
                holidayResultSet.add(stringBuilder.substring(0, stringBuilder.length() - 1));
            }
        });

        return holidayResultSet;
    }

    /**
     * Builds the comma-joined dates of a fixed-date holiday for each year from startDate's to
     * endDate's, keeping only dates inside the window. month must be numeric; blank dayofmonth
     * entries are ignored and repeated ones collapse in the set.
     */
    private static String getHolidayByFixedDate(String month, String dayOfMonth, Date startDate, Date endDate, String extendRule) {
        int mon = Integer.parseInt(month);

        Set<String> daySet = Arrays.stream(dayOfMonth.split(","))
                .filter(day -> !StringUtils.isEmpty(day))
                .collect(Collectors.toSet());

        StringBuilder stringBuilder = new StringBuilder();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        int endYear = calendar.get(Calendar.YEAR);
        calendar.setTime(startDate);
        int startYear = calendar.get(Calendar.YEAR);

        for (int i = startYear; i <= endYear; i++) {
            calActualFixedDayByYear(i, mon, daySet, extendRule, calendar, startDate, endDate, stringBuilder);
        }

        if (stringBuilder.length() == 0) {
            return "";
        }

        return stringBuilder.substring(0, stringBuilder.length() - 1);
    }

    /**
     * Reuses the caller's calendar for every day; each use sets year, month and day first, so
     * earlier values do not leak into the date fields.
     */
    private static void calActualFixedDayByYear(int year, int mon, Set<String> daySet, String extendRule,
                                                Calendar calendar,
                                                Date startDate, Date endDate,
                                                StringBuilder stringBuilder) {
        // 寻找某一年特定月下的所有合法日期
        for (String dayStr : daySet) {
            int newYear = year;
            int newMonth = mon;
            int day = Integer.parseInt(dayStr);
            int newDay = day;

            if (!StringUtils.isEmpty(extendRule)) {
                // 判断是否符合拓展规则,符合则取其顺延或顺取后日期作为实际假日日期
                // 规则首位为星期几，末位为天数，含'+'向后顺延，否则向前
                String[] extendRules = extendRule.split(",");
                // Only the rule's first character is read as the weekday and its last as the
                // shift, so both must be single digits. For rule 6+2 and a date falling on weekday
                // 6, the date moves 2 days forward; without the plus it would move 2 days back.
                // The first matching rule wins, and a shift may cross into another month or year.
                for (String rule : extendRules) {
                    int plusIndex = rule.indexOf('+');
                    // The weekday is always taken from the unshifted date, converted to Monday 1
                    // through Sunday 7.
                    calendar.set(year, mon - 1, day);
                    int weekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                    if (weekDay == 0) {
                        weekDay = 7;
                    }
                    if (Integer.parseInt(rule.substring(0, 1)) == weekDay) {
                        int calDay = Integer.parseInt(rule.substring(rule.length() - 1));

                        if (plusIndex != -1) {
                            calendar.add(Calendar.DATE, calDay);
                        } else {
                            calendar.add(Calendar.DATE, -calDay);
                        }
                        newMonth = calendar.get(Calendar.MONTH) + 1;
                        newDay = calendar.get(Calendar.DATE);
                        newYear = calendar.get(Calendar.YEAR);
                        break;
                    }
                }
            }


            // 非闰年2-29日要跳过
            if (!(2 == newMonth && newDay == 29 && !(newYear % 4 == 0 && newYear % 100 != 0 || newYear % 400 == 0))) {
                calendar.set(newYear, newMonth - 1, newDay);
                String fixDay = HRDateTimeUtils.formatDate(calendar.getTime());

                // appendDate keeps only dates inside startDate to endDate.
                appendDate(fixDay, startDate, endDate, stringBuilder);
            }
        }
    }

    /**
     * Collects, for each year from startDate's to endDate's, the date of the given weekday
     * occurrence in month, kept only inside the window. A numbered week that does not exist in
     * that year's month is skipped, and dayOfWeek must be one of the names parseDayOfWeek accepts.
     */
    private static String getHolidayByFixedWeek(String month, String weekOfMonth, String dayOfWeek, Date startDate, Date endDate) {
        // 寻找某一年特定月第几周的指定星期的日期
        // 如果第几周选择的是最后一周,则取当年该月的第五个该星期几,没有则取第四个
        int week;
        if ("last".equals(weekOfMonth)) {
            week = 5;
        } else {
            week = Integer.parseInt(weekOfMonth);
        }

        StringBuilder stringBuilder = new StringBuilder();
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(endDate);
        int endYear = calendar.get(Calendar.YEAR);

        calendar.setTime(startDate);
        int startYear = calendar.get(Calendar.YEAR);

        for (int i = startYear; i <= endYear; i++) {

            String dateByWeek = getDateByWeek(i, Integer.parseInt(month), week, parseDayOfWeek(dayOfWeek));
            if (StringUtils.isEmpty(dateByWeek) && "last".equals(weekOfMonth)) {
                dateByWeek = getDateByWeek(i, Integer.parseInt(month), week - 1, parseDayOfWeek(dayOfWeek));
            }

            if (!StringUtils.isEmpty(dateByWeek)) {
                appendDate(dateByWeek, startDate, endDate, stringBuilder);
            }
        }
        if(stringBuilder.length()==0) {
        	return "";
        }

        return stringBuilder.substring(0, stringBuilder.length()-1);
    }

    /**
     * Appends the date with a trailing comma when it lies inside startDate to endDate, both
     * inclusive; callers strip the final comma. An unparseable date is logged and skipped.
     */
    private static void appendDate(String dateString, Date startDate, Date endDate, StringBuilder stringBuilder) {
        Date date;
		try {
			date = HRDateTimeUtils.parseDate(dateString, DATE_FORMAT);
		} catch (ParseException ex) {
			LOGGER.error(ex.getMessage());
			return;
		}
        // 拼接时间在开始-结束时间范围内，拼接
        if (!startDate.after(date) && !endDate.before(date)) {
            stringBuilder.append(dateString).append(',');
        }
    }

    /**
     * Sorts the range list in place by rangeStart through getSortNumber, so calMerge can walk it
     * from earliest to latest start.
     */
    private static void sortedHolidayRangeList(List<Map<String, String>> holidayRangeList) {
        holidayRangeList.sort((x1, x2) -> {
            String rangeStart = x1.get("rangeStart");
            String rangeStart2 = x2.get("rangeStart");

            return getSortNumber(rangeStart, rangeStart2);
        });


    }

    /**
     * Returns the comma-separated dates in ascending order; a null input comes back as null.
     */
    private static String sortedHoliday(String holiday) {
    	StringBuilder stringBuilder = new StringBuilder();
        if(!Objects.isNull(holiday)) {
        	String[] holidays = holiday.split(",");
            Arrays.sort(holidays, WorkingPlanServiceHelper::getSortNumber);
            
            for(String string : holidays) {
            	stringBuilder.append(string).append(',');
            }
        }
        return stringBuilder.length() == 0 ? holiday : stringBuilder.substring(0, stringBuilder.length() - 1);
    }

    /**
     * Comparator for yyyy-MM-dd strings: 1 when the first date is later, -1 otherwise including
     * equal dates, and 0 when either string fails to parse.
     */
    private static int getSortNumber(String frontDate, String nextDate) {
		Date date,date2;
		try {
			date = HRDateTimeUtils.parseDate(frontDate, DATE_FORMAT);
			date2 = HRDateTimeUtils.parseDate(nextDate, DATE_FORMAT);
		} catch (ParseException ex) {
			LOGGER.error(ex.getMessage());
			return 0;
		}
		if(date.after(date2)) {
			return 1;
		}
		return -1;
    }

    /**
     * 多个假期有效期内进行合并
     */
    private static List<Map<String, String>> getMergeHolidayRangeList(List<Map<String, String>> holidayRangeList){
		// Needs a non-empty list already sorted by rangeStart; a single range is returned as a new
		// copy.
		List<Map<String, String>> mergeHolidayRangeList = Lists.newArrayListWithExpectedSize(holidayRangeList.size());
		if(holidayRangeList.size()>1) {
			calMerge(holidayRangeList, mergeHolidayRangeList);
		}else {
			//只有一个范围
			Map<String, String> holidayRange = holidayRangeList.get(0);
			Map<String,String> range = getRange(holidayRange.get(RANGE_TYPE), holidayRange.get(RANGE_HOLIDAY_TYPE), 
					holidayRange.get("rangeStart"), holidayRangeList.get(0).get("rangeEnd"));
			mergeHolidayRangeList.add(range);
		}
		return mergeHolidayRangeList;
    }

	/**
	 * Walks the sorted ranges keeping the index of the current run's first range and maxRangeEnd,
	 * the latest end seen in the run. Each merged range takes its start and holiday type from the
	 * run's first range, its end from maxRangeEnd, and its name from the run's distinct names in
	 * order. For ranges A on days 1 to 10, B on 3 to 4 and C on 11 to 12, B lies inside and C
	 * touches day 10, giving one range 1 to 12 named A、B、C.
	 */
	private static void calMerge(List<Map<String, String>> holidayRangeList,
			List<Map<String, String>> mergeHolidayRangeList) {
		Map<String,String> range;
		List<String> holidayNameList = Lists.newArrayListWithExpectedSize(holidayRangeList.size());
		int start = 0;
		String maxRangeEnd = holidayRangeList.get(0).get("rangeEnd");
		//筛选出假期
		for(int i = 0 ; i < holidayRangeList.size()-1; i++) {
			Map<String, String> holidayRange = holidayRangeList.get(i);
			Map<String, String> holidayRangeNext = holidayRangeList.get(i + 1);
			holidayNameList.add(holidayRange.get("rangeType"));

			Date rangeEnd;
			Date rangeStartNext;
			Date rangeEndNext;
			try {
				// The run's latest end is compared, not the current range's, so a long range keeps
				// the later ranges it covers in the same run.
				rangeEnd = HRDateTimeUtils.parseDate(maxRangeEnd, DATE_FORMAT);
				rangeStartNext = HRDateTimeUtils.parseDate(holidayRangeNext.get("rangeStart"), DATE_FORMAT);
				rangeEndNext = HRDateTimeUtils.parseDate(holidayRangeNext.get("rangeEnd"), DATE_FORMAT);
			}catch (ParseException ex) {
				LOGGER.error(ex.getMessage());
				// A range date that fails to parse is logged and this step skipped, leaving the
				// run open.
				continue;
			}
			// 下一范围与当前范围重叠或紧邻时继续合并，否则输出当前合并结果
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(rangeEnd);
			calendar.add(Calendar.DATE, 1);
			
			// Touching means the next range starts no later than one day after the run so far
			// ends, so ranges 1–3 and 4–7 of a month merge into 1–7.
			if(rangeStartNext.before(rangeEnd) || rangeStartNext.equals(rangeEnd)
					|| rangeStartNext.equals(calendar.getTime())) {
				// maxRangeEnd only grows, so a shorter range inside the run does not pull the end
				// back.
				if(rangeEnd.before(rangeEndNext)) {
					maxRangeEnd = holidayRangeNext.get("rangeEnd");
				}
				continue;
			}
			
			// A gap closes the run: it is emitted, and the next range starts a new one.
			Map<String, String> startRange = holidayRangeList.get(start);
			StringBuilder stringBuilder = new StringBuilder();
			holidayNameList.stream().distinct().forEach(holidayName -> {
				stringBuilder.append(holidayName).append('、');
			});
			range = getRange(stringBuilder.substring(0, stringBuilder.length()-1), startRange.get("rangeHolidayType"), 
					startRange.get("rangeStart"), maxRangeEnd);
			mergeHolidayRangeList.add(range);
			start = i + 1;
			maxRangeEnd = holidayRangeNext.get("rangeEnd");
			holidayNameList.clear();
		}
		//处理最后一个
		Map<String, String> lastHolidayRange = holidayRangeList.get(holidayRangeList.size() - 1);
		// start still 0 means no gap was found, so the whole list is one run and the last range's
		// name joins it.
		if(start == 0) {
			StringBuilder stringBuilder = new StringBuilder();
			holidayNameList.add(lastHolidayRange.get("rangeType"));
			holidayNameList.stream().distinct().forEach(holidayName -> {
				stringBuilder.append(holidayName).append('、');
			});
			
			Map<String, String> holidayRange = holidayRangeList.get(start);
			range = getRange(stringBuilder.substring(0, stringBuilder.length()-1), 
					holidayRange.get(RANGE_HOLIDAY_TYPE), 
					holidayRange.get("rangeStart"), maxRangeEnd);
			mergeHolidayRangeList.add(range);
		}else {
			String name = lastHolidayRange.get(RANGE_TYPE);
			// An empty name list means the gap was found at the final step, so the last range
			// stands alone under its own name; otherwise it joins the open run.
			if(!holidayNameList.isEmpty()) {
				StringBuilder stringBuilder = new StringBuilder();
				holidayNameList.add(lastHolidayRange.get(RANGE_TYPE));
				holidayNameList.stream().distinct().forEach(holidayName -> {
					stringBuilder.append(holidayName).append('、');
				});
				
				name = stringBuilder.substring(0, stringBuilder.length()-1);
			}
			
			Map<String, String> lastRange = getRange(name, lastHolidayRange.get(RANGE_HOLIDAY_TYPE), 
					holidayRangeList.get(start).get("rangeStart"), maxRangeEnd);
			mergeHolidayRangeList.add(lastRange);
		}
	}
	
	/**
	 * Builds a new four-key map, so merged results never share a map with the input ranges.
	 */
	private static Map<String, String> getRange(String rangeType, String rangeHolidayType, String rangeStart, String rangeEnd){
		Map<String,String> range = new HashMap<>();
		range.put(RANGE_TYPE,rangeType);
		range.put(RANGE_HOLIDAY_TYPE,rangeHolidayType);
		range.put("rangeStart",rangeStart);
		range.put("rangeEnd",rangeEnd);
		return range;
    }

}
