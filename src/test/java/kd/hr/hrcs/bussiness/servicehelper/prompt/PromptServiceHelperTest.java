/*
 * Checks PromptServiceHelper against prompt fixtures and one employee object parsed from JSON.
 * Prompts for a field are rendered with the employee's values, and QFilters are evaluated in
 * memory against the object. Custom variables are filled by calling services or removed when they
 * cannot be called. The tests also cover the prompt editor's content, html and field selector. The
 * employee is rebuilt before each test so that no test sees another test's changes.
 */
package kd.hr.hrcs.bussiness.servicehelper.prompt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormPage;
import host.Json;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.HostTestSupport;

class PromptServiceHelperTest {

    /**
     * Parsed from employee.json as an hrpi_employee object and never saved to the Store.
     */
    private DynamicObject employee;

    @BeforeEach
    void boot() {
        HostTestSupport.boot("prompt/prompts.json");
        employee = Json.toObject(EntityMetadataCache.getDataEntityType("hrpi_employee"),
            JSON.parseObject(HostTestSupport.read("prompt/employee.json")));
    }

    @Test
    void promptsOfAControlAreFilledFromThePageData() {
        // The result maps each prompt id to its rendered html.
        Map<Long, String> prompts = PromptServiceHelper.queryPromptIdAndContent("hrpi_employee", "leavedate", employee);
        // prompt 13 (male only) does not match and prompt 14's rule cannot be built: both are left out
        assertEquals(2, prompts.size());
        assertEquals("<p>张三 于 2026-01-15 离职</p>", prompts.get(11L));
        // A referenced org renders as its name, multi-select values are joined with ';', and an
        // enum field shows its display text.
        assertEquals("<p>薪资 12000.5，组织 研发部，技能 Java;SQL，单据 已审核，</p>", prompts.get(12L));
    }

    @Test
    void plainTextDropsUnresolvedMarkersAndBlankInputGivesNothing() {
        assertTrue(PromptServiceHelper.queryPromptForString("hrpi_employee", "leavedate", employee).contains("张三 于 2026-01-15 离职"));
        // A blank field key gives an empty string; a field with no matching prompt gives an empty
        // map.
        assertTrue(PromptServiceHelper.queryPromptForString("hrpi_employee", "", employee).isEmpty());
        assertTrue(PromptServiceHelper.queryPromptIdAndContent("hrpi_employee", "salary", employee).isEmpty());
    }

    @Test
    void filtersFoldLeftToRightAndNullSidesFail() {
        // gender is "2": (gender = 1 and salary > 0) or laborrelstatus in (2)
        QFilter filter = new QFilter("gender", "=", "1").and(new QFilter("salary", ">", 0)).or(new QFilter("laborrelstatus", "in", java.util.Arrays.asList("2", "3")));
        assertTrue(PromptServiceHelper.judgeFilter(employee, filter));
        // The employee's entrydate is null, so "!=" against it is false while "is null" is true.
        assertFalse(PromptServiceHelper.judgeFilter(employee, new QFilter("entrydate", "!=", "2020-01-01")));
        assertTrue(PromptServiceHelper.judgeFilter(employee, new QFilter("entrydate", "is null", null)));
        // The string "12000.50" is compared numerically with the salary 12000.5, so "<=" holds.
        assertTrue(PromptServiceHelper.judgeFilter(employee, new QFilter("salary", "<=", "12000.50")));
        assertTrue(PromptServiceHelper.judgeFilter(employee, new QFilter("leavedate", ">=", "2026-01-15")));
        assertTrue(PromptServiceHelper.judgeFilter(employee, new QFilter("name", "like", "张%")));
    }

    @Test
    void customVariablesThatCannotBeCalledAreRemoved() {
        // Each variable has the form of a marker followed by #{text|json|text}#. The first names a
        // service that does not exist, the second has no pipes, and the third has empty parts. All
        // three are removed, leaving "abcd".
        String text = "a\u2461#{x|{\"cloudId\":\"HR\",\"appId\":\"hrpi\",\"serviceName\":\"INoService\",\"methodName\":\"days\"}|y}#"
            + "b\u2461#{no pipes}#c\u2461#{||}#d";
        assertEquals("abcd", PromptServiceHelper.parseDiyVariable(text));
    }

    @Test
    void customVariablesAreFilledFromOtherApplicationsServices() {
        // the overtime service is not found: its variable is left out
        assertEquals("<p>张三 年假 5 天，调休 7.5 小时</p>",
            PromptServiceHelper.queryPromptIdAndContent("hrpi_employee", "name", employee).get(15L));
    }

    @Test
    void contentAndHtmlFollowThePromptsChoice() {
        // The content of prompt 12 keeps its field markers unrendered.
        assertEquals("薪资 \u2460#{salary}#，组织 \u2460#{org.name}#", PromptServiceHelper.getContentAndHtml(12L).get("content"));
        Map<String, String> own = PromptServiceHelper.getContentAndHtml(11L);
        assertEquals("<p>\u2460#{name}# 于 \u2460#{leavedate}# \u2460#{laborrelstatus}#\u2461#{，|{\"cloudId\":\"HR\"}|}#</p>", own.get("html"));
        // An unknown prompt id gives an empty map.
        assertTrue(PromptServiceHelper.getContentAndHtml(99L).isEmpty());
    }

    @Test
    void fieldSelectorShowsOnlyForEntitiesWithATable() {
        FormPage page = new FormPage("hrcs_prompt", "p1");
        JSONObject withTable = JSON.parseObject("{\"$entity\": \"bos_entityobject\", \"number\": \"hrpi_employee\"}");
        // An entity numbered hrpi_employee shows the field selector; passing null hides it.
        PromptServiceHelper.setFieldVisible(page, Json.toObject(EntityMetadataCache.getDataEntityType("bos_entityobject"), withTable));
        assertTrue(page.visible.get("selectfield"));
        PromptServiceHelper.setFieldVisible(page, null);
        assertFalse(page.visible.get("selectfield"));
    }
}
