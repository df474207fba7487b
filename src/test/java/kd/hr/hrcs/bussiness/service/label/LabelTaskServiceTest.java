/*
 * Tests the label task service and the label result helper against an in-memory host store. The
 * task tests boot the store from label/object.json and label/task.json, run a LabelTaskService for
 * policy 9501 with a task number, then read back the result index rows, the task row, the policy
 * row and the queued host messages. The helper tests boot label/results.json instead, and query
 * hits and counts through QFilter conditions with a start and a limit.
 */
package kd.hr.hrcs.bussiness.service.label;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.HostTestSupport;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelServiceHelper;

class LabelTaskServiceTest {

    /**
     * Re-reads the task row each time it is called, so the asserts made after execute see what the
     * service wrote.
     */
    private static DynamicObject task(long id) {
        return HostTestSupport.row("hrcs_labelpolicytask", id);
    }

    /** Label value names per labelled employee, from the result index of the task. */
    private static Map<Object, List<String>> labelsByEmployee(String index) {
        // A TreeMap orders the employees by primary key, so toString always prints them as {1=...,
        // 2=..., 3=...}.
        Map<Object, List<String>> labels = new TreeMap<>();
        for (DynamicObject doc : Store.rows(index)) {
            List<String> names = new ArrayList<>();
            // Each label becomes "name=bizValue"; a missing biz value prints as null, as in
            // Junior=null.
            doc.getDynamicObjectCollection("labels").forEach(l -> names.add(l.getString("labelValueName") + "=" + l.getString("labelBizValue")));
            // Sorting removes any dependence on the stored label order, so Bob reads [Junior=null,
            // Senior=240000].
            Collections.sort(names);
            labels.put(doc.getPkValue(), names);
        }
        return labels;
    }

    @Test
    void taskLabelsTheObjectsInRangeAndFinishesThePolicy() {
        HostTestSupport.boot("label/object.json", "label/task.json");
        new LabelTaskService(9501L, "T1").execute();

        // Dan has left (range "A" only); Bob has two job rows, so both rules give him a value.
        assertEquals("{1=[Senior=360000], 2=[Junior=null, Senior=240000], 3=[Junior=null]}",
            labelsByEmployee("hrcs_label_9501_T1").toString());
        // Status "2" is the finished state here; the rule engine failure test expects "3".
        assertEquals("2", task(9601).getString("taskstatus"));
        // Three employees are in range once Dan is left out, and the counts show that all three
        // were processed and matched.
        assertEquals(3, task(9601).getInt("totalquantity"));
        assertEquals(3, task(9601).getInt("processedquantity"));
        assertEquals(3, task(9601).getInt("matchedquantity"));
        // A finished run writes its task number onto the policy; after a failure the policy keeps
        // T0.
        assertEquals("T1", HostTestSupport.row("hrcs_lblstrategy", 9501).getString("lasttasknumber"));
        // The id index hrcs_label_id_9501_T1 no longer exists once the run has finished.
        assertFalse(Store.has("hrcs_label_id_9501_T1"));
        // One message is queued, and its JSON carries the result count of 3.
        assertEquals(1, Store.rows("host_mqmessage").size());
        assertTrue(Store.rows("host_mqmessage").get(0).getString("message").contains("\"resultCount\":3"));
    }

    @Test
    void eachResultOfAMainObjectIsItsOwnTopRecord() {
        HostTestSupport.boot("label/object.json", "label/task.json");
        new LabelTaskService(9501L, "T1").execute();

        // For a main object's results, topBizId equals the document's own primary key.
        for (DynamicObject doc : Store.rows("hrcs_label_9501_T1")) {
            assertEquals(doc.getPkValue(), doc.get("topBizId"));
        }
    }

    @Test
    void objectConditionLeavesOutMinors() {
        HostTestSupport.boot("label/object.json", "label/task.json");
        // Setting the third employee row's age to 17 makes the object condition drop that
        // employee, which leaves keys 1 and 2 and a total of 2.
        Store.rows("hrpi_employee").get(2).set("age", 17L);
        new LabelTaskService(9501L, "T1").execute();

        assertEquals("[1, 2]", labelsByEmployee("hrcs_label_9501_T1").keySet().toString());
        assertEquals(2, task(9601).getInt("totalquantity"));
    }

    @Test
    void taskNotInItsInitialStatusIsNotRunAgain() {
        HostTestSupport.boot("label/object.json", "label/task.json");
        // Task T0 already has status 2, so execute writes no index and no message.
        new LabelTaskService(9501L, "T0").execute();

        assertEquals("2", task(9600).getString("taskstatus"));
        assertFalse(Store.has("hrcs_label_9501_T0"));
        assertTrue(Store.rows("host_mqmessage").isEmpty());
        // building the service marks older tasks' indexes as cleared
        assertEquals(1, task(9601).getInt("esstatus"));
    }

    @Test
    void ruleEngineErrorFailsTheTaskAndDropsItsResults() {
        HostTestSupport.boot("label/object.json", "label/task.json");
        // With brm_target dropped, the rule engine cannot find its target and the run fails.
        Store.drop("brm_target");
        new LabelTaskService(9501L, "T1").execute();

        // Status "3" marks the failure, and the task message ends with the engine's error text.
        assertEquals("3", task(9601).getString("taskstatus"));
        assertTrue(task(9601).getString("taskmessage").endsWith("no target target:Label_8001_501"));
        assertFalse(Store.has("hrcs_label_9501_T1"));
        assertEquals("T0", HostTestSupport.row("hrcs_lblstrategy", 9501).getString("lasttasknumber"));
        assertTrue(Store.rows("host_mqmessage").isEmpty());
    }

    @Test
    void resultsAreReadFromTheLatestFinishedTask() {
        HostTestSupport.boot("label/results.json");
        LabelServiceHelper helper = new LabelServiceHelper();
        // Matches the documents that carry label value id 501.
        List<QFilter> senior = new ArrayList<>(Collections.singletonList(new QFilter("labels.labelValueId", "=", 501L)));

        // A start of 0 and a limit of 10 return both hits; a start of 1 skips the first, so one is
        // left.
        List<Map<String, Object>> hits = helper.getLabelHitResult(9501L, new String[] {"id"}, senior, 0, 10);
        assertEquals("[{id=1}, {id=2}]", hits.toString());
        assertEquals(1, helper.getLabelHitResult(9501L, new String[] {"id"}, senior, 1, 10).size());
        // Label value 502 is counted on two documents.
        assertEquals(2, helper.countResult(9501L, Collections.singletonList(new QFilter("labels.labelValueId", "=", 502L))));
        // a policy without a finished task has no results to read
        assertTrue(helper.getLabelHitResult(9599L, new String[] {"id"}, senior, 0, 10).isEmpty());
        assertEquals(0, helper.countResult(9599L, senior));
    }

    @Test
    void severalFieldsOfTheLabelsAreReadRowByRow() {
        HostTestSupport.boot("label/results.json");
        List<QFilter> senior = new ArrayList<>(Collections.singletonList(new QFilter("labels.labelValueId", "=", 501L)));

        // When labels.* fields are requested, each hit returns all of its labels as nested maps,
        // including labels other than 501, such as Mentor.
        List<Map<String, Object>> hits = new LabelServiceHelper().getLabelHitResult(9501L,
            new String[] {"id", "labels.labelValueName", "labels.labelBizValue"}, senior, 0, 10);
        assertEquals("[{id=1, labels=[{labelValueName=Senior, labelBizValue=360000}, {labelValueName=Mentor, labelBizValue=2}]}, "
            + "{id=2, labels=[{labelValueName=Senior, labelBizValue=240000}, {labelValueName=Junior, labelBizValue=null}]}]", hits.toString());
    }
}
