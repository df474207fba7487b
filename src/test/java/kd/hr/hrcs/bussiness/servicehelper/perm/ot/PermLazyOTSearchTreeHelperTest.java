/*
 * Checks PermLazyOTSearchTreeHelper.buildSearchedOrgTreeNode. It searches orgs by keyword for
 * admin group 1001 and the current user, and returns a root with the found permitted orgs below
 * it, or null when nothing matches. Results depend on the current user in RequestContext, which
 * each test either sets or leaves at the fixture's default.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.hr.hrcs.bussiness.HostTestSupport;
import kd.hr.hrcs.common.model.PermTreeNode;

class PermLazyOTSearchTreeHelperTest {

    @Test
    void foundPermittedOrgsHangUnderTheUsersRoot() {
        HostTestSupport.boot("perm/tree/orgteam.json");
        // The third argument maps admin group id "1001" to an empty string.
        PermTreeNode root = PermLazyOTSearchTreeHelper.buildSearchedOrgTreeNode("branch", Collections.singletonList(1001L),
            Collections.singletonMap("1001", ""));
        // For the default user, the root is 110, with the enabled branches 111 and 112 below it.
        assertEquals("110 East region", root.getId() + " " + root.getText());
        assertEquals(Arrays.asList("111 false", "112 false"),
            root.getChildren().stream().map(it -> it.getId() + " " + it.isDisabled()).collect(Collectors.toList()));
    }

    @Test
    void aGrantOnABranchDoesNotReachASiblingWhoseNumberItPrefixes() {
        HostTestSupport.boot("perm/tree/orgteam.json", "perm/tree/orgteam-sibling.json");
        // User 5 comes from the second fixture, yet the result equals the default user's: only 111
        // and 112 under 110.
        kd.bos.context.RequestContext.get().setCurrUserId(5L);
        PermTreeNode root = PermLazyOTSearchTreeHelper.buildSearchedOrgTreeNode("branch", Collections.singletonList(1001L),
            Collections.singletonMap("1001", ""));
        // the grant on E1 with its subordinates says nothing of E10
        assertEquals("110 [111, 112]", root.getId() + " "
            + root.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList()));
    }

    @Test
    void allOrgsUserSeesEveryFoundOrgOnItsPath() {
        HostTestSupport.boot("perm/tree/orgteam.json");
        // User 2 sees all orgs, so the root is the top org 100, and the match 121 hangs under 120
        // on its path.
        kd.bos.context.RequestContext.get().setCurrUserId(2L);
        PermTreeNode root = PermLazyOTSearchTreeHelper.buildSearchedOrgTreeNode("Chengdu", Collections.singletonList(1001L),
            Collections.singletonMap("1001", ""));
        assertEquals("100", root.getId());
        TreeNode west = root.getChildren().get(0);
        assertEquals("120 121", west.getId() + " " + west.getChildren().get(0).getId());
        // A keyword that matches no org yields null rather than an empty root.
        assertNull(PermLazyOTSearchTreeHelper.buildSearchedOrgTreeNode("nowhere", Collections.singletonList(1001L),
            Collections.singletonMap("1001", "")));
    }
}
