package kd.hr.hrcs.bussiness.service.perm.check.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hr.hrcs.bussiness.HostTestSupport;

class DataRuleScriptServiceHelperTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/check/world.json", "perm/check/world.sql");
    }

    @Test
    void dataRulesAsScripts() {
        // Keys are the relation ids 101 and 102 from rolesOfUser11. Several rules of one relation
        // are each parenthesised and joined with "and".
        Map<Long, String> scripts = DataRuleScriptServiceHelper.assembleUserEntryDataRuleScript("HRPI", "hrpi_empposorgrel",
            "47150e89000000ac", HRBaseOrgServiceHelperTest.rolesOfUser11());
        assertEquals("isprimary = '1'", scripts.get(101L));
        assertEquals("(number like 'E%') and (laborreltype.number in ('FT','PT'))", scripts.get(102L));
    }

    @Test
    void dimensionsAsScriptsThroughEveryHandler() {
        // Only structure 1010 is passed, so only its org teams are expanded.
        Map<Long, String> scripts = DataRuleScriptServiceHelper.assembleUserDimValueScript("HRPI", "hrpi_empposorgrel",
            HRBaseOrgServiceHelperTest.rolesOfUser11(), HRAdminOrgServiceHelperTest.structs(1010L));
        // org teams with their subordinates, and a plain base data value
        assertEquals("(adminorg in (1002,1004)) and (laborreltype in (1))", scripts.get(101L));
        // R2 has the root with subordinates (no org team condition), a business unit with its sub-unit and a tree of job
        // families; it is joined with the user's own org teams
        assertEquals("((org in (100,110)) and (jobfamily in (1,2,3,4))) or (adminorg in (1003,1004))", scripts.get(102L));
    }
}
