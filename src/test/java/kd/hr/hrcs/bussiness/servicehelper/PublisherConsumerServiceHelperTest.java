/*
 * Saves message publishers through PublisherConsumerServiceHelper and reads them back from
 * hrcs_msgpublisher by the number that the save returns. Before each test the host is booted and
 * the request is rebuilt from publisher.json, with publishBd, actionType and action added as Long
 * values, which the save checks by type. The boolean argument selects create (false) or modify
 * (true), and each mode checks whether the given number already exists.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.HostTestSupport;

class PublisherConsumerServiceHelperTest {

    /**
     * Rebuilt before every test, so edits made by one test never carry into the next.
     */
    private JSONObject publisher;

    @BeforeEach
    void boot() {
        HostTestSupport.boot("msgcenter/messages.json");
        publisher = JSON.parseObject(HostTestSupport.read("msgcenter/publisher.json"));
        publisher.put("publishBd", 5L);
        publisher.put("actionType", 3L);
        publisher.put("action", 7L);
    }

    @Test
    void newPublisherIsNumberedAndSavedWithItsApis() {
        // Creating returns the generated msgpubno, which the query below uses to find the row.
        String number = PublisherConsumerServiceHelper.saveMsgPublisher(publisher, false);
        DynamicObject saved = new HRBaseServiceHelper("hrcs_msgpublisher").queryOne(new QFilter[] {new QFilter("msgpubno", "=", number)});
        assertEquals(number, saved.getString("number"));
        // A new publisher is stored with pubstatus P and both API rows, the first of them with
        // apienable C.
        assertEquals("P", saved.getString("pubstatus"));
        assertEquals(2, saved.getDynamicObjectCollection("apientryentity").size());
        assertEquals("C", saved.getDynamicObjectCollection("apientryentity").get(0).getString("apienable"));
    }

    @Test
    void modifiedPublisherKeepsOnlyTheGivenApis() {
        // The number from a first create goes into the request, so the second save modifies that
        // publisher instead of adding another.
        publisher.put("msgpubno", PublisherConsumerServiceHelper.saveMsgPublisher(publisher, false));
        String number = PublisherConsumerServiceHelper.saveMsgPublisher(publisher, true);
        DynamicObject saved = new HRBaseServiceHelper("hrcs_msgpublisher").queryOne(new QFilter[] {new QFilter("msgpubno", "=", number)});
        // The modified publisher still has exactly the two APIs of the request.
        assertEquals(2, saved.getDynamicObjectCollection("apientryentity").size());
    }

    @Test
    void invalidPublishersAreRefused() {
        // The copy gets action as a String, which fails the Long check while the shared request
        // stays intact for the duplicate case below.
        Map<String, Object> wrongType = new java.util.HashMap<>(publisher);
        wrongType.put("action", "7");
        assertEquals("参数action的类型应为Long",
            assertThrows(KDBizException.class, () -> PublisherConsumerServiceHelper.saveMsgPublisher(wrongType, false)).getMessage());
        // Giving the second API the number API-LEAVE makes it clash with another API of the same
        // request.
        publisher.getJSONArray("apiEntryEntity").getJSONObject(1).put("apiNumber", "API-LEAVE");
        assertEquals("参数apiNumber的值API-LEAVE重复",
            assertThrows(KDBizException.class, () -> PublisherConsumerServiceHelper.saveMsgPublisher(publisher, false)).getMessage());
    }

    @Test
    void createAndModifyRequireTheRightExistence() {
        // PUB-1 already exists, so creating with it is refused. PUB-404 does not exist, so
        // modifying it is refused.
        publisher.put("msgpubno", "PUB-1");
        assertThrows(KDBizException.class, () -> PublisherConsumerServiceHelper.saveMsgPublisher(publisher, false));
        publisher.put("msgpubno", "PUB-404");
        assertThrows(KDBizException.class, () -> PublisherConsumerServiceHelper.saveMsgPublisher(publisher, true));
    }
}
