/*
 * Turns changes in the HR business units of management strategies into message-center messages,
 * one message per business type. The strategy-based publishMsg compares the saved strategies with
 * the versions read before the save, entry by entry. It groups each changed unit under its
 * business type and passes the groups to batchPublishMsg. batchPublishMsg calls the per-type
 * publishMsg for each group. The per-type publishMsg drops unchanged items and serialises the rest
 * to JSON. It sends them only if a published publisher record is found; otherwise it only logs
 * them.
 */
package kd.hr.hrcs.bussiness.strategy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.md.StrategyChangeInfo;
import kd.hr.hrcs.bussiness.servicehelper.MsgCenterServiceHelper;

/**
 * Publishes the changes of the HR business units that manage organisations: one message per
 * business type to the message center, under the published message publisher
 * {@link #MSG_PUB_NO}, whose subscribers then receive it. Without such a publisher nothing is sent.
 */
public class StrategyChangeServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(StrategyChangeServiceHelper.class);

    /** Message publisher number of the strategy changes. */
    public static final String MSG_PUB_NO = "hrcs_strategyhrbuchange";

    private StrategyChangeServiceHelper() {
    }

    /**
     * @param changeInfoList business type id to its changes
     */
    public static void batchPublishMsg(Map<Long, List<StrategyChangeInfo>> changeInfoList) {
        // A null map sends nothing. An empty map also sends nothing, because forEach then has no
        // entries to visit.
        if (changeInfoList == null) {
            return;
        }
        // Each business type id and its list go to publishMsg(Long, List), so each key yields at
        // most one message.
        changeInfoList.forEach(StrategyChangeServiceHelper::publishMsg);
    }

    /**
     * Publishes the changes of one business type; changes whose HR business unit stayed the same
     * are left out.
     */
    public static void publishMsg(Long businessTypeId, List<StrategyChangeInfo> changeInfoList) {
        List<Map<String, Object>> changes = new ArrayList<>();
        if (changeInfoList != null) {
            for (StrategyChangeInfo info : changeInfoList) {
                if (info.getOldHrbuId() != info.getNewHrbuId()) {
                    // An insertion-ordered map keeps the JSON keys in the order they are put here.
                    Map<String, Object> change = new LinkedHashMap<>();
                    change.put("strategyType", info.getStrategyType());
                    change.put("orgTeamId", info.getOrgTeamId());
                    change.put("businessTypeId", info.getBusinessTypeId());
                    change.put("oldHrbuId", info.getOldHrbuId());
                    change.put("newHrbuId", info.getNewHrbuId());
                    changes.add(change);
                }
            }
        }
        // With a null or empty list, or no changed item, neither the publisher query nor the send
        // runs.
        if (changes.isEmpty()) {
            return;
        }
        // Only a publisher with this number and pubstatus P matches. The query reads just the id
        // and status.
        DynamicObject publisher = new HRBaseServiceHelper("hrcs_msgpublisher").queryOne("id,pubstatus",
                new QFilter[]{new QFilter("msgpubno", "=", MSG_PUB_NO), new QFilter("pubstatus", "=", "P")});
        if (publisher == null) {
            LOGGER.info("StrategyChangeServiceHelper.publishMsg() no published publisher {}, changes not sent:{}", MSG_PUB_NO, changes);
            return;
        }
        DynamicObject msg = new HRBaseServiceHelper("hrcs_msgcenter").generateEmptyDynamicObject();
        Date now = new Date();
        // The number joins the publisher number, the business type and the current epoch
        // milliseconds. For example, business type 1010 gives hrcs_strategyhrbuchange_1010_
        // followed by those milliseconds.
        msg.set("number", MSG_PUB_NO + "_" + businessTypeId + "_" + now.getTime());
        msg.set("msgtitle", "管理策略人事业务单元变更");
        msg.set("msgpublisher", publisher.getLong("id"));
        // The message tag is the business type id as text.
        msg.set("msgtag", String.valueOf(businessTypeId));
        msg.set("params", JSON.toJSONString(changes));
        // This needs a current RequestContext, because its user becomes the sender.
        msg.set("sender", RequestContext.get().getCurrUserId());
        msg.set("sendtime", now);
        msg.set("createtime", now);
        long msgId = MsgCenterServiceHelper.sendMsgToMsgCenter(msg);
        LOGGER.info("StrategyChangeServiceHelper.publishMsg() businessTypeId:{}, msgId:{}, changes:{}", businessTypeId, msgId, changes.size());
    }

    /**
     * Publishes what an organisation change did to the HR business units of the saved strategies,
     * against the strategies read before the save.
     *
     * @param strategyType "emp" or "org"
     */
    public static void publishMsg(String strategyType, Map<Long, DynamicObject> toBeModify, DynamicObject[] oldStrategies) {
        // Primary keys are keyed by their text on both sides, so the lookup does not depend on the
        // boxed type of getPkValue.
        Map<String, DynamicObject> oldById = new HashMap<>(16);
        if (oldStrategies != null) {
            for (DynamicObject old : oldStrategies) {
                oldById.put(String.valueOf(old.getPkValue()), old);
            }
        }
        Map<Long, List<StrategyChangeInfo>> changeInfoList = new LinkedHashMap<>();
        // toBeModify must not be null; only oldStrategies is checked.
        for (DynamicObject strategy : toBeModify.values()) {
            DynamicObject old = oldById.get(String.valueOf(strategy.getPkValue()));
            Map<Long, DynamicObject> oldEntries = new HashMap<>(16);
            // A strategy with no earlier version has no old entries, so each of its entries counts
            // as a change from unit 0.
            if (old != null) {
                // Old entries are keyed by business field id. If two entries share a field, the
                // one put last wins.
                old.getDynamicObjectCollection("entryentity").forEach(entry -> oldEntries.put(entry.getLong("bussinessfield.id"), entry));
            }
            for (DynamicObject entry : strategy.getDynamicObjectCollection("entryentity")) {
                DynamicObject oldEntry = oldEntries.get(entry.getLong("bussinessfield.id"));
                // Example: an old entry with unit 5 and a new entry with unit 7 are recorded as 5
                // to 7. A new field whose unit is 0 equals the default 0 and is skipped.
                long oldHrbuId = oldEntry == null ? 0L : oldEntry.getLong("entryhrbu.id");
                long newHrbuId = entry.getLong("entryhrbu.id");
                if (oldHrbuId != newHrbuId) {
                    long businessTypeId = entry.getLong("bussinessfield.bussinesstype.id");
                    // The LinkedHashMap keeps business types in first-seen order, so their
                    // messages go out in that order.
                    changeInfoList.computeIfAbsent(businessTypeId, key -> new ArrayList<>())
                            .add(new StrategyChangeInfo(strategyType, strategy.getLong("orgteam.id"), businessTypeId, oldHrbuId, newHrbuId));
                }
            }
        }
        // Nothing is sent when no entry changed, because the map is then empty.
        batchPublishMsg(changeInfoList);
    }
}
