/*
 * Runs MsgCenterInitTask on the publisher and subscriber rows of msgcenter/init.sql and reads each
 * publisher's fsubstatus back with plain SQL. A publisher ends with status "1" or "0" according to
 * its subscribers.
 */
package kd.hr.hrcs.bussiness.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Database;
import kd.bos.context.RequestContext;
import kd.hr.hrcs.bussiness.HostTestSupport;

class MsgCenterInitTaskTest {

    /**
     * Maps each publisher fid to its fsubstatus; Map.equals ignores order, so the ordering only
     * eases reading a failure.
     */
    private static Map<Long, String> statuses() {
        return Database.query("select fid, fsubstatus from T_HRCS_MSGPUBLISHER order by fid", new Object[0], rs -> {
            Map<Long, String> map = new LinkedHashMap<>();
            while (rs.next()) {
                map.put(rs.getLong(1), rs.getString(2));
            }
            return map;
        });
    }

    @Test
    void publisherStatusFollowsItsActiveSubscribers() {
        HostTestSupport.boot("msgcenter/init.sql");
        new MsgCenterInitTask().execute(RequestContext.get(), new HashMap<>());
        Map<Long, String> expected = new LinkedHashMap<>();
        expected.put(1L, "1");
        expected.put(2L, "0");
        expected.put(3L, "1");
        expected.put(4L, "0");
        assertEquals(expected, statuses());
    }

    @Test
    void subscriberWithoutPublisherBlocksTheResetToZero() {
        HostTestSupport.boot("msgcenter/init.sql");
        // An active subscriber with a null publisher id keeps publisher 2 at "1", where the test
        // above gives it "0"; publisher 1 stays "1".
        Database.update("insert into T_HRCS_MSGSUBSCRIBER (FID, FMSGPUBLISHERID, FSUBSTATUS) values (15, null, '1')", new Object[0]);
        new MsgCenterInitTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals("1", statuses().get(1L));
        assertEquals("1", statuses().get(2L));
    }
}
