/*
 * Checks how permission files resolve to organisations and users, reading rows booted from
 * perm/tree/permfiles.json in each test.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.bussiness.HostTestSupport;

class PermFilesServiceHelperTest {

    @Test
    void orgsOfAnEnabledFileWithTheSubOrgsOfRowsThatContainThem() {
        HostTestSupport.boot("perm/tree/permfiles.json");
        // 120's row is disabled; 112 is a disabled org; 113 is no current version
        assertEquals(Arrays.asList(121L, 110L, 111L), PermFilesServiceHelper.getOrgListFromPermFiles(1L, true));
        // Passing false also keeps 112, the disabled organisation, so the flag only filters out
        // disabled organisations. The disabled row of 120 and the version-less 113 stay out either
        // way.
        assertEquals(Arrays.asList(121L, 110L, 111L, 112L), PermFilesServiceHelper.getOrgListFromPermFiles(1L, false));
        assertEquals(Collections.emptyList(), PermFilesServiceHelper.getOrgListFromPermFiles(2L, true));
        // 2 and 9 both give an empty list rather than null.
        assertEquals(Collections.emptyList(), PermFilesServiceHelper.getOrgListFromPermFiles(9L, true));
        assertEquals(2, PermFilesServiceHelper.getPermAdminorgEntrysByUserId(1L).length);
    }

    @Test
    void usersOfPermissionFiles() {
        HostTestSupport.boot("perm/tree/permfiles.json");
        // 803 belongs to user 3, and 809 has no user and gives null. The list variant skips 809
        // and keeps input order, so 801 and 803 give 1 and 3.
        assertEquals(Long.valueOf(3L), PermFilesServiceHelper.getUserIdByPermFile(803L));
        assertNull(PermFilesServiceHelper.getUserIdByPermFile(809L));
        assertEquals(Arrays.asList(1L, 3L), PermFilesServiceHelper.getUserIdListByPermFile(Arrays.asList(801L, 809L, 803L)));
        assertEquals(801L, PermFilesServiceHelper.getPermFileByUserId(1L).getLong("id"));
    }
}
