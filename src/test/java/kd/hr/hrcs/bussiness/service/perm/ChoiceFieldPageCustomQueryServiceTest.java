/*
 * Tests how ChoiceFieldPageCustomQueryService turns the hsas_salaryfile metadata into field-picker
 * rows of field_id and field_name, plus field_entityNum for base data. Each test boots an empty
 * host and loads the entity type again. The rows helper flattens each map to "id=name" or
 * "id=name@entity", so a whole list can be compared in one assert.
 */
package kd.hr.hrcs.bussiness.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.hr.hrcs.bussiness.HostTestSupport;

class ChoiceFieldPageCustomQueryServiceTest {

    private MainEntityType salaryFile;

    @BeforeEach
    void boot() {
        HostTestSupport.boot();
        salaryFile = EntityMetadataCache.getDataEntityType("hsas_salaryfile");
    }

    private static List<String> rows(List<Map<String, String>> fields) {
        return fields.stream().map(it -> it.get("field_id") + "=" + it.get("field_name")
            + (it.containsKey("field_entityNum") ? "@" + it.get("field_entityNum") : "")).collect(Collectors.toList());
    }

    @Test
    void fieldsOfAnEntityAreListedWithTheirShownNames() {
        // Entry fields are named with their entry's name as a prefix, as in "Salary items.Amount".
        assertEquals(Arrays.asList("number=File number", "name=File name", "employee=Employee", "org=Admin organisation",
            "payrollgrp=Payroll group", "startdate=Start date", "status=Status", "salaryitem=Salary items.Salary item",
            "amount=Salary items.Amount", "remark=Salary items.Remark"), rows(new ChoiceFieldPageCustomQueryService().parseProperty(salaryFile)));
        // A list of "id||name" keys limits the output to those fields, in the order they are
        // listed.
        assertEquals(Arrays.asList("employee=Employee", "amount=Salary items.Amount"), rows(new ChoiceFieldPageCustomQueryService()
            .parseProperty(salaryFile, Arrays.asList("employee||Employee", "amount||Salary items.Amount"))));
        // An unknown entity gives an empty list, not an exception.
        assertTrue(new ChoiceFieldPageCustomQueryService().parseProperty(EntityMetadataCache.getDataEntityType("hsas_unknown")).isEmpty());
    }

    @Test
    void subPropertiesOfBaseDataAndTheIdAreAddedOnce() {
        Map<String, Object> params = new HashMap<>();
        // With no search text and empty params, every field is listed; params receives addId=true
        // when the ID row is added.
        List<Map<String, String>> fields = new ChoiceFieldPageCustomQueryService().parsePropertySub(salaryFile, null, params, null, new ArrayList<>());
        List<String> listed = rows(fields);
        // Base data is expanded one level into its own properties, prefixed with the parent, so
        // employee.org points at bos_adminorg.
        assertTrue(listed.containsAll(Arrays.asList("employee=Employee@hrpi_employee", "employee.org=Employee.org@bos_adminorg",
            "employee.person=Employee.person@hrpi_person", "salaryitem=Salary item@hsas_salaryitem", "status=Status")));
        // The ID row appears exactly once even though sub-properties are added as well.
        assertEquals(1, listed.stream().filter("ID=ID"::equals).count());
        assertEquals("true", params.get("addId"));

        // base data only: no plain fields, no sub-properties, no ID
        Map<String, Object> baseDataOnly = new HashMap<>(Collections.singletonMap("param_ifShowBaseDataProp", "true"));
        // Each base data field carries the entity it refers to, for example org points at
        // haos_adminorghr.
        assertEquals(Arrays.asList("employee=Employee@hrpi_employee", "org=Admin organisation@haos_adminorghr",
            "payrollgrp=Payroll group@hsas_payrollgrp", "salaryitem=Salary item@hsas_salaryitem"),
            rows(new ChoiceFieldPageCustomQueryService().parsePropertySub(salaryFile, null, baseDataOnly, null, new ArrayList<>())));

        // a search on the picker keeps the fields whose id or name matches, base data with its entity
        assertEquals(Arrays.asList("payrollgrp=Payroll group@hsas_payrollgrp", "amount=Salary items.Amount"), rows(new ChoiceFieldPageCustomQueryService()
            .parsePropertySub(salaryFile, null, new HashMap<>(), "fieldnumber ftlike '%Pay%' or fieldid = 'amount'", new ArrayList<>())));
    }
}
