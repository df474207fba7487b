/*
 * Keeps a callback flow table for e-sign requests: insert records a row under a callback key
 * together with a related business record id, and updateInvokeSucess or updateInvokeFail later
 * derive a key from callback parameters and write the raw message, status and result onto the
 * matching row. The seal key builders hash request fields with HRMD5Util, so update finds a row
 * only when the key it derives equals the one passed to insert. queryRelDataIdByCallBackKey maps a
 * key back to its business id, and the remaining helpers read or update authorization and
 * sign-flow records.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRMD5Util;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.CallBackEventType;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class CallBackUtil {

    private static final Log LOGGER = LogFactory.getLog(CallBackUtil.class);

    // 回调流水实体标识
    private static final String callBackEntityNumber = "hrcs_esigncallbackflow";
    /**
     * Single helper bound to the flow entity and shared by insert, update and
     * queryRelDataIdByCallBackKey; every flow row is located by its callbackkey value.
     */
    private static final HRBaseServiceHelper eSignCallBackFlowService = new HRBaseServiceHelper(callBackEntityNumber);

    // 回调keys
    public static final String CALL_BACK_KEY = "callbackkey";
    public static final String CALL_BACK_KEY_DETAIL = "callbackkeydetail";
    private static final String REL_DATA_ID = "reldataid";
    private static final String CALL_BACK_MSG = "callbackmsg";
    private static final String CALL_BACK_STATUS = "callbackstatus";
    private static final String CALL_BACK_RESULT = "callbackresult";
    private static final String FAIL_MSG = "failmsg";
    public static final String CALL_BACK_STATUS_Y = "1";
    public static final String CALL_BACK_RESULT_Y = "1";
    public static final String CALL_BACK_RESULT_N = "0";

    /**
     * Must run before the matching updateInvoke call, because update only loads an existing row
     * and never creates one. The message, status, result and failure fields stay unset here and
     * are filled in later by update.
     */
    public static void insert(String callBackKey, String callBackKeyDetail, Long relDataId) {
        DynamicObject dyn = eSignCallBackFlowService.generateEmptyEntryDynamicObject(callBackEntityNumber);
        dyn.set(CALL_BACK_KEY, callBackKey);
        dyn.set(CALL_BACK_KEY_DETAIL, callBackKeyDetail);
        dyn.set(REL_DATA_ID, relDataId);
        eSignCallBackFlowService.saveOne(dyn);
    }

    private static void update(String callBackKey, String callBackMsg, String callBackStatus, String callBackResult, String failMsg) {
        // Loads the flow row whose callbackkey equals the given key and overwrites all four
        // outcome fields, so a second callback for the same key replaces the first one's message
        // and result.
        DynamicObject dyn = eSignCallBackFlowService.loadDynamicObject(new QFilter[] { new QFilter(CALL_BACK_KEY, "=", callBackKey)});
        dyn.set(CALL_BACK_MSG, callBackMsg);
        dyn.set(CALL_BACK_STATUS, callBackStatus);
        dyn.set(CALL_BACK_RESULT, callBackResult);
        dyn.set(FAIL_MSG, failMsg);
        eSignCallBackFlowService.updateOne(dyn);
    }

    public static void updateInvokeFail(CallBackEventType callBackEventType, Map<String, String> paramMap, String failMsg) {
        // The event type supplies how the key is read from the parameter map; an event type
        // without such a function is only logged and nothing is written.
        Function<Map<String, String>, String> callBackKeyFunction = callBackEventType.getCallBackKeyFunction();
        if (ObjectUtils.isEmpty(callBackKeyFunction)) {
            LOGGER.warn("callBackEventType:[{}] callBackKeyFunction is null", callBackEventType.getX_FASC_Event());
            return;
        }
        String callBackKey = callBackKeyFunction.apply(paramMap);
        // The whole parameter map is serialized to JSON before the blank-key check so it can also
        // appear in that warning.
        String callBackMsg = SerializationUtils.toJsonString(paramMap);
        if (StringUtils.isBlank(callBackKey)) {
            LOGGER.warn("callBackEventType:[{}] callBackKey is null, callBackMsg:[{}]", callBackEventType.getX_FASC_Event(), callBackMsg);
            return;
        }
        // Failure writes status "1" with result "0" and the given message; the success path writes
        // the same status with result "1" and an empty failure message.
        update(callBackKey, callBackMsg, CALL_BACK_STATUS_Y, CALL_BACK_RESULT_N, failMsg);
    }

    public static void updateInvokeSucess(CallBackEventType callBackEventType, Map<String, String> paramMap) {
        Function<Map<String, String>, String> callBackKeyFunction = callBackEventType.getCallBackKeyFunction();
        if (ObjectUtils.isEmpty(callBackKeyFunction)) {
            LOGGER.warn("callBackEventType:[{}] callBackKeyFunction is null", callBackEventType.getX_FASC_Event());
            return;
        }
        String callBackKey = callBackKeyFunction.apply(paramMap);
        String callBackMsg = SerializationUtils.toJsonString(paramMap);
        if (StringUtils.isBlank(callBackKey)) {
            LOGGER.warn("callBackEventType:[{}] callBackKey is null, callBackMsg:[{}]", callBackEventType.getX_FASC_Event(), callBackMsg);
            return;
        }
        update(callBackKey, callBackMsg, CALL_BACK_STATUS_Y, CALL_BACK_RESULT_Y, StringUtils.EMPTY);
    }


    public static Long queryRelDataIdByCallBackKey(String callBackKey) {
        DynamicObject dyn = eSignCallBackFlowService.queryOriginalOne(REL_DATA_ID, new QFilter(CALL_BACK_KEY, "=", callBackKey));
        // Only the reldataid column is queried, so the returned row carries no other fields.
        return dyn.getLong(REL_DATA_ID);
    }

    /**
     * 获取印章创建回调key
     */
    public static String getSealCreateCallBackKey(Long verifyId, String createSerialNo) {
        // Example: createSerialNo "S1" and verifyId 42 hash the text "S1&42"; the JSON overload
        // below must produce the same text for a callback to find its row.
        return HRMD5Util.getMD5String(createSerialNo + "&" + verifyId);
    }

    /**
     * 获取印章创建回调key
     */
    public static String getSealCreateCallBackKey(JSONObject reqParam) {
        String createSerialNo = reqParam.getString("createSerialNo");
        // A missing createSerialNo becomes an empty string, giving "&42" for verifyId 42; a
        // missing verifyId is concatenated as the text null.
        if (createSerialNo == null) {
            createSerialNo = StringUtils.EMPTY;
        }
        Long verifyId = reqParam.getLong("verifyId");
        return getSealCreateCallBackKey(verifyId, createSerialNo);
    }

    /**
     * 获取印章授权免验回调key
     */
    public static String getSealAuthorizeFreeSignCallBackKey(String openCorpId, String sealId, String businessId, Date startTime, Date endTime) {
        return HRMD5Util.getMD5String(ESignCOSealMgrUtil.buildFreeSignInfoKey(openCorpId, sealId, businessId, startTime, endTime));
    }

    /**
     * 获取印章授权免验回调key
     */
    public static String getSealAuthorizeFreeSignCallBackKey(JSONObject reqParam) {
        // expiresTime arrives as text and is parsed with Long.valueOf, so a missing or non-numeric
        // value throws NumberFormatException; both the end date and the start date are derived
        // from this one value.
        Long expiresTime = Long.valueOf(reqParam.getString("expiresTime"));
        Date endTime = HRDateTimeUtils.convertDate(expiresTime);
        Date startTime = HRDateTimeUtils.convertBefore1YearDate(expiresTime);
        // sealId is read as a long and turned back into text, so numeric and string forms of the
        // same id yield the same key input.
        return getSealAuthorizeFreeSignCallBackKey(reqParam.getString("openCorpId"),
                String.valueOf(reqParam.getLong("sealId")), reqParam.getString("businessId"), startTime, endTime);
    }

    public static void updateCorAuthStatus(String pkValue, String openCorpId) {
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_esigncoauth");
        // pkValue must be numeric text, otherwise Long.valueOf throws NumberFormatException.
        DynamicObject dynamicObject = baseServiceHelper.queryOne(Long.valueOf(pkValue));
        // Status "1" is the value ESignCOAuthUtil filters on, so after this update the record
        // becomes visible to its lookups; thirdcompanyid is what
        // ESignAppCfgUtil.getOwnerOpenCorpId returns when no app configuration exists.
        dynamicObject.set("authstatus", "1");
        dynamicObject.set("thirdcompanyid", openCorpId);
        baseServiceHelper.updateOne(dynamicObject);
    }

    public static DynamicObject[] getSignFlow(String signTaskId, String actorId) {
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("hrcs_signflow");
        QFilter qFilter = new QFilter("entryentity.value", "=", signTaskId);
        qFilter.and(new QFilter("entryentity.value", "=", signTaskId));
        // The actor id matches when it equals the signorg, naturalid or candidateid entry field;
        // this OR group is then ANDed with the task filter.
        QFilter actorQfilter = new QFilter("entryentityorg.signorg","=", actorId);
        actorQfilter.or(new QFilter("entryentityperson.naturalid","=", actorId));
        actorQfilter.or(new QFilter("entryentityperson.candidateid","=", actorId));
        qFilter.and(actorQfilter);
        return baseServiceHelper.query(new QFilter[]{qFilter});
    }

    /**
     * 获取参数中的请求参数
     */
    public static JSONObject getReqParamJsonObject(Map<String, String> paramMap) {
        // The business request body sits as a JSON string under the bizContent key of the callback
        // parameters.
        String bizContent = paramMap.get("bizContent");
        return JSON.parseObject(bizContent);
    }
}
