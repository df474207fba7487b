/*
 * Tests building the HR admin group tree on a form page, and sorting admin org teams. A page built
 * from a JSON spec supplies a TreeView control and a page cache. initAdminGroupTree fills the tree
 * and returns its root, sets the focused node, and leaves the superior group ids and the admin
 * type in the cache. The current user id in RequestContext decides which groups appear, and a user
 * outside the HR domain gets a KDBizException. sorted reorders a team list in place, using a map
 * of system-type flags.
 */
package kd.hr.hrcs.bussiness.service.perm.hradmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.FormPage;
import host.Json;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.hr.hrcs.bussiness.HostTestSupport;

class HRAdminGroupServiceTest {

    private static FormPage page() {
        // Each call builds a fresh page with one TreeView control under the key "treeview".
        return FormPage.fromJson(JSON.parseObject("{\"pageId\": \"admintree\", \"controls\": {\"treeview\": \"TreeView\"}}"));
    }

    private static List<String> ids(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    @Test
    void treeHoldsTheUsersGroupsTheirSubgroupsAndTheirPath() throws Exception {
        HostTestSupport.boot("perm/tree/admingroups.json");
        FormPage page = page();
        TreeView tree = page.getControl("treeview");
        TreeNode root = HRAdminGroupService.initAdminGroupTree(tree, page.getPageCache());
        TreeNode hr = root.getChildren().get(0);
        // In these fixtures, node ids join a group id and a suffix that matches the node's depth:
        // 701_1 at the top, 702_2 under it and 703_3 below that.
        assertEquals("701_1", hr.getId());
        assertEquals(Arrays.asList("702_2"), ids(hr.getChildren()));
        assertEquals(Arrays.asList("703_3"), ids(hr.getChildren().get(0).getChildren()));
        assertEquals("702_2", tree.getFocusNodeId());
        // The cache holds the ids above the focused group as a JSON array, here 701 and 702 for
        // focus 702_2.
        assertEquals("[701,702]", page.getPageCache().get("superiorGroupIds"));
        assertEquals("5", page.getPageCache().get("adminType"));

        // Rebuilding on the same page and tree as user 2 adds group 704 beside 702 and moves the
        // focus to 703_3.
        RequestContext.get().setCurrUserId(2L);
        root = HRAdminGroupService.initAdminGroupTree(tree, page.getPageCache());
        assertEquals(Arrays.asList("702_2", "704_2"), ids(root.getChildren().get(0).getChildren()));
        assertEquals("703_3", tree.getFocusNodeId());
    }

    @Test
    void aUserOutsideTheHrDomainCannotOpenTheTree() {
        HostTestSupport.boot("perm/tree/admingroups.json");
        RequestContext.get().setCurrUserId(3L);
        FormPage page = page();
        assertThrows(KDBizException.class, () -> HRAdminGroupService.initAdminGroupTree(page.getControl("treeview"), page.getPageCache()));
    }

    @Test
    void teamsSortBySystemTypeThenClassifyThenPresetAndNumber() {
        HostTestSupport.boot();
        // Each JSON element becomes a haos_adminorgteam object, so sorting runs on real entity
        // rows.
        List<DynamicObject> teams = JSON.parseArray(HostTestSupport.read("perm/tree/teamclassifies.json")).stream()
            .map(it -> Json.toObject(EntityMetadataCache.getDataEntityType("haos_adminorgteam"), (JSONObject) it))
            .collect(Collectors.toList());
        // Keys are system type ids; only 30 is marked true, and the teams with that type come
        // first in the expected order.
        Map<Long, Boolean> systemTypes = new HashMap<>();
        systemTypes.put(30L, true);
        systemTypes.put(31L, false);
        systemTypes.put(32L, false);
        HRAdminGroupService.sorted(teams, systemTypes);
        // The list passed in was reordered, since the result is read from teams itself.
        assertEquals(Arrays.asList(5L, 2L, 6L, 4L, 3L, 1L), teams.stream().map(it -> it.getLong("id")).collect(Collectors.toList()));
    }
}
