/*
 * Tests how HRAdminOrgServiceHelper works out the admin orgs a user may reach for one entity and
 * permission item. The structure projects to cover are passed in the parameter map under
 * hr_dataperm_structprojectid. Results come either as a flat set of org ids with an all-orgs flag,
 * or as entries carrying structure project, org and a contains-subordinates mark, which orgs()
 * flattens to sorted strings. A validity window goes in through hr_dataperm_bsedtime and
 * hr_dataperm_bsledtime. The last test changes an app parameter row and clears HRPermCacheMgr so
 * the new setting is read on the next call.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.HostTestSupport;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;

class HRAdminOrgServiceHelperTest {

    static final String APP = "HRPI";
    static final String ENTITY = "hrpi_empposorgrel";
    static final String VIEW = "47150e89000000ac";

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/check/world.json", "perm/check/world.sql");
    }

    /**
     * Builds the parameter map the helper reads structure project ids from; the map is immutable,
     * so a test that adds date keys copies it into a HashMap first.
     */
    static Map<String, Object> structs(Long... ids) {
        return Collections.singletonMap("hr_dataperm_structprojectid", Arrays.asList(ids));
    }

    /**
     * Renders each entry as "struct:org" with a trailing "+" when subordinates are included, then
     * sorts so assertions don't depend on result order; org 1002 in structure 1010 with
     * subordinates gives "1010:1002+".
     */
    private static List<String> orgs(AuthorizedOrgResultWithSub result) {
        return result.getHasPermOrgsWithSub().stream()
            .map(org -> org.getStructProjectId() + ":" + org.getOrgId() + (org.isContainsSub() ? "+" : ""))
            .sorted().collect(Collectors.toList());
    }

    @Test
    void adminOrgsOfAUserAreExpandedInEveryStructure() {
        AuthorizedOrgResult result = HRAdminOrgServiceHelper.getAuthorizedAdminOrgs(11L, APP, ENTITY, VIEW, "adminorg", "1",
            structs(1010L, 2020L, 3030L));
        // The org ids go through a TreeSet so the comparison is in ascending order and ignores
        // duplicates across structures.
        assertFalse(result.isHasAllOrgPerm());
        // 1002 with Sales East; region North with its team (2020); Research with its project teams (3030, on 1010)
        assertEquals(Arrays.asList(1002L, 1003L, 1004L, 2001L, 2002L, 3001L, 3002L), new TreeSet<>(result.getHasPermOrgs()).stream()
            .collect(Collectors.toList()));
    }

    @Test
    void customRangeIsIntersectedWithTheRoleAndRepeatsAreTrimmed() {
        AuthorizedOrgResultWithSub all = HRAdminOrgServiceHelper.getAuthorizedAdminOrgArraysWithSubInfo(11L, APP, ENTITY, VIEW,
            "adminorg", "1", structs(1010L));
        // R1: 1002 with subs; R2 (own range intersected with the group): 1003 and 1004 with subs, the closed 1005 has no structure
        assertEquals(Arrays.asList("1010:1002+", "1010:1003", "1010:1004+"), orgs(all));
        // The trimmed variant drops 1004+ because 1004 lies under 1002 (see the org team tests),
        // and 1002 already includes its subordinates; 1003 has no "+" and stays.
        AuthorizedOrgResultWithSub trimmed = HRAdminOrgServiceHelper.getAuthorizedAdminOrgsWithSubInfoTrimRepeated(11L, APP, ENTITY,
            VIEW, "adminorg", "1", structs(1010L));
        assertEquals(Arrays.asList("1010:1002+", "1010:1003"), orgs(trimmed));
    }

    @Test
    void closedOrgCountsOnlyInAWindowWhereItIsValid() throws java.text.ParseException {
        // Copied into a HashMap because structs returns an immutable map and the window keys must
        // be added.
        Map<String, Object> param = new java.util.HashMap<>(structs(1010L));
        param.put("hr_dataperm_bsedtime", HRDateTimeUtils.parseDate("2023-06-01"));
        param.put("hr_dataperm_bsledtime", HRDateTimeUtils.parseDate("2023-07-01"));
        // 1006, closed at the end of 2023, lies under 1002 that user 12's role has with subordinates
        assertEquals("[1002, 1004, 1006]", new TreeSet<>(HRAdminOrgServiceHelper.getAuthorizedAdminOrgs(12L, APP, ENTITY, VIEW,
            "adminorg", "1", param).getHasPermOrgs()).toString());
        // The second window lies after 1006 was closed, so the same call now leaves 1006 out.
        param.put("hr_dataperm_bsedtime", HRDateTimeUtils.parseDate("2025-03-01"));
        param.put("hr_dataperm_bsledtime", HRDateTimeUtils.parseDate("2025-04-01"));
        assertEquals("[1002, 1004]", new TreeSet<>(HRAdminOrgServiceHelper.getAuthorizedAdminOrgs(12L, APP, ENTITY, VIEW,
            "adminorg", "1", param).getHasPermOrgs()).toString());
    }

    @Test
    void userWithoutValidRoleIsNotLimited() {
        // user 13's only relation lies in a disabled permission file
        assertTrue(HRAdminOrgServiceHelper.getAuthorizedAdminOrgs(13L, APP, ENTITY, VIEW, "adminorg", "1", structs(1010L))
            .isHasAllOrgPerm());
    }

    @Test
    void rootWithSubordinatesGivesAllOrgsOnceValidityIsNotChecked() {
        assertTrue(HRAdminOrgServiceHelper.getAuthorizedAdminOrgs(14L, APP, ENTITY, VIEW, "adminorg", "1", structs(1010L))
            .isHasAllOrgPerm());
        // Sets the value of the first host_appparam row to false, which turns off the validity
        // check on role relations; clearAllCache follows so results cached by the first call are
        // not reused.
        Store.rows("host_appparam").get(0).set("value", false);
        HRPermCacheMgr.clearAllCache();
        // now the expired relation of role R2 (the group with subordinates) counts; the disabled role R3 still does not
        AuthorizedOrgResult result = HRAdminOrgServiceHelper.getAuthorizedAdminOrgs(14L, APP, ENTITY, VIEW, "adminorg", "1",
            structs(1010L));
        assertTrue(result.isHasAllOrgPerm());
        // Adding structure 2020 turns the all-orgs flag off: the grant that yields all orgs in
        // 1010 does not reach every structure asked for.
        assertFalse(HRAdminOrgServiceHelper.getAuthorizedAdminOrgs(14L, APP, ENTITY, VIEW, "adminorg", "1", structs(1010L, 2020L))
            .isHasAllOrgPerm());
    }
}
