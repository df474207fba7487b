/*
 * Exercises the message-centre helper on rows booted from msgcenter/messages.json before every
 * test. Sending a message creates one entry per subscriber, the consume calls record results on
 * those entries, and getMsgCenterInfo and getMsgCenterListInfo read them back. Results are keyed
 * either by entry id, such as 301 and 302, or by subscriber id. Each read depends on the write
 * before it having been stored. Failures and consumer reports also add rows to
 * hrcs_msgexceptionlog.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.message.MsgCenterResult;
import kd.hr.hrcs.bussiness.HostTestSupport;

class MsgCenterServiceHelperTest {

    @BeforeEach
    void boot() {
        // Runs before every test, so each test starts from the same booted rows rather than from
        // what an earlier test wrote.
        HostTestSupport.boot("msgcenter/messages.json");
    }

    @Test
    void sentMessageGetsOneEntryPerActiveSubscriber() {
        // The message is built from the hrcs_msgcenter entity type, and only its number and
        // publisher are set. sendMsgToMsgCenter derives the entries from publisher 201.
        DynamicObject msg = new DynamicObject(EntityMetadataCache.getDataEntityType("hrcs_msgcenter"));
        msg.set("number", "MSG-103");
        msg.set("msgpublisher", 201L);
        // The returned id is the key of the saved row, and the next line uses it to read back the
        // stored entry collection.
        long id = MsgCenterServiceHelper.sendMsgToMsgCenter(msg);
        DynamicObjectCollection entries = HostTestSupport.row("hrcs_msgcenter", id).getDynamicObjectCollection("entryentity");
        // Two entries means one for each active subscriber of publisher 201. The next checks rely
        // on the order in which the helper stored them.
        assertEquals(2, entries.size());
        assertEquals("SUB-PAYROLL", entries.get(0).getString("msgsubno"));
        assertEquals(42L, entries.get(1).getLong("consumer.id"));
    }

    @Test
    void consumeResultsAreRecordedAndFailuresWarned() {
        // Both results target message 101, keyed by entry id. Entry 301 succeeds with status A and
        // a consume text, and entry 302 fails with status B and a receive message.
        Map<Long, MsgCenterResult> results = new HashMap<>();
        MsgCenterResult ok = new MsgCenterResult();
        ok.setRecStatus("A");
        ok.setConsumeMsg("ok");
        MsgCenterResult failed = new MsgCenterResult();
        failed.setRecStatus("B");
        failed.setRecMessage("timeout");
        results.put(301L, ok);
        results.put(302L, failed);
        MsgCenterServiceHelper.consumeMsgToMsgCenter(101L, results);
        // Reads back by message number and action 7. The assertions rely on rows coming back in
        // entry order, so index 0 reflects entry 301 and index 1 reflects entry 302.
        List<Map<String, Object>> info = MsgCenterServiceHelper.getMsgCenterInfo("MSG-101", 7L);
        assertEquals("A", info.get(0).get("recStatus"));
        assertEquals("ok", info.get(0).get("msgDescription"));
        assertEquals("B", info.get(1).get("recStatus"));
        // The failure of 302 is also logged in hrcs_msgexceptionlog, carrying that entry's
        // subscriber number.
        assertEquals("SUB-TIME", Store.rows("hrcs_msgexceptionlog").get(0).getString("msgsubno"));
    }

    @Test
    void consumeByFlagsMatchesUnknownSubscriberByBusinessType() {
        // This overload takes success flags plus a separate map of failure texts. Id 5 is flagged
        // true, while id 6 appears only among the failures with the text "down", and the helper
        // has to find the entry for 6 by business type.
        Map<Long, Boolean> results = new HashMap<>();
        results.put(5L, true);
        MsgCenterServiceHelper.consumeMsgToMsgCenter(101L, results, Collections.singletonMap(6L, "down"));
        DynamicObjectCollection entries = HostTestSupport.row("hrcs_msgcenter", 101).getDynamicObjectCollection("entryentity");
        // The true flag gives entry 0 status A. The failure text gives entry 1 status B and
        // becomes its recmessage.
        assertEquals("A", entries.get(0).getString("recstatus"));
        assertEquals("B", entries.get(1).getString("recstatus"));
        assertEquals("down", entries.get(1).getString("recmessage"));
    }

    @Test
    void consumerReportsReachTheStoredEntries() {
        // The resource holds four named argument sets. bySubNo and byType are valid reports, and
        // badStatus and unknownSubNo must be refused.
        com.alibaba.fastjson.JSONObject args = com.alibaba.fastjson.JSON.parseObject(HostTestSupport.read("msgcenter/consume.json"));
        // The two valid reports are applied one after the other before anything is read back.
        MsgCenterServiceHelper.updateConsumeMsgInfo(args.getJSONObject("bySubNo"));
        MsgCenterServiceHelper.updateConsumeMsgInfo(args.getJSONObject("byType"));
        List<Map<String, Object>> info = MsgCenterServiceHelper.getMsgCenterInfo("MSG-101", 7L);
        // The reports leave handleStatus 2 on the first entry and consumerStatus A on the second,
        // each with its own description.
        assertEquals("2", info.get(0).get("handleStatus"));
        assertEquals("paid in part", info.get(0).get("msgDescription"));
        assertEquals("A", info.get(1).get("consumerStatus"));
        assertEquals("time booked", info.get(1).get("msgDescription"));
        // Row 0 of the log names SUB-PAYROLL and row 2 points at entry 1012, so the two reports
        // leave at least three log rows.
        assertEquals("SUB-PAYROLL", Store.rows("hrcs_msgexceptionlog").get(0).getString("msgsubno"));
        assertEquals(1012L, Store.rows("hrcs_msgexceptionlog").get(2).getLong("msgcenterentry"));
        // A bad status or an unknown subscriber number ends in KDBizException rather than being
        // skipped.
        assertThrows(KDBizException.class, () -> MsgCenterServiceHelper.updateConsumeMsgInfo(args.getJSONObject("badStatus")));
        assertThrows(KDBizException.class, () -> MsgCenterServiceHelper.updateConsumeMsgInfo(args.getJSONObject("unknownSubNo")));
    }

    @Test
    void readingBackNeedsAnExistingMessageAndValidParameters() {
        // Action 8 does not match MSG-101, and an empty number is refused. Both calls throw.
        assertThrows(KDBizException.class, () -> MsgCenterServiceHelper.getMsgCenterInfo("MSG-101", 8L));
        assertThrows(KDBizException.class, () -> MsgCenterServiceHelper.getMsgCenterInfo("", 7L));
        // The only element has msgNumber but no actionId. The message names group index 0,
        // counting from zero, together with both required keys.
        KDBizException missing = assertThrows(KDBizException.class,
            () -> MsgCenterServiceHelper.getMsgCenterListInfo(Collections.singletonList(Collections.singletonMap("msgNumber", "MSG-101"))));
        assertEquals("第0组参数异常，未包含入参 msgNumber 或 actionId 。", missing.getMessage());
    }

    @Test
    void listInfoReturnsEachRequestedMessage() {
        // Each request needs both msgNumber and actionId.
        Map<String, Object> first = new HashMap<>();
        first.put("msgNumber", "MSG-101");
        first.put("actionId", 7L);
        Map<String, Object> second = new HashMap<>();
        second.put("msgNumber", "MSG-102");
        second.put("actionId", 8L);
        // One map comes back per request, in request order, and each holds its entries under
        // dataList.
        List<Map<String, Object>> info = MsgCenterServiceHelper.getMsgCenterListInfo(java.util.Arrays.asList(first, second));
        assertEquals(2, info.size());
        assertEquals("MSG-102", info.get(1).get("msgNumber"));
        // MSG-102 under action 8 has a single entry.
        assertEquals(1, ((List<?>) info.get(1).get("dataList")).size());
    }
}
