package kd.hr.hrcs.bussiness.service.perm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.HostMain;
import kd.hr.hrcs.bussiness.HostTestSupport;

/**
 * Tests of data permission checks on hrpi_empposorgrel for the users and roles in the perm/check
 * fixture.
 */
class DataPermissionServiceTest {

    /**
     * Permission item ids as the fixture uses them.
     */
    static final String VIEW = "47150e89000000ac";
    static final String EDIT = "4715a0df000000ac";

    @BeforeEach
    void boot() {
        HostTestSupport.boot("perm/check/world.json", "perm/check/world.sql");
    }

    /**
     * propValues holds property name and value pairs in turn, so an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static boolean may(long user, String item, Object... propValues) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (int i = 0; i < propValues.length; i += 2) {
            values.put((String) propValues[i], propValues[i + 1]);
        }
        return new DataPermissionService().hasDataPermByPropValues(user, "HRPI", "hrpi_empposorgrel", item, values);
    }

    @Test
    void rowValuesAreCheckedAgainstTheRolesRanges() {
        // R1: Sales with subordinates and full-time relations
        assertTrue(may(12, VIEW, "adminorg", 1004L, "laborreltype", 1L));
        assertFalse(may(12, VIEW, "adminorg", 1004L, "laborreltype", 2L));
        // only R2 controls the business unit: its unit 100 with subordinates, and the user's own Sales East
        assertTrue(may(11, VIEW, "org", 110L, "adminorg", 1004L));
        assertFalse(may(11, VIEW, "org", 200L, "adminorg", 1004L));
    }

    @Test
    void functionPermissionComesFirstAndUncontrolledValuesPass() {
        assertTrue(may(11, EDIT, "adminorg", 1004L));
        assertFalse(may(12, EDIT, "adminorg", 1001L));
        // user 14 has no function permission; user 12 names no controlled property
        assertFalse(may(14, VIEW, "adminorg", 1004L));
        // The check passes because "salary" is not a property any role controls.
        assertTrue(may(12, VIEW, "salary", 5L));
    }

    @Test
    void siblingWhoseLongNumberStartsWithTheRangesIsNotASubordinate() {
        // Sales West "G!SW" lies beside Sales "G!S", which user 12's role R1 has with subordinates
        HostMain.loadData("{\"haos_adminorgstructure\": [{\"id\": 7007, \"orgteam\": {\"id\": 1007}, "
            + "\"structlongnumber\": \"G!SW\", \"structproject\": {\"id\": 1010}, \"iscurrentversion\": \"1\"}]}");
        assertTrue(may(12, VIEW, "adminorg", 1004L, "laborreltype", 1L));
        assertFalse(may(12, VIEW, "adminorg", 1007L, "laborreltype", 1L));
    }
}
