/*
 * Looks up e-sign corporate authorization records, always restricted to rows whose authstatus is
 * "1", the value CallBackUtil.updateCorAuthStatus writes.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignCOAuthEditPage;

/**
 * 电子签企业授权信息工具类
 */
public class ESignCOAuthUtil implements ESignCOAuthEditPage {

  /**
   * 获取所有已授权的企业授权数据
   */
  public static DynamicObjectCollection getCOAuthDyns(Long spId, String appCfgNumber) {
    // Filters by provider id and authorized app number, and fetches only the legal entity number
    // and name columns, so the rows carry no other fields.
    QFilter spQFilter = HRQFilterHelper.buildEql("esignspmgr", spId);
    QFilter appQFilter = HRQFilterHelper.buildEql("authapp.number", appCfgNumber);
    QFilter authStatusQFilter = HRQFilterHelper.buildEql("authstatus", "1");
    DynamicObjectCollection eSignCOAuthDyns = ESignDBServiceUtil.eSignCOAuthService
      .queryOriginalCollection("lawentity.number, lawentity.name",
        new QFilter[] { spQFilter, appQFilter, authStatusQFilter });
    return eSignCOAuthDyns;
  }

  /**
   * 定位企业授权信息
   */
  public static DynamicObject getCOAuthDyn(String corporateNumber, String appCfgNumber) {
    // Matches by legal entity number instead of id, and by app configuration number instead of
    // provider.
    QFilter corpQFilter = HRQFilterHelper.buildEql("lawentity.number", corporateNumber);
    QFilter appQFilter = HRQFilterHelper.buildEql("authapp.number", appCfgNumber);
    QFilter authStatusQFilter = HRQFilterHelper.buildEql("authstatus", "1");
    DynamicObject coAuthDyn = ESignDBServiceUtil.eSignCOAuthService.loadDynamicObject(
        new QFilter[] { corpQFilter, appQFilter, authStatusQFilter });
    return coAuthDyn;
  }

  /**
   * 定位企业授权信息
   */
  public static DynamicObject getCOAuthDyn(Long spId, Long corporateId) {
      // ESignAppCfgUtil treats an empty result here as not authorized and throws; otherwise it
      // reads thirdcompanyid or the authorized app's corporate id from the loaded object.
      QFilter corporateIdQFilter = HRQFilterHelper.buildEql("lawentity.id", corporateId);
      QFilter spIdQFilter = HRQFilterHelper.buildEql("esignspmgr.id", spId);
      QFilter authStatusQFilter = HRQFilterHelper.buildEql("authstatus", "1");
      DynamicObject coAuthDyn = ESignDBServiceUtil.eSignCOAuthService.loadDynamicObject(
              new QFilter[] {corporateIdQFilter, spIdQFilter, authStatusQFilter});
      return coAuthDyn;
  }

}
