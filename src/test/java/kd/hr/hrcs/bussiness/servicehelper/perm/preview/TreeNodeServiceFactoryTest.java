/*
 * Checks the services that TreeNodeServiceFactory returns for each tree kind.
 * getHasAdminPermTreeNodeList lists the children of a node with a permission flag and a leaf flag,
 * and getNodeAllParents maps each node to the pairs of its path. Each test boots its own fixtures,
 * because the kinds read different data. The page objects come from JSON resources and carry the
 * form state that the services read.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.FormPage;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.HostTestSupport;

class TreeNodeServiceFactoryTest {

    private static FormPage page(String resource) {
        return FormPage.fromJson(JSON.parseObject(HostTestSupport.read(resource)));
    }

    private static List<String> describe(List<TreeNodeBean> nodes) {
        // Writes each node as "id hasPerm leaf" so that a whole level can be compared in one
        // assertion.
        return nodes.stream().map(it -> it.getId() + " " + it.isHasPerm() + " " + it.isLeaf()).collect(Collectors.toList());
    }

    private static List<Long> path(Map<Long, List<Pair<Long, String>>> parents, long node) {
        // Keeps only the node ids of the path pairs, in the order the service returns them.
        return parents.get(node).stream().map(Pair::getLeft).collect(Collectors.toList());
    }

    @Test
    void businessOrgTreeShowsTheFunctionsOrgsAndTheirPath() {
        HostTestSupport.boot("perm/tree/bizorg.json");
        TreeNodeService service = TreeNodeServiceFactory.getTreeNodeService("bizOrg");
        FormPage page = page("perm/tree/bizorgpage.json");
        List<Long> classifies = Collections.singletonList(1L);
        assertEquals(Arrays.asList("11 true false", "12 false false"),
            describe(service.getHasAdminPermTreeNodeList(page, 1L, classifies, -1L, null, (QFilter) null)));
        // 121 is granted without its siblings; the old view's row of 121 under 11 does not count
        assertEquals(Arrays.asList("121 true true"),
            describe(service.getHasAdminPermTreeNodeList(page, 12L, classifies, -1L, null, (QFilter) null)));
        assertEquals(Collections.emptyList(),
            service.getHasAdminPermTreeNodeList(page, 1L, Collections.singletonList(0L), -1L, null, (QFilter) null));
        Map<Long, List<Pair<Long, String>>> parents = service.getNodeAllParents(page, Arrays.asList(111L, 121L), classifies, -1L);
        // A path runs from the root down to the node itself: 1, 11, 111.
        assertEquals(Arrays.asList(1L, 11L, 111L), path(parents, 111L));
    }

    @Test
    void aGrantWithSubordinatesDoesNotCoverASiblingWhoseNumberItPrefixes() {
        // The second fixture adds the sibling units on top of the base business org data.
        HostTestSupport.boot("perm/tree/bizorg.json", "perm/tree/bizorg-sibling.json");
        TreeNodeService service = TreeNodeServiceFactory.getTreeNodeService("bizOrg");
        // the grant on North BU (HQ!N) says nothing of North-east BU (HQ!NE), nor does NE's row under N in the old view
        assertEquals(Collections.emptyList(), describe(service.getHasAdminPermTreeNodeList(page("perm/tree/bizorgpage.json"), 13L,
            Collections.singletonList(1L), -1L, null, (QFilter) null)));
    }

    @Test
    void commonTreeShowsEnabledCurrentRowsToEveryone() {
        HostTestSupport.boot("perm/tree/bizorg.json");
        TreeNodeService service = TreeNodeServiceFactory.getTreeNodeService("common");
        FormPage page = page("perm/tree/jobfamilypage.json");
        // A common tree gives every enabled current row a true permission flag, whoever the user
        // is.
        assertEquals(Arrays.asList("501 true false", "504 true false"),
            describe(service.getHasAdminPermTreeNodeList(page, 0L, Collections.singletonList(1L), -1L, null, (QFilter) null)));
        assertEquals(Arrays.asList("505 true true"),
            describe(service.getHasAdminPermTreeNodeList(page, 504L, Collections.singletonList(1L), -1L, null, (QFilter) null)));
        assertEquals(Arrays.asList(504L, 505L),
            path(service.getNodeAllParents(page, Arrays.asList(505L, 503L), Collections.singletonList(1L), -1L), 505L));
    }

    @Test
    void orgTeamTreeAndUnknownKinds() {
        HostTestSupport.boot("perm/tree/orgteam.json");
        TreeNodeService service = TreeNodeServiceFactory.getTreeNodeService("orgTeam");
        FormPage page = page("perm/tree/otpage.json");
        assertEquals(Arrays.asList("111 true true", "112 true true"), describe(service.getHasAdminPermTreeNodeList(page, 110L,
            Collections.singletonList(1001L), -1L, Collections.emptySet(), true)));
        assertEquals(Arrays.asList(100L, 110L, 130L),
            path(service.getNodeAllParents(page, Collections.singletonList(130L), Collections.singletonList(1002L), 1001L), 130L));
        // funcDim is served by the business org implementation.
        assertEquals(BizOrgServiceImpl.class, TreeNodeServiceFactory.getTreeNodeService("funcDim").getClass());
        // The factory returns null for a kind it does not know, here position.
        assertNull(TreeNodeServiceFactory.getTreeNodeService("position"));
    }
}
