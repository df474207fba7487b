/*
 * Checks the remaining site count against a fixed line of 50. At or below that line it queues an
 * SMS on a one-thread pool, so the caller returns without waiting, and it passes the caller's
 * request context to the task.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 站点余量告警：扣减后可用站点不高于告警线时，异步给计费联系人发告警短信。
 */
public class EcontractWarnMsgService {

    /**
     * 告警线
     */
    public static final int WARN_SITE = 50;

    private static final String SITE_WARN_MESSAGE = "hrcs_site_warn_message";

    private static final ThreadPool WARN_POOL = ThreadPools.newFixedThreadPool("EcontractWarnMsg", 1);

    public void sendWarnMsgAsyn(int availableSite) {
        // Only counts strictly above the line return early: 51 returns here, while 50 sends.
        if (availableSite > WARN_SITE) {
            return;
        }
        WARN_POOL.execute(() -> ChargeMessageServiceHelper.sendSms(SITE_WARN_MESSAGE, ChargeSiteService.getDynamicObject(), availableSite),
                RequestContext.get());
    }
}
