/*
 * Checks PermOTLazyTreeCommonHelper: entry rows built from the org-team values held on a page
 * fixture, the root node chosen for the current user, and the common prefix of segmented numbers.
 * page() parses the fixture again on every call, so a test that collects messages always gets a
 * fresh page.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.FormPage;
import kd.hr.hrcs.bussiness.HostTestSupport;
import kd.hr.hrcs.common.model.PermTreeNode;

class PermOTLazyTreeCommonHelperTest {

    private static FormPage page() {
        return FormPage.fromJson(JSON.parseObject(HostTestSupport.read("perm/tree/otpage.json")));
    }

    @Test
    void entryRowsComeFromTheValuesOfTheShownStructure() {
        HostTestSupport.boot("perm/tree/orgteam.json");
        // 121#1001 belongs to another structure; 130 relies on 1001 and so never includes sub admin orgs
        assertEquals(Arrays.asList("110 1001 true true", "130 1002 true false"),
            PermOTLazyTreeCommonHelper.buildEntryData(page(), "1002").stream()
                .map(it -> it.getId() + " " + it.getStructProject() + " " + it.isIncludesub() + " " + it.isIncludeSubAdminOrg())
                .collect(Collectors.toList()));
    }

    @Test
    void rootIsTheUsersTopOrgOrTheCommonAncestor() {
        HostTestSupport.boot("perm/tree/orgteam.json");
        // For the default user with the flag true, the root is 110 and enabled. User 2 gets 100
        // even with a null page. User 3 gets a root with a null id, and one message is added to
        // the page.
        PermTreeNode root = PermOTLazyTreeCommonHelper.buildRootNode(Collections.singletonList(1001L), true, page());
        assertEquals("110 false", root.getId() + " " + root.isDisabled());
        kd.bos.context.RequestContext.get().setCurrUserId(2L);
        assertEquals("100", PermOTLazyTreeCommonHelper.buildRootNode(Collections.singletonList(1001L), false, null).getId());
        kd.bos.context.RequestContext.get().setCurrUserId(3L);
        FormPage page = page();
        assertNull(PermOTLazyTreeCommonHelper.buildRootNode(Collections.singletonList(1001L), true, page).getId());
        assertEquals(1, page.messages.size());
    }

    @Test
    void commonPrefixComparesWholeSegments() {
        // The prefix stops at the last whole segment: "1!23" and "1!24" share the text "1!2" but
        // only the segment "1!". In the second case, "1!2" has no trailing separator yet still
        // counts as a whole segment, giving "1!2!".
        assertEquals("1!", PermOTLazyTreeCommonHelper.commonPrefix("!", "1!23", "1!24"));
        assertEquals("1!2!", PermOTLazyTreeCommonHelper.commonPrefix("!", "1!2!3", "1!2"));
    }
}
