/*
 * Tests HRBaseOrgStructureServiceHelper, which turns dimension values tagged with a structure
 * project into the org ids they reach, grouped by project id. projects() maps 1010 and 2020 to 0
 * and 3030 to 1010, and the dependent-structure test shows 3030 resolving an org through admin
 * structure 1010. Each value has two flags: subordinates within the structure, and
 * adminContainsSub. Optional dates bound a validity window, and an inverted window yields nothing.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostMain;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.HostTestSupport;
import kd.hr.hrcs.common.model.DimValue;

class HRBaseOrgStructureServiceHelperTest {

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/check/world.json");
    }

    /**
     * A value of one org in one structure project, with the structure subordinate flag and the
     * admin subordinate flag set as given.
     */
    static DimValue value(long org, long struct, boolean sub, boolean adminSub) {
        DimValue value = new DimValue(false, String.valueOf(org), sub, false);
        value.setStructProjectId(struct);
        value.setAdminContainsSub(adminSub);
        return value;
    }

    /**
     * LinkedHashMap keeps the project order. 3030 maps to 1010, the admin structure it depends on,
     * and the others map to 0.
     */
    private static Map<Long, Long> projects() {
        Map<Long, Long> projects = new LinkedHashMap<>();
        projects.put(1010L, 0L);
        projects.put(2020L, 0L);
        projects.put(3030L, 1010L);
        return projects;
    }

    @Test
    void orgTeamsOfEachStructureFollowItsOwnCalculation() {
        // Five values over the three structures: 1002 and 2001 with subordinates, 1003 and 2003
        // alone, and 1003 in 3030 with both flags.
        List<DimValue> values = Arrays.asList(value(1002, 1010, true, false), value(1003, 1010, false, false),
            value(2001, 2020, true, false), value(2003, 2020, false, false), value(1003, 3030, true, true));
        Map<Long, Set<Long>> groups = HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(projects(), values, null, null);
        assertEquals(new TreeSet<>(Arrays.asList(1002L, 1003L, 1004L)), new TreeSet<>(groups.get(1010L)));
        assertEquals(new TreeSet<>(Arrays.asList(2001L, 2002L, 2003L)), new TreeSet<>(groups.get(2020L)));
        // In 3030, 1003 with subordinates brings its project teams 3001 and 3002.
        assertEquals(new TreeSet<>(Arrays.asList(1003L, 3001L, 3002L)), new TreeSet<>(groups.get(3030L)));
    }

    @Test
    void dependentStructureVariantsOfOneValue() {
        Map<Long, Long> projects = projects();
        // retainAll on the key set removes entries from the backing map itself, leaving only 3030.
        projects.keySet().retainAll(Arrays.asList(3030L));
        // subordinates in the structure: the org and the levels under it
        assertEquals(new TreeSet<>(Arrays.asList(1003L, 3001L, 3002L)), new TreeSet<>(HRBaseOrgStructureServiceHelper
            .getAuthorizedOrgTeams(projects, Arrays.asList(value(1003, 3030, true, false)), null, null)));
        // the org alone, found first in the admin structure it depends on, gives its first level only
        assertEquals(new TreeSet<>(Arrays.asList(3001L)), new TreeSet<>(HRBaseOrgStructureServiceHelper
            .getAuthorizedOrgTeams(projects, Arrays.asList(value(1003, 3030, false, false)), null, null)));
    }

    /**
     * JSON for one haos_adminorgstructure row: a current, enabled version of an org team of class
     * 2000, with the given long number, project and parent, valid over a wide range.
     */
    private static String orgRow(long id, long org, String longNumber, long struct, long parent) {
        return "{\"id\": " + id + ", \"orgteam\": {\"id\": " + org + ", \"otclassify\": {\"id\": 2000}}, \"structlongnumber\": \"" + longNumber
            + "\", \"structproject\": {\"id\": " + struct + "}, \"iscurrentversion\": \"1\", \"datastatus\": \"1\", \"bsed\": \"2020-01-01\","
            + " \"bsled\": \"2999-12-31\", \"orgteamhisid\": " + org + ", \"parentorgteam\": {\"id\": " + parent + "}}";
    }

    @Test
    void aSiblingWhoseLongNumberStartsWithTheOrgsIsNoSubordinate() {
        // 2004 (S!NE) is a sibling of 2001 (S!N), 3003 (G!RX) one of 1003 (G!R)
        HostMain.loadData("{\"haos_adminorgstructure\": [" + orgRow(7105, 2004, "S!NE", 2020, 1002) + ", "
            + orgRow(7205, 3003, "G!RX", 3030, 1001) + "]}");
        List<DimValue> values = Arrays.asList(value(2001, 2020, true, false), value(1003, 3030, true, true));
        Map<Long, Set<Long>> groups = HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(projects(), values, null, null);
        assertEquals(new TreeSet<>(Arrays.asList(2001L, 2002L)), new TreeSet<>(groups.get(2020L)));
        assertEquals(new TreeSet<>(Arrays.asList(1003L, 3001L, 3002L)), new TreeSet<>(groups.get(3030L)));
    }

    @Test
    void emptyDateWindowGivesNothing() {
        // The window runs from today back to yesterday, so its end comes before its start.
        Date today = new Date();
        assertTrue(HRBaseOrgStructureServiceHelper.getAuthorizedOrgTeamsGroup(projects(),
            Arrays.asList(value(1002, 1010, true, false)), today, HRDateTimeUtils.addDay(today, -1)).isEmpty());
    }
}
