/*
 * Exercises PermCommonTreeHelper on pages built from JSON. It covers buildTree for an org tree and
 * for an org-team tree with search text, handleTreeNodeCheck for adding and removing rows of the
 * "entryentity" grid, and the static handleClearAll and handleOk actions. Each test boots data,
 * builds a FormPage, drives the helper, then reads the grid, the tree's checked ids, the page
 * cache, the messages and the returned data. The last test sends the same kind of check event
 * through HostMain.run and inspects the printed page state.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.FormPage;
import host.HostMain;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.hr.hrcs.bussiness.HostTestSupport;

class PermCommonTreeHelperTest {

    /**
     * Reads the named resource, parses it with fastjson and turns it into a page.
     */
    private static FormPage page(String resource) {
        return FormPage.fromJson(JSON.parseObject(HostTestSupport.read(resource)));
    }

    /**
     * Returns the "id" of each grid row in grid order, so assertions also check where rows were
     * inserted.
     */
    private static List<String> rows(FormPage page) {
        return page.getModel().getEntryEntity("entryentity").stream().map(it -> it.getString("id")).collect(Collectors.toList());
    }

    /**
     * Wraps the node id and check state in a TreeNodeCheckEvent sourced from the page's "treeview"
     * control, with a null last argument. The event goes to the shared helper instance.
     */
    private static void check(FormPage page, String nodeId, boolean checked) {
        TreeView tree = page.getControl("treeview");
        PermCommonTreeHelper.getInstance().handleTreeNodeCheck(page, new TreeNodeCheckEvent(tree, nodeId, checked, null));
    }

    @Test
    void treeOfAnAdminShowsOrgsOutsideItsFunctionDisabled() {
        HostTestSupport.boot("perm/tree/bizorg.json");
        FormPage page = page("perm/tree/orgtreepage.json");
        // Empty search text builds the whole tree. Root 1 comes back disabled, child 11 enabled
        // and 12 disabled, and 12 still carries its child 121.
        TreeNode root = PermCommonTreeHelper.getInstance().buildTree(page, "");
        assertEquals("1 true", root.getId() + " " + root.isDisabled());
        assertEquals(Arrays.asList("11 false", "12 true"),
            root.getChildren().stream().map(it -> it.getId() + " " + it.isDisabled()).collect(Collectors.toList()));
        assertEquals("121", root.getChildren().get(1).getChildren().get(0).getId());
        // buildTree also writes the root id and per-node data into the page cache. "dataInfo" is
        // JSON keyed by node id; here node 12 has haschildren "1".
        assertEquals("1", page.getPageCache().get("treeViewRootNodeId"));
        Map<?, ?> dataInfo = JSON.parseObject(page.getPageCache().get("dataInfo"));
        assertEquals("1", ((Map<?, ?>) dataInfo.get("12")).get("haschildren"));
    }

    @Test
    void orgTeamSearchKeepsTheFoundTeamUnderItsParents() {
        HostTestSupport.boot("perm/tree/orgteam.json");
        FormPage page = FormPage.fromJson(JSON.parseObject(
            "{\"pageId\": \"ot\", \"params\": {\"entityNumber\": \"haos_adminorgteam\"}, \"controls\": {\"treeview\": \"TreeView\"}}"));
        // Searching "Chengdu" keeps the path 100, 120, 121, so the match stays under its parents.
        // Building again with "" on the same page gives root 100 two children.
        TreeNode root = PermCommonTreeHelper.getInstance().buildTree(page, "Chengdu");
        assertEquals("100", root.getId());
        TreeNode west = root.getChildren().get(0);
        assertEquals("120 121", west.getId() + " " + west.getChildren().get(0).getId());
        assertEquals(2, PermCommonTreeHelper.getInstance().buildTree(page, "").getChildren().size());
    }

    @Test
    void checkingANodeWithSubsAddsItsSubtreeOnceAndUncheckingRemovesIt() {
        HostTestSupport.boot("perm/tree/bizorg.json");
        FormPage page = page("perm/tree/treecheckpage.json");
        // Checking 11 appends 11 and its subs 111 and 112 after the existing rows 12 and 121. Only
        // the subs are marked checked in the tree, and the rows are recorded under
        // "originalEntryValue" in the cache.
        check(page, "11", true);
        assertEquals(Arrays.asList("12", "121", "11", "111", "112"), rows(page));
        TreeView tree = page.getControl("treeview");
        assertEquals(Arrays.asList("111", "112"), tree.getCheckedNodeIds().stream().collect(Collectors.toList()));
        assertTrue(page.getPageCache().get("originalEntryValue").contains("\"112\""));
        // Checking 11 a second time adds no duplicate rows; the grid still has five.
        check(page, "11", true);
        assertEquals(5, rows(page).size());
        // Unchecking 12 removes it together with its sub 121, from the grid and from the cached
        // original value.
        check(page, "12", false);
        assertEquals(Arrays.asList("11", "111", "112"), rows(page));
        assertTrue(!page.getPageCache().get("originalEntryValue").contains("\"121\""));
        // With "cbincludesub" set to false, unchecking 11 removes only that node and leaves 111
        // and 112.
        page.getModel().setValue("cbincludesub", false);
        check(page, "11", false);
        assertEquals(Arrays.asList("111", "112"), rows(page));
        // With "deleteEntry" set to "1" in the cache, unchecking 111 leaves both rows in place.
        page.getPageCache().put("deleteEntry", "1");
        check(page, "111", false);
        assertEquals(2, rows(page).size());
    }

    @Test
    void nodesCheckedOnAnEmptyGridBecomeRowsThatOkHandsBack() {
        HostTestSupport.boot("perm/tree/bizorg.json");
        FormPage page = page("perm/tree/orgtreepage.json");
        PermCommonTreeHelper.getInstance().buildTree(page, "");
        // Starting from an empty grid, each checked node becomes a row. 121 is placed right after
        // its parent 12, ahead of 11, even though 11 was checked earlier.
        check(page, "12", true);
        check(page, "11", true);
        check(page, "121", true);
        assertEquals(Arrays.asList("12", "121", "11"), rows(page));
        // After 12 is unchecked, handleOk leaves only 11. The grid rows are returned as the
        // "collection" of the first returned item.
        check(page, "12", false);
        PermCommonTreeHelper.handleOk(page);
        assertEquals("[11]", rows(page).toString());
        assertEquals(page.getModel().getEntryEntity("entryentity"), ((Map<?, ?>) page.returnedData.get(0)).get("collection"));
    }

    @Test
    void clearAllNeedsASelectionAndOkHandsTheRowsBack() {
        HostTestSupport.boot("perm/tree/bizorg.json");
        FormPage page = page("perm/tree/treecheckpage.json");
        // The first clear removes 121 and keeps 12. The second call finds nothing to clear, so it
        // only adds the tip and leaves the rows.
        PermCommonTreeHelper.handleClearAll(page);
        assertEquals(Arrays.asList("12"), rows(page));
        PermCommonTreeHelper.handleClearAll(page);
        assertEquals(Arrays.asList("tip: 请选择需要清空的数据"), page.messages);
        // handleOk closes the page and returns data whose first item carries dimId "D1".
        PermCommonTreeHelper.handleOk(page);
        assertTrue(page.closed);
        assertEquals("D1", ((Map<?, ?>) page.returnedData.get(0)).get("dimId"));
    }

    @Test
    void checkEventCanBeGivenOnTheStartCommandLine() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // "--data" names the file to boot and "call" names the target as Class#method. The page is
        // given as an @-prefixed path and the event as inline JSON, whose source holds the page id
        // and the control key.
        int code = HostMain.run(new String[] {"--data", "src/test/resources/perm/tree/bizorg.json", "call",
            PermCommonTreeHelper.class.getName() + "#handleTreeNodeCheck", "@src/test/resources/perm/tree/treecheckpage.json",
            "{\"source\":{\"page\":{\"pageId\":\"dimtree\"},\"key\":\"treeview\"},\"nodeId\":\"12\",\"checked\":false}"},
            new PrintStream(out, true, "UTF-8"));
        // Exit code 0 and an empty "entryentity" in the printed output show that unchecking 12
        // left no rows on the page.
        assertEquals(0, code);
        String printed = out.toString(StandardCharsets.UTF_8.name());
        assertTrue(printed.contains("\"entryentity\":[]"), printed);
    }
}
