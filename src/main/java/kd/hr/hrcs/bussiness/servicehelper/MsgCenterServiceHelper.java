/*
 * Static helpers for an HR message center: each message record holds one entry row per subscriber,
 * and around it sit publishers, subscribers, API mappings and consumption logs, all read and
 * written through HRBaseServiceHelper. sendMsgToMsgCenter creates a message and attaches one entry
 * row per active subscriber. retryMsgToBu builds a payload map, resolves each subscriber's cloud,
 * app, service and method, calls it, and records the outcome on the entry rows in memory.
 * Consumers report back through consumeMsgToMsgCenter or updateConsumeMsgInfo, which set receive
 * and handle status and raise warnings via MsgWarningServiceHelper. The remaining methods are
 * lookups that join log, subscriber and publisher records with two queries, read API field setups,
 * or filter list views.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.hr.hbp.business.service.message.MsgCenterResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRISVUtils;
import kd.hr.hbp.common.util.HRListUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Every member is static and most methods create their own HRBaseServiceHelper per call, so calls
 * share only the logger, APP_HELPER and the size limit.
 */
public class MsgCenterServiceHelper {

    private final static Log logger = LogFactory.getLog(MsgCenterServiceHelper.class);

    /**
     * Application entity helper, used only by setAppFilter to add apps whose masterid is in the
     * business-type app set.
     */
    private static final HRBaseServiceHelper APP_HELPER = new HRBaseServiceHelper("bos_devportal_bizapp");

    /**
     * Upper bound on the msgNumber/actionId pairs that validateParamsList accepts in one
     * getMsgCenterListInfo call; a list of 501 pairs is rejected before any query runs.
     */
    private static int QUERY_MSG_PARAMS_SIZE_MAX = 500;

    /**
     * Re-sends one message center record to its subscribers and returns the same object with its
     * entry rows updated; it does not save, so the caller must persist dy. A row is skipped when
     * it is already at recstatus A, held back by its group, or its subscription is no longer
     * active; with a non-null subInvokeResult, also unless its subscribe id maps to false.
     * Failures do not stop the loop: each is written to its row, and one KDBizException with all
     * messages is thrown after every row has been tried.
     */
    public static DynamicObject retryMsgToBu(DynamicObject dy, HRBaseServiceHelper msgCenterHelper, HRBaseServiceHelper pubServiceHelper
        , HRBaseServiceHelper subServiceHelper, Map<Long, Boolean> subInvokeResult) {
        if (dy == null) {
            return null;
        }
        // 重新调用
        Map<String, Object> messageMap = Maps.newHashMapWithExpectedSize(16);
        buildMessageMap(dy, messageMap);
        QFilter pubQFilter = new QFilter("id", "=", dy.getLong("msgpublisher.id"));
        // The publisher must exist; if it does not, requireNonNull throws before any entry row is
        // touched.
        DynamicObject pubDy = Objects.requireNonNull(pubServiceHelper.queryOne("msgprobo.id,actioncloud.id,actionapp.id,publishbd.id", new QFilter[] {pubQFilter}));
        messageMap.put("msgProBo", pubDy.getLong("msgprobo.id"));
        messageMap.put("msgCloud", pubDy.get("actioncloud.id"));
        messageMap.put("msgApp", pubDy.get("actionapp.id"));
        messageMap.put("msgBusinessType", pubDy.get("publishbd.id"));
        DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection("entryentity");
        StringBuilder subInvokeError = new StringBuilder();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            long subscribeId = dynamicObject.getLong("subscribe.id");
            try {
                // The consume time is stamped before the skip checks, so every row the loop visits
                // gets the current time, including rows that are then skipped.
                dynamicObject.set("consumertime", new Date());
                // Example: with subInvokeResult {101=false, 102=true}, row 101 is retried, row 102
                // is skipped as already handled, and row 103, absent from the map, is skipped too.
                // A null map lets every row through to the checks below.
                if (null != subInvokeResult &&
                    (null == subInvokeResult.get(subscribeId) || subInvokeResult.get(subscribeId))) {
                    continue;
                }
                // A marks a row already delivered; without this check a retry would call that
                // consumer a second time.
                Object recstatus = dynamicObject.get("recstatus");
                if (null != recstatus && recstatus.equals("A")) {
                    continue;
                }
                //分组消息：同组更早的消息存在失败记录时跳过
                if (StringUtils.isNotEmpty(dy.getString("groupnum"))) {
                    boolean checkFlag = checkGroupStrategy(dy.getString("groupnum"), dy.getDate("createtime"), msgCenterHelper, subscribeId);
                    if (checkFlag) {
                        continue;
                    }
                }
                // 根据订阅方id获取订阅方相关信息
                Map<String, String> subMap = getConsumerMap(subServiceHelper, subscribeId);
                if (subMap.isEmpty()) {
                    logger.error("******* retryMsgToBu:{},不存在", subscribeId);
                    continue;
                }
                String consumerCloudNumber = subMap.get("consumerCloudNumber");
                String consumerAppNumber = subMap.get("consumerAppNumber");
                String consumerService = subMap.get("consumerService");
                String consumerMethod = subMap.get("consumerMethod");
                // The object handed to the consumer combines the shared payload with this
                // subscriber's own settings.
                DynamicObject tplDy = HRProducerServiceHelper.buildMsgDyObj(messageMap, subMap);
                logger.info("******* Msg Send to CLOUD:{}, APP:{}, Service:{}, Method {}", consumerCloudNumber, consumerAppNumber, consumerService, consumerMethod);
                Object result = null;
                //金蝶ISV且非非原生订阅时走业务服务调用
                if(HRISVUtils.isKingdeeIsv(consumerAppNumber) && (!StringUtils.isNotEmpty(subMap.get("isnonoriginal")) || !Boolean.parseBoolean(subMap.get("isnonoriginal")))){
                    result = HRMServiceHelper.invokeBizService(consumerCloudNumber, consumerAppNumber, consumerService, consumerMethod, new Object[] {tplDy});
                }else{
                    result = HRMServiceHelper.invokeService(consumerCloudNumber, consumerAppNumber, consumerService, consumerMethod, new Object[] {tplDy});
                }
                // parseResult throws on a non-success return code, and that lands in the catch
                // below. So recstatus A is set only when the consumer reported success or returned
                // something other than an HRMServiceResult.
                parseResult(dynamicObject, result);
                dynamicObject.set("recstatus", "A");//消息处理成功
                dynamicObject.set("recmessage", "");
            } catch (Exception ex) {
                logger.error("******* retryMsgToBu 消息重试失败:{}", subscribeId, ex);
                subInvokeError.append("retryMsgToBu_error:").append(ex.getMessage());
                dynamicObject.set("recmessage", subStringByMaxLeng(ex.getMessage(), 500));
            }
        }
        // Thrown only after the loop, so every subscriber gets its attempt. The caller gets the
        // concatenated errors instead of dy, while the row changes already made stay on the
        // in-memory object.
        if (StringUtils.isNotEmpty(subInvokeError)) {
            throw new KDBizException(subInvokeError.toString());
        }
        return dy;
    }

    /**
     * 分析接口返回值
     * @param dynamicObject 消息对接对象
     * @param result 接口返回值
     */
    private static void parseResult(DynamicObject dynamicObject, Object result) {
        // A null result, or any type other than HRMServiceResult, is accepted without changing the
        // row.
        if(!(result instanceof HRMServiceResult)){
            return;
        }
        HRMServiceResult hrmServiceResult = (HRMServiceResult) result;
        // The check ignores case, so SUCCESS and success both pass. Any other code, including
        // null, becomes a KDBizException carrying the code and message.
        if(!"success".equalsIgnoreCase(hrmServiceResult.getReturnCode())){
            throw new KDBizException(new ErrorCode(hrmServiceResult.getReturnCode(), hrmServiceResult.getMessage()));
        }
        // Only a MsgCenterResult payload carries handle status and consume message; an empty value
        // leaves the row's existing field untouched.
        if(hrmServiceResult.getReturnData() instanceof MsgCenterResult){
            MsgCenterResult returnData = (MsgCenterResult) hrmServiceResult.getReturnData();
            if(StringUtils.isNotEmpty(returnData.getHandleStatus())){
                dynamicObject.set("handlestatus", returnData.getHandleStatus());
            }
            if(StringUtils.isNotEmpty(returnData.getConsumeMsg())){
                dynamicObject.set("msgdescription", returnData.getConsumeMsg());
            }
        }
    }

    /**
     * Cuts str to at most maxLength characters; null, empty and shorter strings come back
     * unchanged. Example: a 620-character exception message with maxLength 500 yields its first
     * 500 characters.
     */
    private static String subStringByMaxLeng(String str, int maxLength) {
        if (!HRStringUtils.isEmpty(str) && str.length() > maxLength) {
            return str.substring(0, maxLength);
        }
        return str;
    }

    /**
     * Returns true when the same group holds a message created strictly earlier than createTime
     * that has an entry for this subscriber with recstatus B. The comparison is strict, so two
     * messages with equal createTime do not hold each other back. All four conditions go to a
     * single isExists call.
     */
    public static boolean checkGroupStrategy(String groupNum, Date createTime, HRBaseServiceHelper msgCenterHelper, long subscribeId) {
        QFilter groupNumFilter = new QFilter("groupnum", "=", groupNum);
        QFilter statusFilter = new QFilter("entryentity.recstatus", "in", "B");
        QFilter largeTimeFilter = new QFilter("createtime", "<", createTime);
        QFilter subscribeFilter = new QFilter("entryentity.subscribe.id", "=", subscribeId);
        boolean isExists = msgCenterHelper.isExists(new QFilter[] {subscribeFilter, largeTimeFilter, statusFilter, groupNumFilter});
        return isExists;
    }

    /**
     * Loads one subscription only if it is in substatus 1 and has enable 1, and flattens it into
     * the string keys that retryMsgToBu reads. Returns an empty map, not null, when nothing
     * matches.
     */
    private static Map<String, String> getConsumerMap(HRBaseServiceHelper subServiceHelper, long subscribe) {
        Map<String, String> subInfoMap = Maps.newHashMapWithExpectedSize(7);
        QFilter subQFilter = new QFilter("id", "=", subscribe);
        QFilter subStatus = new QFilter("substatus", "=", "1");
        QFilter enable = new QFilter("enable", "=", "1");
        subQFilter.and(subStatus).and(enable);
        DynamicObject subDy = subServiceHelper.queryOriginalOne("msgsubno,consumercloud.id,consumercloud.number,consumerapp.id,consumerapp.number,consumerservice,consumermethod,subscribebd,isnonoriginal", new QFilter[] {subQFilter});
        if (null == subDy) {
            logger.error("******* getConsumerMap.subscribe:{},is null", subscribe);
            return subInfoMap;
        }
        subInfoMap.put("msgSubNo", subDy.getString("msgsubno"));
        subInfoMap.put("consumerCloudId", subDy.getString("consumercloud.id"));
        // The cloud number is lowercased with the root locale before it is used as the call target
        // (for example HR becomes hr); the app number is passed as stored.
        subInfoMap.put("consumerCloudNumber", subDy.getString("consumercloud.number").toLowerCase(Locale.ROOT));
        subInfoMap.put("consumerAppId", subDy.getString("consumerapp.id"));
        subInfoMap.put("consumerAppNumber", subDy.getString("consumerapp.number"));
        subInfoMap.put("consumerService", subDy.getString("consumerservice"));
        subInfoMap.put("consumerMethod", subDy.getString("consumermethod"));
        subInfoMap.put("isnonoriginal", subDy.getString("isnonoriginal"));
        return subInfoMap;
    }

    /**
     * Copies the message header into the payload keys the consumer reads. Group keys are added
     * only when set: groupNumber for a non-empty groupnum, and groupSeq and groupCount only when
     * above zero. An ungrouped message therefore carries none of the three keys.
     */
    private static void buildMessageMap(DynamicObject dy, Map<String, Object> messageMap) {
        messageMap.put("msgCenterId", dy.getLong("id"));
        messageMap.put("msgNumber", dy.get("number"));
        messageMap.put("msgTitle", dy.get("msgtitle"));
        messageMap.put("msgDesc", dy.get("msgdesc"));
        messageMap.put("msgPublisherId", dy.getLong("msgpublisher.id"));
        messageMap.put("actionId", dy.getLong("action.id"));
        messageMap.put("msgTag", dy.get("msgtag"));
        messageMap.put("senderId", dy.getLong("sender.id"));
        messageMap.put("sendTime", dy.getDate("sendtime"));
        messageMap.put("params", dy.get("params"));
        if (StringUtils.isNotEmpty(dy.getString("groupnum"))) {
            messageMap.put("groupNumber", dy.getString("groupnum"));
        }
        if (dy.getInt("groupseq") > 0) {
            messageMap.put("groupSeq", dy.getInt("groupseq"));
        }
        if (dy.getInt("groupcount") > 0) {
            messageMap.put("groupCount", dy.getInt("groupcount"));
        }
    }

    /**
     * 保存消息动作类型
     */
    public static long saveActionTypeDy(DynamicObject dy) {
        // Validation runs before the save, so a missing or duplicate number or name throws and
        // nothing is written; the id of the saved object is returned.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_actiontype");
        // 检验重要字段: 编码、名称合法性,是否有重复
        checkNumberAndName(dy, serviceHelper);
        return ((DynamicObject)serviceHelper.saveOne(dy)).getLong("id");
    }

    /**
     * 保存消息动作
     */
    public static long saveActionDy(DynamicObject dy) {
        // Same flow as saveActionTypeDy on the action entity: number and name must be non-empty
        // and may only be used by the record itself.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_action");
        // 检验重要字段: 编码、名称合法性,是否有重复
        checkNumberAndName(dy, serviceHelper);
        return ((DynamicObject)serviceHelper.saveOne(dy)).getLong("id");
    }

    /**
     * 保存消息创建BO
     */
    public static void saveMsgProbo(DynamicObject dy) {
        // Saved as given, without the number and name checks that the two action savers apply.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_msgcreatebo");
        serviceHelper.saveOne(dy);
    }

    /**
     * 发送消息到消息中心
     * @param dy
     */
    public static long sendMsgToMsgCenter(DynamicObject dy) {
        // The id is generated and set before the save, so the caller's object and the returned
        // value carry the same primary key.
        long id = ORM.create().genLongId("hrcs_msgcenter");
        dy.set("id", id);
        DynamicObjectCollection entryentity = dy.getDynamicObjectCollection("entryentity");
        HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hrcs_msgsubscriber");
        // Only subscribers of this publisher in substatus 1 with enable 1 get an entry row. If
        // there are none, the message is saved with only the rows it already had.
        QFilter subQfFilter = new QFilter("msgpublisher", "=", dy.getLong("msgpublisher"));
        subQfFilter.and(new QFilter("substatus", "=", "1"));
        subQfFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] result = subServiceHelper.queryOriginalArray("id,suber,subscribebd,msgsubno", new QFilter[] {subQfFilter});
        // The entry row type is taken from the message center metadata, so the new rows match the
        // entryentity schema.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hrcs_msgcenter");
        EntityType type = (EntityType)mainType.getAllEntities().get("entryentity");
        for (DynamicObject subDy : result) {
            DynamicObject entryItem = (DynamicObject)type.createInstance();
            entryItem.set("subscribebd", subDy.get("subscribebd"));
            entryItem.set("consumer", subDy.get("suber"));
            // Each row links the subscription by id and copies its business type, subscriber and
            // subscription number, which later status updates match against.
            entryItem.set("subscribe", subDy.getLong("id"));
            entryItem.set("msgsubno", subDy.get("msgsubno"));
            entryentity.add(entryItem);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_msgcenter");
        return ((DynamicObject)serviceHelper.saveOne(dy)).getLong("id");
    }

    /**
     * 校验消息是否重复
     * @param filters 消息过滤器，一般为chain
     * @return 返回true是已存在的消息,否则返回不存在
     */
    public static boolean validateMsgIsDuplicate(QFilter[] filters) {
        // Null or empty filters return false instead of running an unfiltered existence check,
        // which would report true whenever any message exists.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_msgcenter");
        if (Objects.isNull(filters) || filters.length == 0) {
            return false;
        }
        return serviceHelper.isExists(filters);
    }

    /**
     * 查询消息中心
     * @param filters 消息过滤器，一般为chain
     * @return 返回msg
     */
    public static Long queryMsgCenter(QFilter[] filters) {
        // Returns the id of one matching message, or null; null or empty filters also give null
        // without a query.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_msgcenter");
        if (Objects.isNull(filters) || filters.length == 0) {
            return null;
        }
        DynamicObject dy = serviceHelper.queryOriginalOne("id", filters);
        if (null != dy) {
            return dy.getLong("id");
        }
        return null;
    }

    /**
     * 查询简单的消息发布对象
     * @param msgPubNo 根据消息发布对象获取基本的信息
     * @return
     */
    public static Map<String, Object> getSimplePubAndSubInfo(String msgPubNo) {
        // Returns the publisher's ids plus a subInfoList holding one map per subscription in
        // substatus 1 with enable 1. The publisher must exist and have pubstatus P; otherwise a
        // KDBizException names the msgPubNo.
        Map<String, Object> map = new HashMap<>(2);
        HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hrcs_msgpublisher");
        QFilter pubQFilter = new QFilter("msgpubno", "=", msgPubNo);
        DynamicObject pubDy = pubServiceHelper.queryOne("id,msgprobo.id,actioncloud.id,actionapp.id,publishbd.id,pubstatus,puber.id", new QFilter[] {pubQFilter});
        if (Objects.isNull(pubDy)) {
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("根据msgPubNo获取发布中心对象为空msgPubNo=%1$s",
                "MsgCenterServiceHelper_0", "hrmp-hrcs-business", new Object[0]), msgPubNo));
        }
        if (!"P".equals(pubDy.getString("pubstatus"))) {
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("该消息的发布状态不是已发布msgPubNo=%1$s",
                "MsgCenterServiceHelper_6", "hrmp-hrcs-business", new Object[0]), msgPubNo));
        }
        long pubId = pubDy.getLong("id");
        long msgProBo = pubDy.getLong("msgprobo.id");
        map.put("msgPublisherId", pubId);
        map.put("msgProBo", msgProBo);
        map.put("pubEr", pubDy.getLong("puber.id"));
        map.put("msgCloud", pubDy.get("actioncloud.id"));
        map.put("msgApp", pubDy.get("actionapp.id"));
        map.put("msgBusinessType", pubDy.get("publishbd.id"));
        HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hrcs_msgsubscriber");
        QFilter subQFilter = new QFilter("msgpublisher", "=", pubId);
        QFilter subStatus = new QFilter("substatus", "=", "1");
        QFilter enable = new QFilter("enable", "=", "1");
        subQFilter.and(subStatus).and(enable);
        // Key names differ from getConsumerMap: here the cloud number sits under consumerCloud and
        // is not lowercased, and the app number sits under consumerAPP.
        DynamicObject[] subDys = subServiceHelper.query("id,msgsubno,consumercloud.id,consumercloud.number,consumerapp.id,consumerapp.number,consumerservice,consumermethod,subscribebd,isnonoriginal", new QFilter[] {subQFilter});
        List<Map<String, String>> subInfoList = new ArrayList<>(subDys.length);
        for (DynamicObject subDy : subDys) {
            Map<String, String> subMap = new HashMap<>(5);
            String msgSubNo = subDy.getString("msgsubno");
            String consumerCloudId = subDy.getString("consumercloud.id");
            String consumerCloudNumber = subDy.getString("consumercloud.number");
            String consumerAppId = subDy.getString("consumerapp.id");
            String consumerAppNumber = subDy.getString("consumerapp.number");
            String consumerService = subDy.getString("consumerservice");
            String consumerMethod = subDy.getString("consumermethod");
            // A subscription with no business type gives 0 from getLong, so businessTypeId becomes
            // the string "0", not null.
            String businessTypeId = String.valueOf(subDy.getLong("subscribebd.id"));
            subMap.put("msgSubNo", msgSubNo);
            subMap.put("consumerCloudId", consumerCloudId);
            subMap.put("consumerCloud", consumerCloudNumber);
            subMap.put("consumerAppId", consumerAppId);
            subMap.put("consumerAPP", consumerAppNumber);
            subMap.put("consumerService", consumerService);
            subMap.put("consumerMethod", consumerMethod);
            subMap.put("businessTypeId", businessTypeId);
            subMap.put("subscribeId", subDy.getString("id"));
            subMap.put("isnonoriginal", subDy.getString("isnonoriginal"));
            subInfoList.add(subMap);
        }
        map.put("subInfoList", subInfoList);
        return map;
    }

    /**
     * 根据消息发布编号获取来源动作信息
     * @param msgPubNo
     */
    public static Map<String, Object> getSimpleActionInfo(String msgPubNo) {
        // Returns the source action's cloud, app, business type, action type and action ids as
        // strings; an unknown msgPubNo gives an empty map instead of an error.
        HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hrcs_msgpublisher");
        QFilter pubQFilter = new QFilter("msgpubno", "=", msgPubNo);
        DynamicObject pubDy = pubServiceHelper.queryOriginalOne("actioncloud.id,actionapp.id,publishbd.id,actiontype.id,action.id", new QFilter[] {pubQFilter});
        if (pubDy == null) {
            return Maps.newLinkedHashMapWithExpectedSize(0);
        }
        String actionCloud = pubDy.getString("actioncloud.id");
        String actionApp = pubDy.getString("actionapp.id");
        String publishBDId = pubDy.getString("publishbd.id");
        String actionTypeId = pubDy.getString("actiontype.id");
        String actionId = pubDy.getString("action.id");
        Map<String, Object> map = new HashMap<>(4);
        map.put("actionCloud", actionCloud);
        map.put("actionApp", actionApp);
        map.put("publishBDId", publishBDId);
        map.put("actionTypeId", actionTypeId);
        map.put("actionId", actionId);
        return map;
    }

    /**
     * 根据订阅方queryIds,获取订阅方的发布者信息
     * @param ids 订阅方ID
     * @return
     */
    public static Map<Long, DynamicObject> getPubInfoListBySuberId(List<Long> ids) {
        // Two queries stand in for a join: first subscriber id to publisher id, then the
        // publishers by id. Each subscriber id maps to its publisher object, so subscribers of one
        // publisher share one object, and subscribers whose publisher is not found are left out.
        HashMap<Long, DynamicObject> adminOrgNameMap = new HashMap<>();
        HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hrcs_msgsubscriber");
        HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hrcs_msgpublisher");
        QFilter subQfFilter = new QFilter("id", "in", ids);
        DynamicObject[] result = subServiceHelper.queryOriginalArray("id,msgpublisher.id", new QFilter[] {subQfFilter});
        Map<Long, Long> map = new HashMap<>(result.length);
        for (DynamicObject dy : result) {
            map.put(dy.getLong("id"), dy.getLong("msgpublisher.id"));
        }
        List<Long> pubIds = new ArrayList<>(result.length);
        for (DynamicObject dy : result) {
            pubIds.add(dy.getLong("msgpublisher.id"));
        }
        QFilter pubQfFilter = new QFilter("id", "in", pubIds);
        DynamicObject[] msgDy = pubServiceHelper
            .queryOriginalArray("id,puber.id,puber.name,subbusfield.id,actiontype.name,publishdate,publishbd.id,publishbd.name,msgtag,number,issubscribe,modifytime,pubstatus",
                new QFilter[] {pubQfFilter});
        // The nested loop compares each publisher with every subscriber pair, so the work grows as
        // publishers times subscribers.
        for (DynamicObject dynamicObject : msgDy) {
            for (Map.Entry<Long, Long> entry : map.entrySet()) {
                if (dynamicObject.getLong("id") == entry.getValue()) {
                    adminOrgNameMap.put(entry.getKey(), dynamicObject);
                }
            }
        }
        return adminOrgNameMap;
    }


    /**
     * 根据消息中心,获取订阅方的发布者信息
     * @param ids 消息中心ID
     * @return
     */
    public static Map<Long, DynamicObject> getPubInfoByMsgId(List<Long> ids) {
        // A null list returns null, not an empty map. Otherwise each message id maps to its
        // publisher with cloud and app names, through the same two-step lookup as
        // getPubInfoListBySuberId.
        if (ids == null) {
            return null;
        }
        HRBaseServiceHelper msgServiceHelper = new HRBaseServiceHelper("hrcs_msgcenter");
        HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hrcs_msgpublisher");
        HashMap<Long, DynamicObject> nameMap = new HashMap<>(ids.size());
        QFilter subQfFilter = new QFilter("id", "in", ids);
        DynamicObject[] result = msgServiceHelper.queryOriginalArray("id,msgpublisher.id", new QFilter[] {subQfFilter});
        Map<Long, Long> map = new HashMap<>(result.length);
        for (DynamicObject dy : result) {
            map.put(dy.getLong("id"), dy.getLong("msgpublisher.id"));
        }
        List<Long> pubIds = new ArrayList<>(result.length);
        for (DynamicObject dy : result) {
            pubIds.add(dy.getLong("msgpublisher.id"));
        }
        QFilter pubQfFilter = new QFilter("id", "in", pubIds);
        DynamicObject[] msgDy = pubServiceHelper.queryOriginalArray("id,actioncloud.name,actionapp.name", new QFilter[] {pubQfFilter});
        for (DynamicObject dynamicObject : msgDy) {
            for (Map.Entry<Long, Long> entry : map.entrySet()) {
                if (dynamicObject.getLong("id") == entry.getValue()) {
                    nameMap.put(entry.getKey(), dynamicObject);
                }
            }
        }
        return nameMap;
    }

    /**
     * 根据订阅日志queryIds,获取发布者信息
     * @param ids 订阅日志ID
     * @return
     */
    public static Map<Long, DynamicObject> getPubInfoListBySubLogId(List<Long> ids) {
        // Maps each subscription log id to the publisher reached through the log's puber id; null
        // input returns null, and ids without a matching publisher are left out.
        if (ids == null) {
            return null;
        }
        HashMap<Long, DynamicObject> adminOrgNameMap = new HashMap<>();
        HRBaseServiceHelper subLogServiceHelper = new HRBaseServiceHelper("hrcs_submgslog");
        HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hrcs_msgpublisher");
        QFilter subQfFilter = new QFilter("id", "in", ids);
        DynamicObject[] result = subLogServiceHelper.queryOriginalArray("id,puber.id", new QFilter[] {subQfFilter});
        Map<Long, Long> map = new HashMap<>(result.length);
        for (DynamicObject dy : result) {
            map.put(dy.getLong("id"), dy.getLong("puber.id"));
        }
        List<Long> pubIds = new ArrayList<>(result.length);
        for (DynamicObject dy : result) {
            pubIds.add(dy.getLong("puber.id"));
        }
        QFilter pubQfFilter = new QFilter("id", "in", pubIds);
        DynamicObject[] msgDy =
            pubServiceHelper.queryOriginalArray("id,name,puber.id,actiontype.id,actiontype.name,number", new QFilter[] {pubQfFilter});
        for (DynamicObject dynamicObject : msgDy) {
            for (Map.Entry<Long, Long> entry : map.entrySet()) {
                if (dynamicObject.getLong("id") == entry.getValue()) {
                    adminOrgNameMap.put(entry.getKey(), dynamicObject);
                }
            }
        }
        return adminOrgNameMap;
    }

    /**
     * 根据订阅日志queryIds,获取订阅者信息
     * @param ids 订阅日志ID
     * @return
     */
    public static Map<Long, DynamicObject> getSubInfoListBySubLogId(List<Long> ids) {
        // The second lookup runs on the subscriber entity: each subscription log id maps to the
        // subscriber reached through the log's suber id, carrying its number and its cloud and app
        // names.
        if (ids == null) {
            return null;
        }
        Map<Long, DynamicObject> adminOrgNameMap = new HashMap<>(ids.size());
        HRBaseServiceHelper subLogServiceHelper = new HRBaseServiceHelper("hrcs_submgslog");
        HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hrcs_msgsubscriber");
        QFilter subQfFilter = new QFilter("id", "in", ids);
        DynamicObject[] result = subLogServiceHelper.queryOriginalArray("id,suber.id", new QFilter[] {subQfFilter});
        Map<Long, Long> map = new HashMap<>(result.length);
        for (DynamicObject dy : result) {
            map.put(dy.getLong("id"), dy.getLong("suber.id"));
        }
        List<Long> pubIds = new ArrayList<>(result.length);
        for (DynamicObject dy : result) {
            pubIds.add(dy.getLong("suber.id"));
        }
        QFilter pubQfFilter = new QFilter("id", "in", pubIds);
        DynamicObject[] msgDy = pubServiceHelper.queryOriginalArray("id,number,consumercloud.name,consumerapp.name", new QFilter[] {pubQfFilter});
        for (DynamicObject dynamicObject : msgDy) {
            for (Map.Entry<Long, Long> entry : map.entrySet()) {
                if (dynamicObject.getLong("id") == entry.getValue()) {
                    adminOrgNameMap.put(entry.getKey(), dynamicObject);
                }
            }
        }
        return adminOrgNameMap;
    }

    /**
     * 根据发布者日志ID，获取发布者信息
     * @param ids 发布日志ID
     * @return
     */
    public static Map<Long, DynamicObject> getPubInfoListByPubLogId(List<Long> ids) {
        // Maps each publish log id to the publisher referenced by pubmsg, carrying its cloud,
        // business type and app names.
        HashMap<Long, DynamicObject> adminOrgNameMap = new HashMap<>();
        HRBaseServiceHelper pubLogServiceHelper = new HRBaseServiceHelper("hrcs_pubmsglog");
        HRBaseServiceHelper pubServiceHelper = new HRBaseServiceHelper("hrcs_msgpublisher");
        QFilter subQfFilter = new QFilter("id", "in", ids);
        DynamicObject[] result = pubLogServiceHelper.queryOriginalArray("id,pubmsg.id", new QFilter[] {subQfFilter});
        Map<Long, Long> map = new HashMap<>(result.length);
        for (DynamicObject dy : result) {
            map.put(dy.getLong("id"), dy.getLong("pubmsg.id"));
        }
        List<Long> pubIds = new ArrayList<>(result.length);
        for (DynamicObject dy : result) {
            pubIds.add(dy.getLong("pubmsg.id"));
        }
        QFilter pubQfFilter = new QFilter("id", "in", pubIds);
        DynamicObject[] msgDy = pubServiceHelper.queryOriginalArray("id,actioncloud.name,publishbd.name,actionapp.name", new QFilter[] {pubQfFilter});
        for (DynamicObject dynamicObject : msgDy) {
            for (Map.Entry<Long, Long> entry : map.entrySet()) {
                if (dynamicObject.getLong("id") == entry.getValue()) {
                    adminOrgNameMap.put(entry.getKey(), dynamicObject);
                }
            }
        }
        return adminOrgNameMap;
    }

    /**
     * 根据发布者方获取，业务场景相关信息
     * @return
     */
    public static DynamicObject[] getPubInfoByBusinessType(long publishId, String consumerCloud, String consumerApp, String consumerService,
        String consumerMethod) {
        // Returns the ids of subscriptions in substatus 1 that match the publisher and all four
        // consumer settings; unlike getConsumerMap, enable is not checked here.
        HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hrcs_msgsubscriber");
        QFilter subQfFilter = new QFilter("substatus", "=", "1");
        QFilter pubQFilter = new QFilter("msgpublisher", "=", publishId);
        QFilter consumerCloudFilter = new QFilter("consumercloud.id", "=", consumerCloud);
        QFilter consumerAppFilter = new QFilter("consumerapp.id", "=", consumerApp);
        QFilter consumerServiceFilter = new QFilter("consumerService", "=", consumerService);
        QFilter consumerMethodFilter = new QFilter("consumerMethod", "=", consumerMethod);
        return subServiceHelper.query("id,msgpublisher.id",
                new QFilter[] {subQfFilter, pubQFilter, consumerCloudFilter, consumerAppFilter, consumerServiceFilter, consumerMethodFilter});
    }

    /**
     * 根据消息动作ID，查询基本信息
     * @param actionId 消息动作ID
     * @return
     */
    public static DynamicObject getActionTypeByActionId(long actionId) {
        // Reads only the action's id and its action type id.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_action");
        QFilter qFilter = new QFilter("id", "=", actionId);
        return serviceHelper.queryOne("id,actiontype.id", new QFilter[]{qFilter});
    }

    /**
     * 根据订阅id获取映射的对接API信息
     * @param msgSubNo 消息订阅对象编号,不是单据编号
     * @return
     */
    public static List<Map<String, String>> getAPIInfoByMsgSubNo(String msgSubNo) {
        // An empty subscription number gives an empty list before any query runs.
        if (HRStringUtils.isEmpty(msgSubNo)) {
            return Lists.newArrayList();
        }
        HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hrcs_msgsubscriber");
        QFilter subQFilter = new QFilter("msgsubno", "=", msgSubNo);
        DynamicObject[] dyCols = subServiceHelper.query(
            "msgpublisher.id,apientryentity,apientryentity.apisource,apientryentity.apisource.isnonoriginal,apientryentity.apisubstatus,apientryentity.apinumber,"
                + "apientryentity.apiname,apientryentity.apiservice,apientryentity.apimethod,apientryentity.apipubcloud,apientryentity.apipubapp,"
                + "apientryentity.apidescription,apientryentity.params,apientryentity.apitype,apientryentity.inputparam,apientryentity.outputtype,"
                + "apientryentity.outputparam", new QFilter[] {subQFilter});
        if (Objects.isNull(dyCols) || dyCols.length == 0) {
            return Lists.newArrayList();
        }
        // Only the first matching subscription is used; its API rows are then checked against the
        // publisher's API rows.
        DynamicObject subDy = dyCols[0];
        DynamicObjectCollection subEntityCols = (DynamicObjectCollection)subDy.get("apientryentity");
        long id = subDy.getLong("msgpublisher.id");
        // The publisher is loaded in full, so its API entry rows and their apienable values are
        // available for the comparison.
        DynamicObject dy = getPubDyById(id);
        if (dy ==null) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        DynamicObjectCollection pubEntityCols = (DynamicObjectCollection)dy.get("apientryentity");
        // 发布与订阅未同时启用的API,剔除订阅对应的数据
        List<DynamicObject> rowList = Lists.newArrayListWithExpectedSize(subEntityCols.size());
        // 通过api编码判断是否一致
        for (DynamicObject subEntityCol : subEntityCols) {
            // A subscribed API row is dropped when the publisher has a row with the same apinumber
            // and either side is off: publisher apienable not A, or subscriber apisubstatus not 1.
            // Example: publisher A with subscriber 1 keeps the row, while publisher A with
            // subscriber 0 drops it. A row whose number the publisher lacks is kept.
            boolean apiSubstatus = StringUtils.equals(subEntityCol.getString("apisubstatus"), "1");
            for (DynamicObject dynamicObject : pubEntityCols) {
                if (!StringUtils.equals(dynamicObject.getString("apinumber"), subEntityCol.getString("apinumber"))) {
                    continue;
                }
                boolean apiEnable = StringUtils.equals(dynamicObject.getString("apienable"), "A");
                // 发布启用订阅也启用,应放行数据
                if (apiEnable && apiSubstatus) {
                    continue;
                }
                // The break stops at the first publisher row with that number, so each subscriber
                // row is queued at most once.
                rowList.add(subEntityCol);
                break;
            }
        }
        // Rows are removed after the scan so the collection is not changed while it is being
        // iterated; the loaded subscription object itself loses these rows.
        for (DynamicObject row : rowList) {
            subEntityCols.remove(row);
        }
        List<Map<String, String>> result = Lists.newArrayListWithCapacity(subEntityCols.size());
        for (DynamicObject dyObject : subEntityCols) {
            Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
            map.put("apitype", dyObject.getString("apitype"));
            map.put("id", dyObject.getString("apisource.id"));
            map.put("bizcloud", dyObject.getString("apipubcloud.number"));
            map.put("bizapp", dyObject.getString("apipubapp.number"));
            map.put("number", dyObject.getString("apinumber"));
            map.put("name", dyObject.getString("apiname"));
            String isoriginalapi = dyObject.getString("apisource.isnonoriginal");
            // isvid is derived from the source API's isnonoriginal flag through getISV.
            map.put("isvid", getISV(isoriginalapi));
            map.put("service", dyObject.getString("apiservice"));
            map.put("method", dyObject.getString("apimethod"));
            //描述
            map.put("apidescription", dyObject.getString("apidescription"));
            map.put("params", dyObject.getString("params"));
            map.put("inputparam", dyObject.getString("inputparam"));
            map.put("outputtype", dyObject.getString("outputtype"));
            map.put("outputparam", dyObject.getString("outputparam"));
            result.add(map);
        }
        return result;
    }

    /**
     * Returns the current ISV id when the flag parses as true, such as "true" or "TRUE"; null,
     * empty or any other text returns the fixed kingdee id.
     */
    public static String getISV(String isoriginal) {
        if(StringUtils.isNotEmpty(isoriginal) && Boolean.parseBoolean(isoriginal)){
            return ISVServiceHelper.getISVInfo().getId();
        }
        return "kingdee";
    }

    /**
     * Loads the full publisher by id, or returns null when none exists.
     */
    public static DynamicObject getPubDyById(long id) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgpublisher");
        DynamicObject dynamicObject = helper.queryOne(id);
        if (Objects.nonNull(dynamicObject)) {
            return dynamicObject;
        }
        return null;
    }

    /**
     * Returns the apixml text of an API deployment; an unknown id makes requireNonNull throw
     * instead of returning null.
     */
    public static String getXMLDescById(long id) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_apideploy");
        DynamicObject dy = Objects.requireNonNull(helper.queryOriginalOne("id,apixml", id));
        return dy.getString("apixml");
    }

    /**
     * 根据ID和exttpe,attributionEntity获取相关条件内容
     * @param id
     * @param queryEntityTpeStr
     * @return
     */
    public static DynamicObjectCollection getAPIFieldsById(Long id, String queryEntityTpeStr) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_apideploy");
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject[] dy = helper.query(
            "id,entryfield1,entryfield1.queryfieldentity1,entryfield1.queryfield11,entryfield1.apifieldkey1,entryfield1.apifieldname1,entryfield1.enablefield1,entryfield1.isparam1,entryfield1.fieldmainentity",
            new QFilter[] {qFilter});
        // An unknown deployment returns null. Otherwise its field rows are trimmed in place to
        // those whose fieldmainentity equals queryEntityTpeStr, so a null queryEntityTpeStr keeps
        // only rows with no main entity.
        if (dy.length == 0) {
            return null;
        }
        DynamicObjectCollection cols = (DynamicObjectCollection)dy[0].get("entryfield1");
        Iterator<DynamicObject> iterator = cols.iterator();
        while (iterator.hasNext()) {
            DynamicObject dyCol = iterator.next();
            // Removal goes through the iterator so the collection can shrink during the walk.
            if (!StringUtils.equals(dyCol.getString("fieldmainentity"), queryEntityTpeStr)) {
                iterator.remove();
            }
        }
        return cols;
    }

    /**
     * @param id
     * @param entityName
     * @return
     */
    public static DynamicObjectCollection getAPIFieldsByEntityName(Long id, String entityName, String queryEntityTpeStr) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_apideploy");
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject[] dy = helper.query("id,entryfield1,entryfield1.queryfield11,entryfield1.queryfieldentity1,entryfield1.apifieldkey1,entryfield1.apifieldname1,entryfield1.enablefield1,entryfield1.isparam1,entryfield1.fieldmainentity", new QFilter[] {qFilter});
        // Same flow as getAPIFieldsById, except rows are kept by queryfieldentity1 matching
        // entityName.
        if (dy.length == 0) {
            return null;
        }
        DynamicObjectCollection cols = (DynamicObjectCollection)dy[0].get("entryfield1");
        Iterator<DynamicObject> iterator = cols.iterator();
        while (iterator.hasNext()) {
            DynamicObject dyCol = iterator.next();
            if (!StringUtils.equals(dyCol.getString("queryfieldentity1"), entityName)) {
                iterator.remove();
            }
        }
        return cols;
    }

    /**
     * Runs an API's configured query: it reads the deployment's main entity and field rows,
     * selects every enabled queryfield11, and returns one map per result row. Each key is
     * queryfieldentity1, a dot and apifieldkey1; for example, entity person with key name gives
     * person.name, holding that column's value.
     */
    public static List<Map<String, Object>> getDataBySub(Long apiId, QFilter qFilter, String orderby) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_apideploy");
        QFilter idQFilter = new QFilter("id", "=", apiId);
        DynamicObject[] apiDys = helper.query("id,mainentity.number,entryfield1,entryfield1.queryfield11,entryfield1.queryfieldentity1,entryfield1.enablefield1,entryfield1.apifieldkey1", new QFilter[]{idQFilter});
        // apiId must name an existing deployment; its first row supplies the main entity and field
        // rows.
        DynamicObject apiDy = apiDys[0];
        String mainEntity = apiDy.getString("mainentity.number");
        DynamicObjectCollection cols = (DynamicObjectCollection)apiDy.get("entryfield1");
        // 根据实体构建查询列表行
        QueryEntityType queryType = (QueryEntityType)EntityMetadataCache.getDataEntityType(mainEntity);
        // 把响应的查询对象制作成单行
        List<Map<String, Object>> responseBodyList = Lists.newArrayList();
        // With no field rows at all, the query is skipped and an empty list is returned.
        if (cols.isEmpty()) {
            return responseBodyList;
        }
        StringBuilder querySB = new StringBuilder();
        cols.forEach(dy -> {
            if (dy.getBoolean("enablefield1")) {
                querySB.append(dy.getString("queryfield11"));
                querySB.append(',');
            }
        });
        // Drops the trailing comma left by the loop; for example, "name,number," becomes
        // "name,number".
        querySB.deleteCharAt(querySB.length() - 1);
        // The caller's filter and order go straight into the query data set, so their field names
        // must be valid for that query entity.
        DataSet queryResultSet = queryType.getQueryDataSet(querySB.toString(), new QFilter[] {qFilter}, orderby);
        try {
            if (!queryResultSet.isEmpty()) {
                // 存放属性结果集
                while(queryResultSet.hasNext()){
                    Row queryResult = queryResultSet.next();
                    Map<String, Object> responseBody = new HashMap<>();
                    // Disabled rows are skipped here just as in the select list, so every column
                    // read from the row was selected.
                    cols.forEach(dy -> {
                        if (dy.getBoolean("enablefield1")) {
                            String keyData = dy.getString("queryfield11");
                            String key = dy.getString("apifieldkey1");
                            String queryfieldentity = dy.getString("queryfieldentity1");
                            Object value = queryResult.get(keyData);
                            responseBody.put(queryfieldentity + "." + key, value);
                        }
                    });
                    responseBodyList.add(responseBody);
                }
            }
        } finally {
            // Closed in finally, so the data set is released even when reading a row throws.
            queryResultSet.close();
        }
        return responseBodyList;
    }


    /**
     * 将重试结果反馈给消息中心
     * @param msgCenterId 消息中心ID
     * @param subInvokeResult 消息处理的情况
     */
    public static void consumeMsgToMsgCenter(Long msgCenterId, Map<Long, MsgCenterResult> subInvokeResult) {
        // Applies caller-supplied results to the message's entry rows and saves once at the end.
        // Rows whose subscribe id has no result stay as they are. recstatus is always taken from
        // the result, while recmessage, handle status and consume message overwrite only when
        // non-empty.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_msgcenter");
        DynamicObject dy = serviceHelper.queryOne(msgCenterId);
        if (dy == null) {
            return;
        }
        DynamicObjectCollection entirety = dy.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < entirety.size(); i++) {
            DynamicObject dynamicObject = entirety.get(i);
            long subId = dynamicObject.getLong("subscribe.id");
            MsgCenterResult msgCenterResult = subInvokeResult.get(subId);
            if (null == msgCenterResult) {
                continue;
            }
            dynamicObject.set("recstatus", msgCenterResult.getRecStatus());
            if (StringUtils.isNotEmpty(msgCenterResult.getRecMessage())) {
                dynamicObject.set("recmessage", subStringByMaxLeng(msgCenterResult.getRecMessage(), 500));
            }
            if(StringUtils.isNotEmpty(msgCenterResult.getHandleStatus())){
                dynamicObject.set("handlestatus", msgCenterResult.getHandleStatus());
            }
            if(StringUtils.isNotEmpty(msgCenterResult.getConsumeMsg())){
                dynamicObject.set("msgdescription", msgCenterResult.getConsumeMsg());
            }
            // Status B, compared ignoring case, is logged and sends a receive warning for that
            // subscription number; other statuses send none.
            if ("B".equalsIgnoreCase(msgCenterResult.getRecStatus())) {
                logger.error("consumeMsgToMsgCenter_result_is_error_subscribeId_is_{},result_is_{}", subId, subInvokeResult.get(subId));
                MsgWarningServiceHelper.sendMsgWarning(dy, "rec",dynamicObject.getString("msgsubno") );
            }
        }
        serviceHelper.saveOne(dy);
    }

    /**
     * 将重试结果反馈给消息中心
     * @param msgCenterId 消息中心ID
     * @param subInvokeResult 消息处理的情况
     * @param errorMsgMap 错误描述
     */
    public static void consumeMsgToMsgCenter(Long msgCenterId, Map<Long, Boolean> subInvokeResult, Map<Long, String> errorMsgMap) {
        // Boolean variant: true sets recstatus A, while false or a missing key sets B, sends a
        // receive warning and stores the error text when errorMsgMap has one. Example: a row with
        // subscribe id 101 absent from the map but subscribebd id 7 mapped to true ends as A; with
        // neither key present it becomes B.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_msgcenter");
        DynamicObject dy = serviceHelper.queryOne(msgCenterId);
        if (dy == null) {
            return;
        }
        DynamicObjectCollection entirety = dy.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < entirety.size(); i++) {
            DynamicObject dynamicObject = entirety.get(i);
            long subId = dynamicObject.getLong("subscribe.id");
            if (!subInvokeResult.containsKey(subId)) {
                // 按订阅ID未匹配到结果时改用订阅业务类型ID匹配
                subId = dynamicObject.getLong("subscribebd.id");
            }
            if (subInvokeResult.getOrDefault(subId, false)) {
                dynamicObject.set("recstatus", "A");
                continue;
            }
            logger.error("consumeMsgToMsgCenter_result_is_error_subscribeId_is_{},result_is_{}", subId, subInvokeResult.get(subId));
            dynamicObject.set("recstatus", "B");
            // The lookup uses whichever id was chosen above, so errorMsgMap must be keyed the same
            // way as subInvokeResult.
            if (errorMsgMap != null && errorMsgMap.containsKey(subId)) {
                dynamicObject.set("recmessage", subStringByMaxLeng(errorMsgMap.get(subId), 500));
            }
            MsgWarningServiceHelper.sendMsgWarning(dy, "rec", dynamicObject.getString("msgsubno"));
        }
        // All rows are saved in one call after the loop.
        serviceHelper.saveOne(dy);
    }

    /**
     * 获取指定动作类型下的已发布消息发布对象
     * @param actionId 动作ID
     * @return 返回消息发布对象信息集合
     */
    public static List<Map<String, String>> getPubByActionId(Long actionId) {
        // Returns only publishers of this action with pubstatus P, each as a map of msgpubno,
        // action id and msgtag strings.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_msgpublisher");
        QFilter idQfFilter = new QFilter("action", "=", actionId);
        idQfFilter.and(new QFilter("pubstatus", "=", "P"));
        DynamicObject[] dyCols = helper.query("msgpubno,action.id,msgtag", new QFilter[] {idQfFilter});
        List<Map<String, String>> result = Lists.newArrayListWithCapacity(dyCols.length);
        for (DynamicObject dy : dyCols) {
            Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
            map.put("msgpubno", dy.getString("msgpubno"));
            map.put("actionId", dy.getString("action.id"));
            map.put("msgtag", dy.getString("msgtag"));
            result.add(map);
        }
        return result;
    }

    /**
     * 根据消息对接对象，更新消费者
     * @param consumeMsgMap
     */
    public static void updateConsumeMsgInfo(Map<String, Object> consumeMsgMap) {
        // Rejects input that lacks msgCenterId, lacks both businessTypeId and msgSubNo, or lacks
        // handleStatus; either businessTypeId or msgSubNo is enough.
        if (Objects.isNull(consumeMsgMap) || consumeMsgMap.isEmpty() || Objects.isNull(consumeMsgMap.get("msgCenterId")) || (Objects
            .isNull(consumeMsgMap.get("businessTypeId")) && Objects.isNull(consumeMsgMap.get("msgSubNo"))) || Objects
            .isNull(consumeMsgMap.get("handleStatus"))) {
            throw new KDBizException(ResManager
                .loadKDString("msgCenterId或(businessTypeId和msgSubNo)或handleStatus为空", "MsgCenterServiceHelper_1", "hrmp-hrcs-business",
                    new Object[0]));
        }
        // msgCenterId may arrive as any type and is parsed from its string form, so non-numeric
        // text throws NumberFormatException.
        Long msgCenterId = Long.valueOf(String.valueOf(consumeMsgMap.get("msgCenterId")));
        String consumeMsg = Objects.isNull(consumeMsgMap.get("consumeMsg")) ? "" : String.valueOf(consumeMsgMap.get("consumeMsg"));
        String handleStatus = String.valueOf(consumeMsgMap.get("handleStatus"));
        // msgSubNo wins when present; otherwise businessTypeId's text is used and matched below
        // against each row's subscribebd id. Example: msgSubNo null and businessTypeId 88 give
        // "88", which matches a row whose subscribebd id is 88.
        String msgSubNo = Objects.isNull(consumeMsgMap.get("msgSubNo")) ? String.valueOf(consumeMsgMap.get("businessTypeId"))
            : String.valueOf(consumeMsgMap.get("msgSubNo"));
        // Only handle status 1, 2 or 3 is accepted; below, 1 writes no warning, and 2 or 3 sends a
        // consume warning and adds a warning row to the log.
        if (!"1".equalsIgnoreCase(handleStatus) && !"2".equalsIgnoreCase(handleStatus) && !"3".equalsIgnoreCase(handleStatus)) {
            throw new KDBizException(
                ResManager.loadKDString("handleStatus状态不在已定义范围（1,2,3）", "MsgCenterServiceHelper_2", "hrmp-hrcs-business", new Object[0]));
        }
        logger.info("updateConsumeMsgInfo_msgCenterId={},msgSubNo={}", msgCenterId, msgSubNo);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_msgcenter");
        DynamicObject dy = serviceHelper.queryOne(
            "id,number,entryentity.subscribebd,entryentity.msgsubno,entryentity.consumerstatus,entryentity.handlestatus,entryentity.msgdescription,"
                + "entryentity.exceptionfeedback,entryentity.exceptionfeedbackdesc", msgCenterId);
        if (dy == null) {
            logger.error("updateConsumeMsgInfo_error_msgCenterId_find_null;msgCenterId={}", msgCenterId);
            throw new KDBizException(
                ResManager.loadKDString("根据msgCenterId查询消息中心为空", "MsgCenterServiceHelper_3", "hrmp-hrcs-business", new Object[0]));
        }
        DynamicObjectCollection entryEntity = dy.getDynamicObjectCollection("entryentity");
        boolean findSuccess = false;
        StringBuilder sql = new StringBuilder("update t_hrcs_msgcenterentry ");
        List<Object> paramList = Lists.newArrayListWithExpectedSize(16);
        DynamicObject row = null;
        for (DynamicObject entryDy : entryEntity) {
            long subscribeId = entryDy.getLong("subscribebd.id");
            String msgsubno = entryDy.getString("msgsubno");
            // A row matches when its msgsubno equals msgSubNo ignoring case, or when the text of
            // its subscribebd id equals msgSubNo. The break below means the first matching row
            // wins.
            if (!(StringUtils.isNotBlank(msgSubNo) && msgSubNo.equalsIgnoreCase(msgsubno)) && !msgSubNo.equalsIgnoreCase(String.valueOf(subscribeId))) {
                continue;
            }
            // One entry row is updated directly by SQL instead of saving the whole message,
            // setting consumer status A, the handle status and the description.
            sql.append(" set fconsumerstatus = ?  ");
            sql.append(", fhandlestatus = ?  ");
            sql.append(", fdescription = ?  ");
            paramList.add("A");
            paramList.add(handleStatus);
            paramList.add(consumeMsg);
            // 存在异常反馈时一并清空
            String feedback = entryDy.getString("exceptionfeedback");
            // The feedback columns are added to the statement only when the row has feedback, and
            // are set to null. Each placeholder gets its value pushed onto paramList in the same
            // order.
            if (!HRStringUtils.isEmpty(feedback)) {
                sql.append(", fexceptionfeedback = ?  ");
                sql.append(", fexceptionfeedbackdesc = ?  ");
                paramList.add(null);
                paramList.add(null);
            }
            sql.append(" WHERE fentryid = ? ");
            paramList.add(entryDy.getLong("id"));
            findSuccess = true;
            row = entryDy;
            // Any status other than 1 sends a consume warning, and it is sent before the SQL
            // update below runs.
            if (!"1".equalsIgnoreCase(handleStatus)) {
                MsgWarningServiceHelper.sendMsgWarning(dy, "consume", msgsubno);
            }
            break;
        }
        // No matching row means this consumer has no entry on the message; nothing is written.
        if (!findSuccess) {
            logger.error("updateConsumeMsgInfo_error_businessTypeId_find_null;msgSubNo={}", msgSubNo);
            throw new KDBizException(ResManager
                .loadKDString("根据businessTypeId查询消息中没有当前业务类型的消费者信息", "MsgCenterServiceHelper_4", "hrmp-hrcs-business",
                    new Object[0]));
        }
        // Runs on the hmp route. Parameters fill the placeholders in order: consumer status,
        // handle status, description, the optional feedback pair, then the entry id.
        HRDBUtil.update(new DBRoute("hmp"), sql.toString(), paramList.toArray(new Object[] {paramList.size()}));
        // The log reads handlestatus from the loaded row, which is set to the new value first.
        row.set("handlestatus", handleStatus);
        // Writes one log record per call; it gets a warning row only for a status other than 1.
        saveMsgCenterLog(row, msgCenterId);
    }

    /**
     * 根据查询参数列表,获取消费对象处理的返回结果
     * @param paramsList 查询参数数组,map内必须包含msgNumber&actionId
     * @return 返回消息消费的有限信息
     */
    public static List<Map<String, Object>> getMsgCenterListInfo(List<Map<String, Object>> paramsList) {
        // 参数校验
        validateParamsList(paramsList);
        // Returns one map per matching message, ordered by id, with msgNumber, actionId and a
        // dataList of per-subscriber status maps. Missing base data references appear as null
        // values, not omitted keys.
        List<Map<String, Object>> returnList = new ArrayList<>(10);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_msgcenter");
        String queryFields =
            "number,action.id,entryentity.subscribebd,entryentity.subscribebd.id,entryentity.consumer,entryentity.consumer.id,entryentity.recstatus,"
                + "entryentity.consumerstatus,entryentity.msgdescription,entryentity.handlestatus";
        // All pairs are fetched by one query through a single OR-combined filter.
        DynamicObject[] dynamicObjects = serviceHelper.query(queryFields, new QFilter[]{getMsgCenterListQFilter(paramsList)}, "id");
        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, Object> dynRow = new HashMap<>(3);
            dynRow.put("msgNumber", dynamicObject.get("number"));
            if (dynamicObject.getDynamicObject("action") != null) {
                dynRow.put("actionId", dynamicObject.getDynamicObject("action").get("id"));
            } else {
                dynRow.put("actionId", null);
            }
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            List<Map<String, Object>> dataList = new ArrayList<>(10);
            if (dynamicObjectCollection != null) {
                for (int idx = 0; idx < dynamicObjectCollection.size(); idx++) {
                    DynamicObject curObject = dynamicObjectCollection.get(idx);
                    Map<String, Object> detailRow = new HashMap<>(16);
                    if (curObject.getDynamicObject("subscribebd") != null) {
                        detailRow.put("subscribeBD", curObject.getDynamicObject("subscribebd").get("id"));
                    } else {
                        detailRow.put("subscribeBD", null);
                    }
                    if (curObject.getDynamicObject("consumer") != null) {
                        detailRow.put("consumer", curObject.getDynamicObject("consumer").get("id"));
                    } else {
                        detailRow.put("consumer", null);
                    }
                    detailRow.put("recStatus", curObject.get("recstatus"));
                    detailRow.put("consumerStatus", curObject.get("consumerstatus"));
                    detailRow.put("msgDescription", curObject.get("msgdescription"));
                    detailRow.put("handleStatus", curObject.get("handlestatus"));
                    dataList.add(detailRow);
                }
            }
            dynRow.put("dataList", dataList);
            returnList.add(dynRow);
        }
        return returnList;
    }

    /**
     * Starts from a filter comparing number with the text "id", then ORs onto it one
     * number-and-action condition per input map. Example: two maps give seed OR (n1 AND a1) OR (n2
     * AND a2).
     */
    private static QFilter getMsgCenterListQFilter(List<Map<String, Object>> paramsList) {
        QFilter qFilter = new QFilter("number", "=", "id");
        for (Map<String, Object> paramsMap : paramsList) {
            QFilter numberFilter = new QFilter("number", "=", paramsMap.get("msgNumber"));
            QFilter actionFilter = new QFilter("action", "=", paramsMap.get("actionId"));
            qFilter.or(numberFilter.and(actionFilter));
        }
        return qFilter;
    }

    /**
     * Checks in order: a non-empty list, at most QUERY_MSG_PARAMS_SIZE_MAX entries, then for each
     * map both keys present with non-null values and non-empty text. The group number in the
     * message is the zero-based index, so a fault in the first map reports group 0.
     */
    private static void validateParamsList(List<Map<String, Object>> paramsList) {
        if (paramsList == null || paramsList.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("查询的入参为空，请检查后重试。", "MsgCenterServiceHelper_7",
                "hrmp-hrcs-business", new Object[0]));
        }
        if (paramsList.size() > QUERY_MSG_PARAMS_SIZE_MAX) {
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("查询信息入参超过最大数%1$s，请拆分后重试。", "MsgCenterServiceHelper_8",
                "hrmp-hrcs-business", new Object[0]), QUERY_MSG_PARAMS_SIZE_MAX));
        }
        // 遍历查询参数,每次约束必须包含这两个参数,其中一组参数为空都应抛出异常,区分错误指出具体信息
        for (int idx = 0; idx < paramsList.size(); idx++) {
            Map<String, Object> paramsMap = paramsList.get(idx);
            if (!paramsMap.containsKey("msgNumber") || !paramsMap.containsKey("actionId")) {
                throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("第%1$s组参数异常，未包含入参 msgNumber 或 actionId 。",
                        "MsgCenterServiceHelper_9", "hrmp-hrcs-business", new Object[0]), idx));
            }
            if (paramsMap.get("msgNumber") == null || paramsMap.get("actionId") == null || HRStringUtils.isEmpty(String.valueOf(paramsMap.get("msgNumber")))
                    || HRStringUtils.isEmpty(String.valueOf(paramsMap.get("actionId")))) {
                throw new KDBizException(
                        String.format(Locale.ROOT, ResManager.loadKDString("第%1$s组参数异常，msgNumber或actionId为空。",
                                "MsgCenterServiceHelper_10", "hrmp-hrcs-business", new Object[0]), idx));
            }
        }
    }

    /**
     * 获取消费结果
     * @param msgNumber 消息中心编号,必填
     * @param actionId 消息中心动作ID,必填
     * @return
     */
    public static List<Map<String, Object>> getMsgCenterInfo(String msgNumber, long actionId) {
        // actionId 0 counts as missing, just like an empty msgNumber.
        if (HRStringUtils.isEmpty(msgNumber) || actionId == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("msgNumber或actionId为空", "MsgCenterServiceHelper_4", "hrmp-hrcs-business", new Object[0]));
        }
        if (logger.isInfoEnabled()) {
            logger.info("getMsgCenterInfo_msgNumber={},actionId={}", msgNumber, actionId);
        }
        QFilter msgNumberFilter = new QFilter("number", "=", msgNumber);
        QFilter actionFilter = new QFilter("action", "=", actionId);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_msgcenter");
        // Loads the full message so every entry row is available; an absent message throws instead
        // of returning an empty list.
        DynamicObject queryDy = serviceHelper.loadDynamicObject(new QFilter[] {msgNumberFilter, actionFilter});
        if (Objects.nonNull(queryDy)) {
            DynamicObjectCollection scribeDetails = queryDy.getDynamicObjectCollection("entryentity");
            List<Map<String, Object>> returnList = new ArrayList<>(scribeDetails.size());
            for (DynamicObject scribeDetail : scribeDetails) {
                Map<String, Object> map = Maps.newHashMap();
                map.put("subscribeBD", scribeDetail.getLong("subscribebd.id"));
                map.put("consumer", scribeDetail.getLong("consumer.id"));
                map.put("recStatus", scribeDetail.getString("recstatus"));
                map.put("consumerStatus", scribeDetail.getString("consumerstatus"));
                map.put("msgDescription", scribeDetail.getString("msgdescription"));
                map.put("handleStatus", scribeDetail.getString("handlestatus"));
                returnList.add(map);
            }
            return returnList;
        }
        throw new KDBizException(
                ResManager.loadKDString("msgNumber和actionId获取消息为空", "MsgCenterServiceHelper_5", "hrmp-hrcs-business", new Object[0]));
    }

    /**
     * 根据发布ID,获取发布ID的APIID下的订阅集合
     * @param pubId   发布者ID
     * @param apiIds apiId集合
     * @return 订阅集合
     */
    public static List<String> checkApiIsSub(long pubId, List<Long> apiIds) {
        // Returns the distinct numbers of subscription API rows that point at any of apiIds, have
        // apisubstatus 1, and belong to a subscription of pubId in substatus 1. Null or empty
        // apiIds, or no such subscription, return an empty list without SQL.
        if (Objects.isNull(apiIds) || apiIds.isEmpty()) {
            return Lists.newArrayListWithExpectedSize(16);
        }
        HRBaseServiceHelper subHelper = new HRBaseServiceHelper("hrcs_msgsubscriber");
        QFilter pubFilter = new QFilter("msgpublisher.id", "=", pubId);
        QFilter subStatusFilter = new QFilter("substatus", "=", "1");
        DynamicObject[] idDys = subHelper.query("id", new QFilter[] {pubFilter, subStatusFilter});
        if (idDys == null || idDys.length == 0) {
            return Lists.newArrayListWithExpectedSize(16);
        }
        List<Long> ids = Stream.of(idDys).map(dy -> dy.getLong("id")).distinct().collect(Collectors.toList());
        List<Long> allParams = Lists.newArrayListWithExpectedSize(ids.size() + apiIds.size());
        allParams.addAll(ids);
        allParams.addAll(apiIds);
        // Values bind in placeholder order: all subscription ids first, then all api ids, matching
        // allParams. Example: ids [5,6] and apiIds [9] give fid in (?,?) and fapisourceid in (?)
        // with values 5, 6, 9.
        String selectSql = "select fnumber as \"number\" from  t_hrcs_msgsubscribeapi where fid in ("
            + HRListUtils.getListInSqlPlaceholder(ids) + ") and fapisourceid in (" + HRListUtils
            .getListInSqlPlaceholder(apiIds) + ") and fapisubstatus = '1'";
        return HRDBUtil.query(new DBRoute("hmp"), selectSql, allParams.toArray(), rs -> {
            // The set drops duplicate numbers when several subscriptions map the same API.
            Set<String> apiNumbers = Sets.newHashSetWithExpectedSize(16);
            while (rs.next()) {
                apiNumbers.add(rs.getString("number"));
            }
            return new ArrayList<>(apiNumbers);
        });
    }

    /**
     * Checks number, then name: each must be non-empty and, if already stored, only by the record
     * being saved, so editing a record keeps its own number and name. Example: saving id 10 with
     * number N1 passes when the stored N1 belongs to id 10 and throws when it belongs to id 11.
     */
    private static void checkNumberAndName(DynamicObject dy, HRBaseServiceHelper serviceHelper) {
        String number = dy.getString("number");
        QFilter numberFilter = new QFilter("number", "=", number);
        if (HRStringUtils.isEmpty(number)) {
            throw new KDBizException(
                ResManager.loadKDString("编码为空", "MsgCenterServiceHelper_0", "hrmp-hrcs-business", new Object[0]));
        }
        if (serviceHelper.isExists(numberFilter)) {
            DynamicObject dbDy = serviceHelper.queryOriginalOne("id", numberFilter);
            if (!dbDy.get("id").equals(dy.getPkValue())) {
                throw new KDBizException(String.format(Locale.ROOT,
                    ResManager.loadKDString("编码:[%1$s]已重复", "MsgCenterServiceHelper_0", "hrmp-hrcs-business", new Object[0]),
                    number));
            }
        }
        String name = dy.getString("name");
        QFilter nameFilter = new QFilter("name", "=", name);
        if (HRStringUtils.isEmpty(name)) {
            throw new KDBizException(
                ResManager.loadKDString("名称为空", "MsgCenterServiceHelper_0", "hrmp-hrcs-business", new Object[0]));
        }
        if (serviceHelper.isExists(nameFilter)) {
            DynamicObject dbDy = serviceHelper.queryOriginalOne("id", nameFilter);
            if (!dbDy.get("id").equals(dy.getPkValue())) {
                throw new KDBizException(String.format(Locale.ROOT,
                    ResManager.loadKDString("名称:[%1$s]已重复", "MsgCenterServiceHelper_0", "hrmp-hrcs-business", new Object[0]),
                    name));
            }
        }
    }

    /**
     * 根据指定的业务字段ID,获取动作类型
     * @param businessFieldDy 业务字段对象
     * @return 动作类型ID集合
     */
    public static List<Long> getActionTypeIdsByBd(DynamicObject businessFieldDy) {
        // A null object, or one without a primary key, gives an empty list; otherwise the ids of
        // every action type in that business domain are returned.
        if (Objects.nonNull(businessFieldDy) && Objects.nonNull(businessFieldDy.getPkValue())) {
            QFilter businessFieldFilter = new QFilter("businessdomain", "=", businessFieldDy.getPkValue());
            HRBaseServiceHelper actionTypeHelper = new HRBaseServiceHelper("hbss_actiontype");
            DynamicObject[] ids = actionTypeHelper.queryOriginalArray("id", new QFilter[] {businessFieldFilter});
            return Stream.of(ids).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        }
        return Lists.newArrayListWithExpectedSize(16);
    }

    /**
     * 根据查询属性字段,查询过滤器过滤出结果集
     * @param selectProperty 字段属性,逗号分隔
     * @return 消息订阅对象集合
     */
    public static DynamicObject[] getSubDysByFilters(String selectProperty, QFilter[] qFilters) {
        // Returns an empty array when the field list or the filters are missing, so callers never
        // run a subscriber query without a filter.
        if (HRStringUtils.isEmpty(selectProperty) || Objects.isNull(qFilters) || qFilters.length == 0) {
            return new DynamicObject[] {};
        }
        HRBaseServiceHelper subHelper = new HRBaseServiceHelper("hrcs_msgsubscriber");
        return subHelper.query(selectProperty, qFilters);
    }

    /**
     * Writes one exception log record for the updated entry row. Handle status 1 gives a record
     * with no warning rows; any other value adds one warning row of type C. The warning time and
     * the record's createtime share the same instant.
     */
    private static void saveMsgCenterLog(DynamicObject row, Long msgCenterId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_msgexceptionlog");
        Date date = new Date();
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        dynamicObject.set("msgcenter", msgCenterId);
        dynamicObject.set("msgcenterentry", row.getLong("id"));
        String handleStatus = row.getString("handlestatus");
        dynamicObject.set("handlestatus", handleStatus);
        DynamicObjectCollection warningCol = new DynamicObjectCollection();
        // 非成功消费才记录预警
        if (!"1".equalsIgnoreCase(handleStatus)) {
            DynamicObject entry = serviceHelper.generateEmptyEntryDynamicObject("entryentity");
            entry.set("warningtype", "C");
            entry.set("warningtime", date);
            warningCol.add(entry);
        }
        dynamicObject.set("entryentity", warningCol);
        dynamicObject.set("createtime", date);
        dynamicObjectCollection.add(dynamicObject);
        serviceHelper.save(dynamicObjectCollection);
    }

    /**
     * 根据pubId查询消费者信息; 多条订阅单映射多个消息中心单
     * @param pubId 发布者ID
     * @return 消费者信息列表
     */
    public static List<Map<String, Object>> getConsumerInfoByPubId(long pubId) {
        // Flattens the entry rows of every message from this publisher into one list, each map
        // tagged with its message number; pubId 0 returns an empty list without a query.
        if (logger.isInfoEnabled()) {
            logger.info("getConsumerInfoByPubId={}", pubId);
        }
        List<Map<String, Object>> returnList = Lists.newArrayListWithExpectedSize(0);
        if (pubId == 0) {
            return returnList;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_msgcenter");
        QFilter subQFilter = new QFilter("msgpublisher", "=", pubId);
        // Full message objects are loaded, so a publisher with many messages brings back every one
        // with all its entries.
        DynamicObject[] msgDys = serviceHelper.loadDynamicObjectArray(new QFilter[] {subQFilter});
        for(DynamicObject msgDy : msgDys){
            DynamicObjectCollection scribeDetails = msgDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject scribeDetail : scribeDetails) {
                Map<String, Object> map = Maps.newHashMap();
                map.put("msgnumber", msgDy.getString("number"));
                map.put("subscribeBD", scribeDetail.getLong("subscribebd.id"));
                map.put("consumer", scribeDetail.getLong("consumer.id"));
                map.put("recStatus", scribeDetail.getString("recstatus"));
                map.put("consumerStatus", scribeDetail.getString("consumerstatus"));
                map.put("msgDescription", scribeDetail.getString("msgdescription"));
                map.put("handleStatus", scribeDetail.getString("handlestatus"));
                map.put("exceptionfeedback", scribeDetail.getString("exceptionfeedback"));
                map.put("exceptionfeedbackdesc", scribeDetail.getString("exceptionfeedbackdesc"));
                returnList.add(map);
            }
        }
        return returnList;
    }

    /**
     * 设置HR应用过滤...
     * @param showParameter// 默认是HR产品包含的应用
     */
    public static void setAppFilter(ListShowParameter showParameter) {
        // Builds the app filter for a list view. The HR app filter is set first; setFilter is then
        // called again with app ids that have a business type, plus apps whose masterid is among
        // them. isShowExtapp is set to "true" in the custom params.
        Set<String> appIdSet = kd.hr.hbp.business.servicehelper.HRAppServiceHelper.getAllHRAppIds();
        if (!appIdSet.isEmpty()) {
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", appIdSet));
        }
        HRBaseServiceHelper appBuFieldHelper = new HRBaseServiceHelper("hbss_appbusinesstype");
        Set<String> appIds = Stream.of(appBuFieldHelper.queryOriginalArray("app.id", new QFilter[] {new QFilter("businesstype", "is not null", null)}))
            .map(dy -> dy.getString("app.id")).collect(Collectors.toSet());
        // Ids from hbss_appbusinesstype are matched against masterid, so applications recorded
        // with one of them as master are added to the set.
        QFilter filter = new QFilter("masterid", "in", appIds);
        DynamicObjectCollection dyColl = APP_HELPER.queryOriginalCollection("id", new QFilter[] {filter});
        if (dyColl != null && dyColl.size() > 0) {
            appIds.addAll(dyColl.stream().map(dy -> dy.getString("id")).collect(Collectors.toSet()));
        }
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", appIds));
        showParameter.getCustomParams().put("isShowExtapp", "true");
    }

    /**
     * 消息消费操作列表
     * @param id      消息id
     * @return 消息操作列表
     */
    public static DynamicObjectCollection getConsumerList(long id) {
        HRBaseServiceHelper msgCenterHelper = new HRBaseServiceHelper("hrcs_msgcenter");
        QFilter subQFilter = new QFilter("id", "=", id);
        // Loads only the status fields of the message's entry rows; the message must exist.
        DynamicObject dynamicObject = msgCenterHelper.queryOne(
                "entryentity,entryentity.id,entryentity.recstatus,entryentity.handlestatus,entryentity.consumerstatus,entryentity.exceptionfeedback", new QFilter[] {subQFilter});
        return dynamicObject.getDynamicObjectCollection("entryentity");
    }

    /**
     * 启停消息订阅服务
     * @param id id
     */
    public static void updateEnable(Long id, String enable) {
        // Loads the full subscription, changes only enable and saves it back; id must name an
        // existing subscription.
        HRBaseServiceHelper subServiceHelper = new HRBaseServiceHelper("hrcs_msgsubscriber");
        DynamicObject dynamicObject = subServiceHelper.queryOne(id);
        dynamicObject.set("enable", enable);
        subServiceHelper.saveOne(dynamicObject);
    }

    /**
     * 获取消费者处理状态信息
     * @param ids id
     * */
    public static Map<Long, DynamicObjectCollection> getConsumerMap(List<Long> ids) {
        // Reads the same status fields as getConsumerList for many messages at once, keyed by
        // message id; a null list returns null, and unknown ids are simply absent.
        if (ids == null) {
            return null;
        }
        HashMap<Long, DynamicObjectCollection> nameMap = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper msgCenterHelper = new HRBaseServiceHelper("hrcs_msgcenter");
        DynamicObject[] dynamicObjects = msgCenterHelper.query(
                "id,entryentity,entryentity.id,entryentity.recstatus,entryentity.handlestatus,entryentity.consumerstatus,entryentity.exceptionfeedback", new QFilter[] {
                        new QFilter("id", "in", ids)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            nameMap.put(dynamicObject.getLong("id"), dynamicObject.getDynamicObjectCollection("entryentity"));
        }
        return nameMap;
    }

}
