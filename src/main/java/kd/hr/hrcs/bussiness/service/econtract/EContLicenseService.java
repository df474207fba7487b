/*
 * Guards e-contract signing by platform license and billable sites. licenceGetAndCheck throws
 * unless the license group is granted and the charge service reports success with a positive site
 * count. licenceTake checks the license again, reduces one site for the sign request and records
 * that on the sign record. It returns a result map instead of throwing. resumeSite hands a request
 * id back to the charge service.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 电子合同许可：平台许可检查与购买站点（计费服务）的检查、扣减和回补。
 */
public class EContLicenseService {

    private static final Log LOGGER = LogFactory.getLog(EContLicenseService.class);

    /**
     * 电子合同的许可分组
     */
    private static final String LICENSE_GROUP = "HRCS_ECONTRACT";

    private EContLicenseService() {
    }

    /**
     * 检查平台许可及可用站点，不通过时抛出业务异常。
     */
    public static void licenceGetAndCheck() {
        LicenseServiceHelper.LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(LICENSE_GROUP);
        if (!result.getHasLicense()) {
            LOGGER.info("econt*** licence check refused: {}", result.getMsg());
            throw new KDBizException(ResManager.loadKDString("电子合同许可检查未通过，请联系管理员购买许可", "EContLicenseService_0", "hrmp-hrcs-business"));
        }
        Map<String, Object> site = ChargeSiteService.getSiteDetail();
        Object available = site.get("availabledSite");
        // Passes only when success is Boolean TRUE and availabledSite is a positive Number, so a
        // count of 0, a string "5" or a missing count all throw.
        if (!Boolean.TRUE.equals(site.get("success")) || !(available instanceof Number) || ((Number) available).intValue() <= 0) {
            throw new KDBizException(ResManager.loadKDString("电子合同可用站点不足，请联系管理员购买站点", "EContLicenseService_1", "hrmp-hrcs-business"));
        }
    }

    /**
     * 签署时扣减一个站点：先查许可，再向计费服务扣减，成功后在签署记录上记下扣减。
     *
     * @return success 是否扣减成功，availableSite 扣减后的可用站点（未知时为 -1），msg 失败原因
     */
    public static Map<String, Object> licenceTake(Long fiorg, String contractNo, String signType, DynamicObject signRecordInfo, Date date) {
        // On failure the map holds success=false and msg, and on success it holds success=true and
        // availableSite, with no msg.
        Map<String, Object> result = new HashMap<>(4);
        LicenseServiceHelper.LicenseCheckResult licence = LicenseServiceHelper.checkPerformGroup(LICENSE_GROUP);
        if (!licence.getHasLicense()) {
            LOGGER.info("econt*** licence take refused, fiorg {} contract {} signtype {} at {}: {}", fiorg, contractNo, signType, date, licence.getMsg());
            result.put("success", false);
            result.put("msg", licence.getMsg());
            return result;
        }
        // signRecordInfo must be non-null, because its requestid is read. That same request id is
        // what resumeSite takes later.
        Map<String, Object> reduce = ChargeSiteService.reduceSite(contractNo, signRecordInfo.getString("requestid"));
        if (!Boolean.TRUE.equals(reduce.get("success"))) {
            result.put("success", false);
            result.put("msg", reduce.get("msg"));
            return result;
        }
        // Runs only after the charge service confirms the reduction, so a failed reduction leaves
        // the sign record untouched.
        new EContractService().recordLicenseDesc(signRecordInfo);
        // The count is read again after the reduction. If it is not a Number, availableSite is -1
        // while success stays true.
        Map<String, Object> site = ChargeSiteService.getSiteDetail();
        Object available = site.get("availabledSite");
        result.put("success", true);
        result.put("availableSite", available instanceof Number ? ((Number) available).intValue() : -1);
        return result;
    }

    /**
     * 撤销签署时回补站点。
     */
    public static Map<String, Object> resumeSite(String requestId) {
        return ChargeSiteService.resumeSite(requestId);
    }
}
