package kd.hr.hrcs.bussiness.strategy;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.HostTestSupport;

/**
 * The organisation world of the strategy tests (strategy/orgs.json and orgs.sql) and reads of
 * the strategies it holds.
 */
public final class StrategyTestData {

    /**
     * Holds only static helpers for the strategy tests, so it is never instantiated.
     */
    private StrategyTestData() {
    }

    /**
     * Boots the host with both the JSON rows and the SQL script of the strategy world. Call it
     * before any read below.
     */
    public static void boot() {
        HostTestSupport.boot("strategy/orgs.json", "strategy/orgs.sql");
    }

    /** The stored strategy of an organisation in a strategy entity, or null. */
    public static DynamicObject strategy(String entity, long orgId) {
        // At most one row is read, so an organisation with several strategies shows only one of
        // them here.
        List<DynamicObject> rows = Store.find(entity, new QFilter[] {new QFilter("orgteam", "=", orgId)}, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The HR business unit of an organisation's strategy entry of a business type, or 0. */
    public static long entryHrbu(String entity, long orgId, long businessTypeId) {
        DynamicObject strategy = strategy(entity, orgId);
        if (strategy == null) {
            return 0L;
        }
        for (DynamicObject entry : strategy.getDynamicObjectCollection("entryentity")) {
            // The first entry of the business type wins. A strategy without such an entry also
            // gives 0.
            if (entry.getLong("bussinessfield.id") == businessTypeId) {
                return entry.getLong("entryhrbu.id");
            }
        }
        return 0L;
    }
}
