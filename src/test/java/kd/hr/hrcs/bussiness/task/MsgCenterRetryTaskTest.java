/*
 * Boots the message records of msgcenter/retry.json and runs MsgCenterRetryTask once before every
 * test. The tests check each hrcs_msgcenter record's retry count and, for its entries, the
 * receiver status, handle status and message. They also check the warnings written to
 * hrcs_msgexceptionlog. Tests that need other data boot again and run the task a second time.
 */
package kd.hr.hrcs.bussiness.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hrcs.bussiness.HostTestSupport;

class MsgCenterRetryTaskTest {

    @BeforeEach
    void run() {
        HostTestSupport.boot("msgcenter/retry.json");
        new MsgCenterRetryTask().execute(RequestContext.get(), new HashMap<>());
    }

    private static DynamicObjectCollection entries(long msgId) {
        // The entries of one message record in stored order; tests pick receivers by position.
        return HostTestSupport.row("hrcs_msgcenter", msgId).getDynamicObjectCollection("entryentity");
    }

    @Test
    void failedReceiversAreResentAndTheTryIsCounted() {
        DynamicObjectCollection entries = entries(101);
        assertEquals("A", entries.get(0).getString("recstatus"));
        // A receiver resent successfully turns to "A" and its handle status to "1"; a failed one
        // stays "B" with the failure text as its message.
        assertEquals("1", entries.get(0).getString("handlestatus"));
        assertEquals("B", entries.get(1).getString("recstatus"));
        assertEquals("service not found: wtc/ITimeMsgService/onHired", entries.get(1).getString("recmessage"));
        // One run counts one try on the record, whatever the outcome of each receiver.
        assertEquals(1, HostTestSupport.row("hrcs_msgcenter", 101).getInt("retrytimes"));
    }

    @Test
    void disabledSubscriberIsSkippedAndWarned() {
        assertEquals("B", entries(101).get(2).getString("recstatus"));
        List<String> warned = Store.rows("hrcs_msgexceptionlog").stream()
            .map(row -> row.getString("msgsubno") + ":" + row.getDynamicObjectCollection("entryentity").get(0).getString("warningtype"))
            .collect(Collectors.toList());
        // Exactly two warnings, in the order written, both of type B, one of them for the disabled
        // subscriber SUB-OFF.
        assertEquals(java.util.Arrays.asList("SUB-TIME:B", "SUB-OFF:B"), warned);
    }

    @Test
    void groupedMessageWaitsOnlyForTheSubscribersOwnEarlierFailure() {
        // Adding retry-group.json to the same data brings in the grouped messages 111 and 112.
        HostTestSupport.boot("msgcenter/retry.json", "msgcenter/retry-group.json");
        new MsgCenterRetryTask().execute(RequestContext.get(), new HashMap<>());
        // message 111 is earlier in group G: SUB-PAYROLL done there, SUB-TIME failed again
        assertEquals("B", entries(111).get(1).getString("recstatus"));
        assertEquals("A", entries(112).get(0).getString("recstatus"));
        assertEquals("B", entries(112).get(1).getString("recstatus"));
        // One receiver of 112 is sent while the other stays "B" with no message, so it was held
        // back rather than tried and failed.
        assertNull(entries(112).get(1).getString("recmessage"));
    }

    @Test
    void undeliveredReceiverIsMarkedDoneWhenItsRetrySucceeds() {
        HostTestSupport.boot("msgcenter/retry.json");
        // Blanks the receiver status of the first stored message's first entry before the run,
        // marking that receiver as never delivered.
        Store.rows("hrcs_msgcenter").get(0).getDynamicObjectCollection("entryentity").get(0).set("recstatus", "");
        new MsgCenterRetryTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals("A", entries(101).get(0).getString("recstatus"));
    }

    @Test
    void backoffWindowDecidesWhichRecordsAreRetried() {
        DynamicObject tooOld = HostTestSupport.row("hrcs_msgcenter", 102);
        DynamicObject tooRecent = HostTestSupport.row("hrcs_msgcenter", 103);
        DynamicObject secondTry = HostTestSupport.row("hrcs_msgcenter", 104);
        // Records outside the retry window keep a count of 0, and 103's receiver stays "B"
        // untouched.
        assertEquals(0, tooOld.getInt("retrytimes"));
        assertEquals(0, tooRecent.getInt("retrytimes"));
        assertEquals("B", entries(103).get(0).getString("recstatus"));
        // 104 falls inside the window: it ends with two tries and its receiver delivered.
        assertEquals(2, secondTry.getInt("retrytimes"));
        assertEquals("A", entries(104).get(0).getString("recstatus"));
    }
}
