/*
 * Checks PermLazyOTTreeHelper's lazy loading of org children for admin groups. A node's children
 * are cut down to the orgs the groups grant plus the orgs on the path to them, each with
 * permission and leaf flags. The describe helper flattens each bean to a string so whole child
 * lists can be compared at once. Results depend on the current user in RequestContext and, in the
 * overloads, on the relied-on structure id.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.bussiness.HostTestSupport;
import kd.hr.hrcs.common.model.OrgTeamTreeBean;

class PermLazyOTTreeHelperTest {

    /** "id name hasPerm leaf" of each child. */
    static List<String> describe(List<OrgTeamTreeBean> beans) {
        return beans.stream().map(it -> it.getId() + " " + it.getName() + " " + it.isHasPerm() + " " + it.isLeaf())
            .collect(Collectors.toList());
    }

    @Test
    void childrenAreTrimmedToTheAdminGroupOrgsAndTheirPath() {
        HostTestSupport.boot("perm/tree/orgteam.json");
        List<Long> admin = Collections.singletonList(1001L);
        // Under 100, only 110 is returned; it is permitted and not a leaf.
        assertEquals(Arrays.asList("110 East region true false"),
            describe(PermLazyOTTreeHelper.getHasAdminPermOrgList(100L, admin, -1L)));
        // below a permitted org everything is permitted; the old version of 121 under 110 is not shown
        assertEquals(Arrays.asList("111 Shanghai branch true true", "112 Hangzhou branch（禁用） true true"),
            describe(PermLazyOTTreeHelper.getHasAdminPermOrgList(110L, admin, -1L)));
    }

    @Test
    void systemLevelSeesAllAndNoGroupSeesNothing() {
        HostTestSupport.boot("perm/tree/orgteam.json");
        // User 2 has permission on all orgs and gets both children of 100; user 3 gets an empty
        // list.
        kd.bos.context.RequestContext.get().setCurrUserId(2L);
        assertTrue(PermLazyOTTreeHelper.getHasPermAdminOrgWithSub(Collections.singletonList(1001L), -1L).isHasAllOrgPerm());
        assertEquals(2, PermLazyOTTreeHelper.getHasAdminPermOrgList(100L, Collections.singletonList(1001L), -1L).size());
        kd.bos.context.RequestContext.get().setCurrUserId(3L);
        assertEquals(Collections.emptyList(), PermLazyOTTreeHelper.getHasAdminPermOrgList(100L, Collections.singletonList(1001L), -1L));
    }

    @Test
    void reliedOnStructureIsLeftOutOfTheGrants() {
        HostTestSupport.boot("perm/tree/orgteam.json");
        // with 1001 relied on, only the project-team grant (130) counts: 111 is no longer reachable
        List<OrgTeamTreeBean> children = PermLazyOTTreeHelper.getHasAdminPermOrgList(110L, Arrays.asList(1001L, 1002L), 1001L,
            Collections.emptySet(), new kd.bos.orm.query.QFilter("orgteam.enable", "=", "1"));
        assertEquals(Arrays.asList("130 Project Alpha team true true"), describe(children));
        // With the boolean overload, 110 under 100 is shown without permission and is not a leaf,
        // because it lies only on the path to 130.
        List<OrgTeamTreeBean> cascade = PermLazyOTTreeHelper.getHasAdminPermOrgList(100L, Arrays.asList(1001L, 1002L), 1001L,
            Collections.emptySet(), true);
        assertEquals(Arrays.asList("110 East region false false"), describe(cascade));
    }
}
