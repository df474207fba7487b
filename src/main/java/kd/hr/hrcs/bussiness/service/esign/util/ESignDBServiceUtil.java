/*
 * Holds shared static data-access helpers, each bound to one entity identifier, for legal entities
 * and e-signature configuration (providers, app settings, company seals, signing companies, seal
 * authorization, seal types), plus a method that writes an operation log entry attributed to the
 * current user. The helpers are built once, when the class loads.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 电子签章数据访问
 */
public class ESignDBServiceUtil {

    /**
     * 法人
     */
    public static HRBaseServiceHelper hbssLawentityService = new HRBaseServiceHelper("hbss_lawentity");
    /**
     * 服务提供商(SP)
     */
    public static HRBaseServiceHelper eSignSPMgrService = new HRBaseServiceHelper("hrcs_esignspmgr");
    /**
     * 应用配置(AppCfg)
     */
    public static HRBaseServiceHelper eSignAppCfgService = new HRBaseServiceHelper("hrcs_esignappcfg");
    /**
     * 用印企业印章(CO_Seal)
     */
    public static HRBaseServiceHelper eSignCOSealService = new HRBaseServiceHelper("hrcs_esigncoseal");

    /**
     * 签署企业配置(CO_Auth)
     */
    public static HRBaseServiceHelper eSignCOAuthService = new HRBaseServiceHelper("hrcs_esigncoauth");

    /**
     * 印章授权(SealAuth)
     */
    public static HRBaseServiceHelper eSignSealAuthService = new HRBaseServiceHelper("hrcs_esignsealauth");

    /**
     * 印章类型
     */
    public static HRBaseServiceHelper hrSealType = new HRBaseServiceHelper("hrcs_esignsealtype");

    /**
     * 简单操作日志写入
     *
     * @param entityNumber 实体标识
     * @param appId        应用ID
     * @param opName       操作名
     * @param description  描述
     */
    public static void writeOpLog(String entityNumber, String appId, String opName, String description) {
        ILogService service = ServiceFactory.getService(ILogService.class);
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setOpName(opName);
        appLogInfo.setOpDescription(description);
        // The entity identifier, not a record ID, is stored as the business object ID.
        appLogInfo.setBizObjID(entityNumber);
        // appId goes through the permission utility before it is stored as the business app ID,
        // rather than being stored as given.
        appLogInfo.setBizAppID(PermCommonUtil.getAppIdFromSuspectedAppNum(appId));
        // The user comes from the current request, so this needs an active RequestContext.
        appLogInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        // The entry goes to the log service only after every field is set.
        service.addLog(appLogInfo);
    }


}
