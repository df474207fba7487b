package kd.hr.hrcs.bussiness.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Strategy log: one row of hrcs_strategylog per strategy (or per strategy entry) that an operation
 * saved, with the operation, the organisation, the operator and what changed against the values
 * read before the save.
 */
public class StrategyLogServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(StrategyLogServiceHelper.class);

    private static final String LOG_ENTITY = "hrcs_strategylog";

    /**
     * Compared on a strategy head when the logged objects are heads.
     */
    private static final String[] HEAD_FIELDS = {"enable", "inheritedorg", "hrbu", "sourceorg", "defstrategytype"};
    /**
     * Compared on each entryentity row of a head. The row's business field id is used as prefix.
     */
    private static final String[] ENTRY_FIELDS = {"entryenable", "entryinheritedorg", "entryhrbu", "entrysourceorg", "entrydefstrategy"};
    /**
     * Compared when the logged objects are entry rows themselves (isEntry).
     */
    private static final String[] ENTRY_ROW_FIELDS = {"hrbu", "inheritedorg", "strategy"};

    /**
     * Operations of the strategy log.
     */
    public enum StrategyLogEnum {
        /**
         * The code goes to opertype. The operation text is stored as written, not localised.
         */
        USER_NEW("0", "新增"),
        ORG_ENABLE("1", "组织启用"),
        ORG_DISABLE("2", "组织禁用"),
        INHERITEDORG_MODIFY("3", "继承组织变更"),
        ORG_MODIFY("4", "组织变动");

        private final String code;
        private final String operation;

        StrategyLogEnum(String code, String operation) {
            this.code = code;
            this.operation = operation;
        }

        public String getCode() {
            return code;
        }

        public String getOperation() {
            return operation;
        }
    }

    private StrategyLogServiceHelper() {
    }

    /**
     * @param newDys  the saved strategies (or strategy entries when isEntry)
     * @param oldDys  the same strategies as read before the save
     * @param isEntry whether the objects are rows of a strategy entry entity
     */
    public static void writeLog(DynamicObject[] newDys, DynamicObject[] oldDys, StrategyLogEnum logEnum, boolean isEntry) {
        writeLog(newDys, oldDys, logEnum, isEntry, null);
    }

    /**
     * @param strategyType the strategy entity the logged objects belong to; when null, the
     *                     objects' own entity
     */
    public static void writeLog(DynamicObject[] newDys, DynamicObject[] oldDys, StrategyLogEnum logEnum, boolean isEntry,
                                DynamicObjectType strategyType) {
        // Null or empty input saves nothing and logs nothing.
        if (newDys == null || newDys.length == 0) {
            return;
        }
        // Keys are the string form of the primary key, so a Long and a String of the same id
        // match. A repeated id keeps the last old object.
        Map<String, DynamicObject> oldById = new HashMap<>(16);
        if (oldDys != null) {
            for (DynamicObject old : oldDys) {
                oldById.put(String.valueOf(old.getPkValue()), old);
            }
        }
        HRBaseServiceHelper logHelper = new HRBaseServiceHelper(LOG_ENTITY);
        // One timestamp is shared by every log row of the batch.
        Date now = new Date();
        List<DynamicObject> logs = new ArrayList<>(newDys.length);
        for (DynamicObject dy : newDys) {
            // With no old object every comparison is skipped. A head then logs "enable=<value>",
            // and an entry row logs an empty content.
            DynamicObject old = oldById.get(String.valueOf(dy.getPkValue()));
            DynamicObject log = logHelper.generateEmptyDynamicObject();
            log.set("strategyentity", strategyType != null ? strategyType.getName() : dy.getDataEntityType().getName());
            // An entry row's log points to its parent strategy; a head's log points to the head
            // itself.
            log.set("strategy", isEntry ? idOf(dy.get("parent")) : idOf(dy.getPkValue()));
            log.set("orgteam", idOf(dy.get("orgteam")));
            log.set("opertype", logEnum.getCode());
            log.set("opername", logEnum.getOperation());
            log.set("content", isEntry ? changes(dy, old, ENTRY_ROW_FIELDS, "") : headChanges(dy, old));
            log.set("operator", RequestContext.get().getCurrUserId());
            log.set("opertime", now);
            logs.add(log);
        }
        // All rows are saved in a single call, after every content is built.
        logHelper.save(logs.toArray(new DynamicObject[0]));
        LOGGER.info("StrategyLogServiceHelper.writeLog() type:{}, size:{}", logEnum, logs.size());
    }

    /**
     * Logs the strategies an organisation change modified, against those read before the save.
     */
    public static void writeModifyLog(Map<Long, DynamicObject> toBeModify, DynamicObject[] oldStrategies) {
        // Log order follows the map's value order. Old strategies are matched by primary key, not
        // by map key.
        writeLog(toBeModify.values().toArray(new DynamicObject[0]), oldStrategies, StrategyLogEnum.ORG_MODIFY, false);
    }

    private static String headChanges(DynamicObject dy, DynamicObject old) {
        StringBuilder content = new StringBuilder(changes(dy, old, HEAD_FIELDS, ""));
        Map<String, DynamicObject> oldEntries = new HashMap<>(16);
        if (old != null) {
            for (DynamicObject entry : old.getDynamicObjectCollection("entryentity")) {
                // Old rows are matched to new ones by business field id, not row id. Two rows with
                // the same field collide, and the last one wins.
                oldEntries.put(String.valueOf(idOf(entry.get("bussinessfield"))), entry);
            }
        }
        DynamicObjectCollection entries = dy.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            Object field = idOf(entry.get("bussinessfield"));
            // Prefix example: business field 88 gives "88.entryhrbu: 1 -> 2; ".
            content.append(changes(entry, oldEntries.get(String.valueOf(field)), ENTRY_FIELDS, field + "."));
        }
        // Nothing changed against the old values (or the same objects were given as old and new):
        // the state that the operation left is recorded.
        return content.length() == 0 ? "enable=" + dy.getString("enable") : content.toString();
    }

    private static String changes(DynamicObject dy, DynamicObject old, String[] fields, String prefix) {
        StringBuilder content = new StringBuilder();
        for (String field : fields) {
            Object newValue = idOf(dy.get(field));
            Object oldValue = old == null ? null : idOf(old.get(field));
            // Values are compared as strings after references are reduced to ids, so 5 and "5" are
            // equal and null compares as "null". No old object yields no entries.
            if (old != null && !Objects.equals(String.valueOf(oldValue), String.valueOf(newValue))) {
                content.append(prefix).append(field).append(": ").append(oldValue).append(" -> ").append(newValue).append("; ");
            }
        }
        return content.toString();
    }

    private static Object idOf(Object value) {
        // Reference values are logged by primary key. Non-reference values, null included, pass
        // through unchanged.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
