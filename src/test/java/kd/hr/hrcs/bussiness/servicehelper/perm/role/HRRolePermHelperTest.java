package kd.hr.hrcs.bussiness.servicehelper.perm.role;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.hr.hrcs.bussiness.HostTestSupport;

class HRRolePermHelperTest {

    @BeforeEach
    void boot() {
        // Each test boots afresh because adminGroupsOfAUser saves extra memberships to the store.
        HostTestSupport.boot("perm/rolepage/rolescope.json");
    }

    @Test
    void viewableRolesComeFromOpenAssignedPrivateAndGroupRoles() {
        // lower group 12: open, assigned to it, its private role, roles without a creating group
        assertEquals(new TreeSet<>(Arrays.asList("R-ASSIGN", "R-NOGRP", "R-OPEN", "R-PRIV12")),
            new TreeSet<>(HRRolePermHelper.queryViewableRoles(7)));
        // top group 11 also sees the roles made by the groups under it
        assertEquals(new TreeSet<>(Arrays.asList("R-NOGRP", "R-OPEN", "R-PRIV12", "R-TOP")),
            new TreeSet<>(HRRolePermHelper.queryViewableRoles(8)));
        // no admin group: open roles and roles without a creating group
        assertEquals(new TreeSet<>(Arrays.asList("R-NOGRP", "R-OPEN")), new TreeSet<>(HRRolePermHelper.queryViewableRoles(5)));
    }

    @Test
    void adminGroupsOfAUserAreTheHrDomainOnesNewestFirst() {
        // Before the extra rows are saved, the user is only in group 12.
        assertEquals(Collections.singleton(12L), HRRolePermHelper.queryUserAdminGroups(7));
        // The list copy below makes the check compare order as well as members.
        for (long group : new long[] {11L, 13L}) {
            DynamicObject member = new DynamicObject(EntityMetadataCache.getDataEntityType("perm_useradmingroup"));
            // The user is copied from membership row 1, so the new rows belong to the same user.
            member.set("user", Store.findById("perm_useradmingroup", 1L).get("user"));
            member.set("usergroup", Store.findById("perm_admingroup", group));
            Store.save(member);
        }
        // groups 12 (a day old), 13 (two days), 11 (three days); 21 is not an HR group
        assertEquals(Arrays.asList(12L, 13L, 11L), new java.util.ArrayList<>(HRRolePermHelper.queryUserAdminGroups(7)));
    }

    @Test
    void adminGroupFilterLeavesOutTheCreatingGroup() {
        DynamicObject withGroup = Store.findById("hrcs_role", "R-TOP");
        // The filter keeps HR domain groups and leaves out the creating group 11. Without a
        // creating group, the id condition is dropped.
        assertEquals("isdomain = '1' and (domain.number = 'hr') and (id != [11])", HRRolePermHelper.buildAdminGroupFilter(withGroup).toString());
        withGroup.set("createadmingrp", null);
        assertEquals("isdomain = '1' and (domain.number = 'hr')", HRRolePermHelper.buildAdminGroupFilter(withGroup).toString());
    }
}
