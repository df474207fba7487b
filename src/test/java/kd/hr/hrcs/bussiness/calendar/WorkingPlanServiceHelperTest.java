/*
 * Checks how WorkingPlanServiceHelper builds calendars, week dates and plan records from the plan
 * fixture. HostTestSupport.boot reloads that fixture before every test, so rows a test saves
 * through Store do not carry into the next test. getCalendarDataWithDay maps each date to a day
 * type: "1" is a working day, "2" a rest day and "3" a holiday, as the assertions show.
 * getCalendarData returns lists of holidays, other days and holiday ranges that can reach past the
 * requested dates. The remaining tests cover creating, checking, deleting and copying plans and
 * opening the preview form.
 */
package kd.hr.hrcs.bussiness.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormPage;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.HostTestSupport;

class WorkingPlanServiceHelperTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot("calendar/plans.json");
    }

    /**
     * Parses a yyyy-MM-dd text into a Date; a malformed text raises ParseException, which fails
     * the test instead of passing a null date on.
     */
    private static Date day(String text) throws ParseException {
        return HRDateTimeUtils.parseDate(text, "yyyy-MM-dd");
    }

    @Test
    @SuppressWarnings("unchecked")
    void theCalendarOfAPlanListsHolidaysAndOtherDaysInsideTheRange() throws ParseException {
        Map<String, Object> data = WorkingPlanServiceHelper.getCalendarData(501L, day("2024-01-15"), day("2024-11-30"));
        List<Map<String, String>> holidays = (List<Map<String, String>>) data.get("holidayList");
        // New Year's Day lies before the range; the festival has two groups of dates
        assertEquals(4, holidays.size());
        // The first holiday entry carries its working hours as one "start-end" text.
        assertEquals("09:00-12:00", holidays.get(0).get("workHours"));
        List<Map<String, String>> ranges = (List<Map<String, String>>) data.get("holidayRangeList");
        // the rest day just before the festival and after Labour Day widen their ranges
        assertEquals("2024-02-09", ranges.get(0).get("rangeStart"));
        assertEquals("2024-02-17", ranges.get(0).get("rangeEnd"));
        assertEquals("2024-05-04", ranges.get(1).get("rangeEnd"));
        // workTypeList is a map of the plan's cycle settings; plan 501's cyclemode is "A".
        assertEquals("A", ((Map<String, Object>) data.get("workTypeList")).get("cyclemode"));
    }

    @Test
    void dayTypesFollowTheCycleThenOtherDaysThenHolidays() throws ParseException {
        // The range runs from 2024-02-05 to 2024-02-20. The cycle gives the base type, an other
        // day such as the rest day on 02-09 overwrites it, and a festival date such as 02-12
        // overwrites both. 02-18 comes out as "1" because it is a make-up working day.
        Map<String, String> days = WorkingPlanServiceHelper.getCalendarDataWithDay(501L, day("2024-02-05"), day("2024-02-20"));
        assertEquals("1", days.get("2024-02-05"));
        assertEquals("2", days.get("2024-02-09"));
        assertEquals("3", days.get("2024-02-12"));
        assertEquals("1", days.get("2024-02-18"));
        // a range starting before the plan is cut at the plan's start
        Map<String, String> start = WorkingPlanServiceHelper.getCalendarDataWithDay(501L, day("2023-12-28"), day("2024-01-03"));
        assertNull(start.get("2023-12-29"));
        assertEquals("3", start.get("2024-01-01"));
        // Plan 502 has a shift cycle instead of a weekly one, so its types come from the cycle
        // position and not from the weekday.
        Map<String, String> shifts = WorkingPlanServiceHelper.getCalendarDataWithDay(502L, day("2024-03-01"), day("2024-03-07"));
        assertEquals("2", shifts.get("2024-03-03"));
        assertEquals("1", shifts.get("2024-03-04"));
        assertEquals("2", shifts.get("2024-03-05"));
    }

    @Test
    void aShiftCycleGoesOnFromItsOwnStartWhenTheRangeBeginsLater() throws ParseException {
        // plan 502's cycle of work, work, rest starts on 2024-03-01
        Map<String, String> days = WorkingPlanServiceHelper.getCalendarDataWithDay(502L, day("2024-03-02"), day("2024-03-04"));
        assertEquals("1", days.get("2024-03-02"));
        assertEquals("2", days.get("2024-03-03"));
        assertEquals("1", days.get("2024-03-04"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aHolidayRangeCrossingEitherBoundIsListed() throws ParseException {
        // the festival's range runs from 2024-02-09 to 2024-02-17
        Map<String, Object> endsInside = WorkingPlanServiceHelper.getCalendarData(501L, day("2024-02-12"), day("2024-02-29"));
        assertEquals("2024-02-09", ((List<Map<String, String>>) endsInside.get("holidayRangeList")).get(0).get("rangeStart"));
        // The query ends on 02-09, the range's first day; that single day of overlap is enough to
        // list it, and its end stays 2024-02-17.
        Map<String, Object> startsOnLastDay = WorkingPlanServiceHelper.getCalendarData(501L, day("2024-01-20"), day("2024-02-09"));
        assertEquals("2024-02-17", ((List<Map<String, String>>) startsOnLastDay.get("holidayRangeList")).get(0).get("rangeEnd"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void specialDaysAndHolidaysOnTheBoundsOfTheRangeAreListed() throws ParseException {
        // 2024-02-09 is a rest day before the festival, 2024-02-18 a make-up working day
        Map<String, Object> data = WorkingPlanServiceHelper.getCalendarData(501L, day("2024-02-09"), day("2024-02-18"));
        // Both bounds are inclusive, so the rest day on the first day and the make-up day on the
        // last day give two entries.
        assertEquals(2, ((List<Map<String, String>>) data.get("otherDayList")).size());
        // the festival's first group runs from 2024-02-10 to 2024-02-13
        Map<String, Object> group = WorkingPlanServiceHelper.getCalendarData(501L, day("2024-02-10"), day("2024-02-13"));
        // A holiday's dates are joined with commas; the group from 02-10 to 02-13 yields all four
        // dates when the query matches it exactly.
        assertEquals(4, ((List<Map<String, String>>) group.get("holidayList")).get(0).get("holiday").split(",").length);
    }

    @Test
    void aLastWeekHolidayFallsOnTheLastSuchWeekdayOfEachYearsMonth() throws ParseException {
        DynamicObject harvest = Store.findById("public_holiday_fixedweek", 821L);
        // Moves fixed-week holiday 821 to May and to the last week. It must be saved so that the
        // helper reads the changed row.
        harvest.set("month", "5");
        harvest.set("weekofmonth", "last");
        Store.save(harvest);
        // the Mondays of May 2024 are the 6th, 13th, 20th and 27th
        Map<String, String> days = WorkingPlanServiceHelper.getCalendarDataWithDay(501L, day("2024-05-20"), day("2024-05-27"));
        assertEquals("1", days.get("2024-05-20"));
        // With "last", May 2024 gives the 27th and not a fifth-week date; the 20th, the third
        // Monday, stays a working day.
        assertEquals("3", days.get("2024-05-27"));
    }

    @Test
    void weekDatesAndWeekDayNames() {
        // The arguments are year, month, week of month and weekday, with 1 for Monday. The second
        // Monday of October 2024 follows the 7th, so it is the 14th.
        assertEquals("2024-10-14", WorkingPlanServiceHelper.getDateByWeek(2024, 10, 2, 1));
        // February 2024 begins on a Thursday (weekday 4), so week 1 gives the 1st itself.
        assertEquals("2024-02-01", WorkingPlanServiceHelper.getDateByWeek(2024, 2, 1, 4));
        // February 2024 has only four Mondays (5, 12, 19, 26), so asking for the fifth returns an
        // empty string instead of a date.
        assertEquals("", WorkingPlanServiceHelper.getDateByWeek(2024, 2, 5, 1));
        assertEquals(3, WorkingPlanServiceHelper.parseDayOfWeek("星期三"));
        // Only the Chinese weekday names are recognised; an English name yields 0.
        assertEquals(0, WorkingPlanServiceHelper.parseDayOfWeek("Wednesday"));
    }

    @Test
    void plansAreCreatedSavedCheckedAndDeleted() {
        DynamicObject plan = WorkingPlanServiceHelper.newWorkingPlanObj();
        // A new plan gets a master id equal to its own id.
        assertEquals(plan.get("id"), plan.get("masterid"));
        plan.set("number", "WP03");
        WorkingPlanServiceHelper.saveWorkingPlanObj(plan);
        // An excluded id of 0 matches no plan, so plan 501's number WP01 is found; excluding 501
        // itself leaves no other plan with that number.
        assertTrue(WorkingPlanServiceHelper.isExistsOtherWorkingPlan("number", "WP01", 0L));
        assertFalse(WorkingPlanServiceHelper.isExistsOtherWorkingPlan("number", "WP01", 501L));
        // The result counts only the rows actually deleted: 502 and the new plan, while id 999 has
        // no row.
        assertEquals(2, WorkingPlanServiceHelper.deleteWorkingPlanObj(new Long[] {502L, plan.getLong("id"), 999L}));
        assertEquals(1, WorkingPlanServiceHelper.loadWorkingPlanObj(new Long[] {501L, 502L}).length);
        assertEquals(1, WorkingPlanServiceHelper.deleteScopeObj(new long[] {501L}));
        // After its scope is deleted, loading the scope of plan 501 yields null instead of an
        // empty object.
        assertNull(WorkingPlanServiceHelper.loadScopeByWpId(501L));
    }

    @Test
    void copyingToAPageTakesWorkingTimeAndEntryRows() {
        DynamicObject page = new DynamicObject(EntityMetadataCache.getDataEntityType("hrcs_workingplanedit"));
        page.getDynamicObjectCollection("cardentryentity");
        DynamicObject stored = Store.findById("working_plan", 501L);
        // copyBasicInfoForWorkingPlan fills the page's card entry from the stored plan, including
        // the working time reference and the validity end date.
        WorkingPlanServiceHelper.copyBasicInfoForWorkingPlan(page, stored);
        DynamicObject card = page.getDynamicObjectCollection("cardentryentity").get(0);
        assertEquals(601L, card.getLong("workingtime.id"));
        assertEquals("2024-12-31", HRDateTimeUtils.formatDate(card.getDate("validity_enddate")));

        FormPage view = new FormPage("hrcs_workingplanedit", "wp-edit");
        // Blanking the date type of the third stored row makes copyEntryForWorkingPlan leave that
        // row out, which leaves two rows in entryentity1.
        stored.getDynamicObjectCollection("entryentity1").get(2).set("datetype1", "");
        WorkingPlanServiceHelper.copyEntryForWorkingPlan(page, stored, false, view);
        assertEquals(2, page.getDynamicObjectCollection("entryentity1").size());
        // The copied summary joins a row's time spans with semicolons.
        assertEquals("09:00-12:00;13:00-18:00", page.getDynamicObjectCollection("entryentity1").get(0).getString("summary1"));
        // The view records the enabled state per field and row as "field#row"; hours1 on row 1 is
        // switched off after the copy.
        assertEquals(Boolean.FALSE, view.enabled.get("hours1#1"));
        assertEquals(4, page.getDynamicObjectCollection("entryentity2").size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void thePreviewPageGetsTheRangesOfTheHolidays() throws ParseException {
        Map<String, String> labourDay = new java.util.HashMap<>();
        labourDay.put("name", "Labour Day");
        labourDay.put("type", "1");
        labourDay.put("holiday", "2024-05-01,2024-05-02,2024-05-03");
        Map<String, String> restDay = new java.util.HashMap<>();
        restDay.put("date", "2024-05-04");
        restDay.put("datetype", "3");
        // Labour Day covers 05-01 to 05-03, and a type "3" other day on 05-04 directly follows it.
        kd.bos.form.FormShowParameter preview = WorkingPlanServiceHelper.getShowForm(day("2024-01-01"), day("2024-12-31"),
            new java.util.HashMap<>(), java.util.Collections.singletonList(labourDay), java.util.Collections.singletonList(restDay));
        assertEquals("hrcs_workingplanpreview", preview.getFormId());
        List<Map<String, String>> ranges = (List<Map<String, String>>) preview.getCustomParam("holidayRangeList");
        // The following day extends the range built for the preview page, so it ends on 05-04
        // instead of 05-03.
        assertEquals("2024-05-04", ranges.get(0).get("rangeEnd"));
        assertEquals("1", preview.getCustomParam("calendarFormat"));
    }
}
