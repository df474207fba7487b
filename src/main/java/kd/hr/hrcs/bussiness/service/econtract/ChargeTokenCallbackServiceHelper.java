/*
 * Obtains and caches the access token for the charge service. invokeRemoteToGetToken asks the
 * remote service to issue a token, and saveToken receives the token data, checks it and stores it
 * in the app cache. getToken reads that cache and starts a refresh when the short-lived entry is
 * gone. Two entries are kept, one capped at 600 seconds and one living until the token's stop
 * time, so callers can keep using the older token while a refresh runs. Waiters in
 * getTokenWhenReady sleep on the class monitor, which saveToken wakes with notifyAll, and failed
 * refreshes are logged and raise at most one SMS alarm per service id in each clock hour.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.text.ParseException;
import java.time.Duration;
import java.time.LocalTime;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.RevProxyUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.HRAppCacheImpl;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class ChargeTokenCallbackServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(ChargeTokenCallbackServiceHelper.class);
    private static final HRAppCacheImpl APP_CACHE = (HRAppCacheImpl) HRAppCache.get("hrcs");
    private static final HRBaseServiceHelper TOKEN_EXCEPTION_LOG_HELPER = new HRBaseServiceHelper("hrcs_tokenexceptionlog");

    /**
     * Single-thread pools: remote token requests run one at a time, and so do the follow-up checks
     * that record failures and send alarms.
     */
    private static ThreadPool tokenInvokerThreadPool = ThreadPools.newFixedThreadPool("TokenInvoker", 1);
    private static ThreadPool tokenHandlerThreadPool = ThreadPools.newFixedThreadPool("TokenHandler", 1);

    /**
     * Short-lived cache key, checked first by getToken; when its entry expires, getToken starts a
     * refresh.
     */
    private final static String HRCS_CHARGE_TOKEN = "hrcs_chargeToken";
    /**
     * Entry kept for the token's full remaining lifetime; getToken falls back to it while a
     * refresh is pending.
     */
    private final static String HRCS_LONG_CHARGE_TOKEN = "hrcs_long_chargeToken";
    private final static String ALARM_MESSAGE_PREFIX = "hrcs_alarm_message_";
    /**
     * Flag value stored under ALARM_MESSAGE_PREFIX plus the service id once an alarm SMS has gone
     * out.
     */
    private final static String HRCS_ALARM_MESSAGE = "S";
    private final static String HRCS_TOKEN_ALARM_MESSAGE = "hrcs_token_alarm_message";

    /**
     * Connect timeout in milliseconds, taken from the httpclient.connectionTimeout system property
     * with 3000 as default; the read timeout is fixed at 65000 ms.
     */
    private static int DEFAULT_CONNECTIONTIMEOUT = Integer.getInteger("httpclient.connectionTimeout", 3000);
    private static int DEFAULT_READTIMEOUT = 65000;

    /**
     * 保存token
     *
     * @param data token信息
     * @return 错误信息
     */
    public static String saveToken(Map<String, Object> data) {
        // Returns null on success and a localized message otherwise; a callback for another data
        // center is rejected before any token field is read.
        String accountId = (String) data.get("accountId");
        if (!RequestContext.get().getAccountId().equals(accountId)) {
            // 回调的数据中心与当前数据中心不一致
            return ResManager.loadKDString("非当前数据中心", "ChargeTokenCallbackServiceHelper_3", "hrmp-hrcs-business");
        }

        String accessToken = (String) data.get("access_token");
        if (HRStringUtils.isEmpty(accessToken) || accessToken.equals("null")) {
            LOGGER.info(MessageFormat.format("ShrGetTokenServiceHelper accessToken is {0}", accessToken));
            return ResManager.loadKDString("token信息不能为空", "ChargeTokenCallbackServiceHelper_0", "hrmp-hrcs-business");
        }
        // A stop_time absent from the map also lands here, because String.valueOf turns null into
        // the text "null".
        String stopTimeStr = String.valueOf(data.get("stop_time"));
        if (HRStringUtils.isEmpty(stopTimeStr) || stopTimeStr.equals("null")) {
            LOGGER.info(MessageFormat.format("ShrGetTokenServiceHelper Time is {0}", stopTimeStr));
            return ResManager.loadKDString("token过期时间不能为空", "ChargeTokenCallbackServiceHelper_4", "hrmp-hrcs-business");
        }

        Date now = new Date();
        Date stopTime;
        try {
            stopTime = HRDateTimeUtils.parseDate(stopTimeStr);
        } catch (ParseException e) {
            LOGGER.error(MessageFormat.format("ShrGetTokenServiceHelper Time parse is fail, {}", e.getMessage()), e);
            return ResManager.loadKDString("到期时间解析失败，时间格式错误", "ChargeTokenCallbackServiceHelper_1", "hrmp-hrcs-business");
        }

        // A stop time equal to now counts as expired.
        if (stopTime.compareTo(now) <= 0) {
            LOGGER.info(MessageFormat.format("ShrGetTokenServiceHelper stopTime is bad, stop_time is {0}", data.get("stop_time")));
            return ResManager.loadKDString("Token已过期", "ChargeTokenCallbackServiceHelper_2", "hrmp-hrcs-business");
        }

        // 缓存Token
        int dateDiff = Math.toIntExact(HRDateTimeUtils.dateDiff("s", now, stopTime));
        // The long entry gets the whole remaining lifetime in seconds: a stop time 7200 s ahead
        // caches it for 7200 s, while the same token gets only 600 s in the short entry below.
        // Math.toIntExact throws if the span does not fit in an int.
        APP_CACHE.put(HRCS_LONG_CHARGE_TOKEN, accessToken, dateDiff);

        if (dateDiff > 600) {
            dateDiff = 600;
        }
        APP_CACHE.put(HRCS_CHARGE_TOKEN, accessToken, dateDiff);

        // Wakes every thread blocked in getTokenWhenReady so it rereads the short entry; the
        // monitor must be held to call notifyAll.
        synchronized (ChargeTokenCallbackServiceHelper.class) {
            ChargeTokenCallbackServiceHelper.class.notifyAll();
        }

        return null;
    }

    /**
     * 获取Token
     *
     * @return Token，获取失败时可能为空
     */
    public static String getToken(DynamicObject dynamicObject) {
        // 默认走缓存
        if (dynamicObject == null) {
            // A null registration record yields null before the cache is read, so even a cached
            // token is not returned.
            return null;
        }
        String oldToken = APP_CACHE.get(HRCS_CHARGE_TOKEN, String.class);
        if (HRStringUtils.isEmpty(oldToken) || "null".equals(oldToken)) {
            // The short entry is gone, so a refresh is queued on the single invoker thread; the
            // future's value is the remote response code, 0 on success.
            Future<Integer> futureResult = tokenInvokerThreadPool.submit(() -> invokeRemoteToGetToken(), RequestContext.get());
            // 获取token，将返回结果分发到线程池异步处理
            Date sendTokenTime = new Date();

            oldToken = APP_CACHE.get(HRCS_LONG_CHARGE_TOKEN, String.class);
            // With neither entry present the caller blocks until the refresh settles, up to about
            // 5 s for the request plus about 10 s for the callback; an empty result is recorded as
            // a failure on the handler thread.
            if (HRStringUtils.isEmpty(oldToken) || "null".equals(oldToken)) {
                oldToken = getTokenWhenReady(futureResult);
                LOGGER.info("oldToken==null?{} ", oldToken == null);
                Date receiveTokenTime = new Date();
                if (HRStringUtils.isEmpty(oldToken) || "null".equals(oldToken)) {
                    TokenExceptionHandler tokenExceptionHandler = new TokenExceptionHandler(dynamicObject, sendTokenTime, receiveTokenTime);
                    tokenHandlerThreadPool.execute(tokenExceptionHandler, RequestContext.get());
                }
            } else {
                // A long-lived token is still usable, so it is returned at once and the refresh
                // outcome is checked in the background.
                TokenWaiter tokenWaiter = new TokenWaiter(futureResult, dynamicObject, sendTokenTime);
                tokenHandlerThreadPool.execute(tokenWaiter, RequestContext.get());
            }
        }
        return oldToken;
    }

    /**
     * Background check used when getToken returned the long-lived token: waits for the refresh and
     * records a failure if no token arrives.
     */
    private static class TokenWaiter implements Runnable {

        private Future<Integer> futureResult;
        private DynamicObject dynamicObject;
        Date sendTokenTime;

        public TokenWaiter(Future<Integer> futureResult, DynamicObject dynamicObject, Date sendTokenTime) {
            this.futureResult = futureResult;
            this.dynamicObject = dynamicObject;
            this.sendTokenTime = sendTokenTime;
        }

        public void run() {
            String token = getTokenWhenReady(futureResult);
            Date receiveTokenTime = new Date();
            if (HRStringUtils.isEmpty(token) || "null".equals(token)) {
                ChargeTokenCallbackServiceHelper.handleTokenException(dynamicObject, sendTokenTime, receiveTokenTime);
            }
        }
    }

    /**
     * Runs the failure record and alarm off the caller's thread when getToken already knows the
     * refresh failed.
     */
    private static class TokenExceptionHandler implements Runnable {

        private DynamicObject dynamicObject;
        private Date sendTokenTime;
        private Date receiveTokenTime;

        public TokenExceptionHandler(DynamicObject dynamicObject, Date sendTokenTime, Date receiveTokenTime) {
            this.dynamicObject = dynamicObject;
            this.sendTokenTime = sendTokenTime;
            this.receiveTokenTime = receiveTokenTime;
        }

        public void run() {
            /** 异常处理 */
            ChargeTokenCallbackServiceHelper.handleTokenException(dynamicObject, sendTokenTime, receiveTokenTime);
        }
    }

    /**
     * Returns the short cache entry once the refresh settles, or null when the remote call
     * returned a nonzero code.
     */
    private static String getTokenWhenReady(Future<Integer> futureResult) {
        // 相对等待：需要等待getToken接口返回结果 or token被异步回调更新，并通知
        // 等待getToken接口返回结果获取返回状态
        int code = 0;
        try {
            // A timeout, interrupt or failure here leaves code at 0, so the method still goes on
            // to wait for the callback.
            code = futureResult.get(5, TimeUnit.SECONDS);
        } catch (Exception ex) {
            LOGGER.error("tokenWaitObject is interrupted");
        }

        LOGGER.info("getTokenWhenReady code=" + code);
        if (code != 0) {
            /** 接口返回失败时不再等待回调 */
            return null;
        } else {
            String oldToken = null;
            // This is the monitor saveToken notifies on; wait releases it, so saveToken can enter
            // and notify while a thread waits here.
            synchronized (ChargeTokenCallbackServiceHelper.class) {
                // 超时限制：超过100次则停止
                int timeoutSecond = 100;
                int currSecond = 0;
                // 等待token异步回调通知 or 超时
                while (currSecond <= timeoutSecond) {
                    oldToken = APP_CACHE.get(HRCS_CHARGE_TOKEN, String.class);
                    if (HRStringUtils.isNotEmpty(oldToken)) {
                        break;
                    }
                    try {
                        ChargeTokenCallbackServiceHelper.class.wait(100);
                        currSecond++;
                    } catch (InterruptedException e) {
                        LOGGER.error("tokenWaitObject is interrupted");
                    }
                }
            }
            return oldToken;
        }
    }

    /**
     * Writes a record to hrcs_tokenexceptionlog on every call, but sends the alarm SMS only when
     * the hourly flag for this service id is absent.
     */
    private static void handleTokenException(DynamicObject dynamicObject, Date sendTokenTime, Date receiveTokenTime) {
        /** 日志记录 在token失败时将调用接口异常告警短信发送到联系人，每小时只发送一次 */
        LOGGER.info("handleTokenException in.");
        String enterpriseId = dynamicObject.getString("serviceid");

        String cacheKey = ALARM_MESSAGE_PREFIX + enterpriseId;
        String alarmMessage  = APP_CACHE.get(cacheKey, String.class);
        Date now = null;
        if (!HRCS_ALARM_MESSAGE.equals(alarmMessage)) {
            LOGGER.info("handleTokenException send sms.");
            // 发送短信发送token过期通知
            ChargeMessageServiceHelper.sendSms(HRCS_TOKEN_ALARM_MESSAGE, dynamicObject, null);

            /** 记录短信发送时间 */
            now = new Date();
            /** 用缓存来记录是否已发送短信，该标记有效至当前小时结束 */
            LocalTime localTime = LocalTime.now();

            // The flag lives until the end of the current hour: at 14:20:30 the span to 14:59:59
            // is 2369 s, plus 1 gives 2370, so it expires at 15:00:00.
            APP_CACHE.put(cacheKey, HRCS_ALARM_MESSAGE, (int)Duration.between(localTime, LocalTime.of(localTime.getHour(), 59, 59)).getSeconds()+1);
        }
        String linkUser = dynamicObject.getString("linkuser.name");
        DynamicObject tokenInfo = TOKEN_EXCEPTION_LOG_HELPER.generateEmptyDynamicObject();
        tokenInfo.set("id", DB.genLongId("hrcs_tokenexceptionlog"));
        tokenInfo.set("enterpriseid", enterpriseId);
        tokenInfo.set("sendtokentime", sendTokenTime);
        tokenInfo.set("receivetokentime", receiveTokenTime);
        tokenInfo.set("operationstatus", ResManager.loadKDString("失败", "ChargeTokenCallbackServiceHelper_5", "hrmp-hrcs-business"));
        tokenInfo.set("contactuser", linkUser);
        // sendalarmtime is filled only when this call sent the SMS.
        if (now != null) {
            tokenInfo.set("sendalarmtime", now);
        }
        TOKEN_EXCEPTION_LOG_HELPER.saveOne(tokenInfo);

        LOGGER.info("handleTokenException out.");
    }

    /**
     * Reads the tenant property kd.hr.hrcs.chargeapi.mock.<key>.enable; only the text "true", in
     * any case, gives true, and a missing property gives false.
     */
    private static boolean getTokenMock(String key) {
        boolean isChargeTimeout = false;
        String updatecharge = SystemPropertyUtils.getProptyByTenant("kd.hr.hrcs.chargeapi.mock."+key+".enable", RequestContext.get().getTenantId());
        if (HRStringUtils.isNotEmpty(updatecharge)) {
            isChargeTimeout = Boolean.parseBoolean(updatecharge);
        }
        return isChargeTimeout;
    }

    private static Integer invokeRemoteToGetToken() {
        // With the mock property on, the request fails with -1 and no remote call is made.
        if (getTokenMock("getToken")) {
            return -1;
        }
        // An earlier queued refresh may already have filled the short entry, so the remote call is
        // skipped and success is reported.
        String oldToken = APP_CACHE.get(HRCS_CHARGE_TOKEN, String.class);
        if (!HRStringUtils.isEmpty(oldToken) && !"null".equals(oldToken)) {
            return 0;
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_chargeregister");
        // 获取启用状态的注册信息
        DynamicObject dynamicObject =
                helper.loadDynamicObject(new QFilter("userstatus", "=", "1"));
        // -1 is returned when no enabled registration (userstatus 1) exists or the HTTP request
        // fails or returns nothing.
        Integer code = -1;
        if (dynamicObject == null ) {
            return code;
        }
        // A distributed lock keyed by the registered username keeps token requests for the same
        // account from running at once across nodes.
        DLock lock = DLock.create("tdcs_getChargeToken", dynamicObject.getString("username"));
        lock.lock();
        try {
            String chargeDomain = EcontractChargeServiceHelper.getChargeDoman();
            String url =
                    chargeDomain + "/tenant/cloud_auth/get_access_token.do?from=2&";
            url += "redirect_url=" + getRedirectUrl() + "&";
            url += "service_id=" + dynamicObject.getString("serviceid") + "&";
            // 日志中不输出service_key
            String urlForLog = url + "service_key=***";
            url += "service_key=" + dynamicObject.getString("servicekey");

            LOGGER.info(MessageFormat.format("ChargeRegisterPlugin http get begin, url: {0}", urlForLog));
            String result;
            try {
                result = HttpClientUtils.get(url, DEFAULT_CONNECTIONTIMEOUT, DEFAULT_READTIMEOUT);
            } catch (Exception exception) {
                LOGGER.error(MessageFormat.format("ChargeRegisterPlugin http get error : {0}", urlForLog), exception);
                return code;
            }
            LOGGER.info(MessageFormat.format("ChargeRegisterPlugin http get end, result: {0}", result));
            if (HRStringUtils.isEmpty(result) || result.equals("null")) {
                return code;
            }
            // No token is read from this response; the waiters instead read what saveToken caches
            // when the callback arrives.
            code = JSON.parseObject(result).getInteger("code");
            if (code == null || !code.equals(0)) {
                return code;
            }
        } finally {
            // The lock is released on every path, including the early returns inside the try.
            lock.unlock();
        }

        return code;
    }

    /**
     * Prefers the client's full context path; otherwise uses the domain context URL, adding a
     * trailing slash when it lacks one.
     */
    private static String getRedirectUrl() {
        String redirectUrl = RequestContext.get().getClientFullContextPath();
        if (HRStringUtils.isEmpty(redirectUrl)) {
            String domainUrl = UrlService.getDomainContextUrl();
            if (!domainUrl.endsWith("/")) {
                redirectUrl = RevProxyUtil.addSlash(domainUrl);
            } else {
                redirectUrl = domainUrl;
            }
        }

        return redirectUrl;
    }

}
