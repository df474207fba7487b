/*
 * Resolves the e-sign application configuration for a service provider and corporate and turns it
 * into an ESignAppInfo carrying app id, secret, server url, third-party corp id, config id, modify
 * time and extension parameters. Lookups by provider and corporate go through getTargetAppCfgDyn,
 * which falls back to the configuration of the corporate that an authorization record points to,
 * and throws KDBizException when neither exists. The other methods are single-field queries on the
 * same configuration service, keyed by app number, app id, config id or provider id, returning
 * null, an empty string or an empty set when nothing matches.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignAppCfgEditPage;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 电子签章应用配置工具类
 */
public class ESignAppCfgUtil implements ESignAppCfgEditPage {

  private static final Log LOGGER = LogFactory.getLog(ESignAppCfgUtil.class);

  /**
   * 查询当前企业的openCorpId
   */
  public static String getOwnerOpenCorpId(Long spId, Long corporateId) {
    LOGGER.info("getOwnerOpenCorpId reqParams:spId={}  corporateId={}", spId, corporateId);

    // Unlike obtainESignSPAppInfo, a missing configuration does not fall back to another
    // corporate's configuration; the authorization record's own thirdcompanyid is returned
    // instead, which CallBackUtil.updateCorAuthStatus sets together with status "1".
    DynamicObject appCfgDyn = getAppCfgDyn(spId, corporateId);

    if (ObjectUtils.isEmpty(appCfgDyn)) {
      LOGGER.warn("getTargetAppCfgDyn未查询到相关电子签章应用配置信息。reqParams: spId={} corporateId={}",
          spId, corporateId);

      DynamicObject coAuthDyn = ESignCOAuthUtil.getCOAuthDyn(spId, corporateId);
      if (ObjectUtils.isEmpty(coAuthDyn)) {
        LOGGER.warn("getTargetAppCfgDyn未查询到相关已授权企业信息。reqParams: spId={} corporateId={}",
            spId, corporateId);
        // Reached only when the corporate has neither its own configuration nor an authorization
        // record with status "1" under this provider; the message names both through
        // ESignSPMgrUtil.
        throw new KDBizException(
            ResManager.loadKDString(
                String.format("企业未授权：[%1$s]在[%2$s]下未完成企业信息注册及应用授权，无法进行电子合同签署，请联系系统管理员处理。",
                    ESignSPMgrUtil.getCorpName(corporateId), ESignSPMgrUtil.getSpName(spId)),
                HrcsBusinessRes.ESignAppCfgUtil_1.resId(), "hrmp-hrcs-business"));
      }
      return coAuthDyn.getString("thirdcompanyid");
    }

    // thirdcorpid on the corporate's own configuration is preferred over any authorization record.
    return appCfgDyn.getString("thirdcorpid");
  }

  /**
   * 获取某企业在当前在线服务商下的应用配置信息
   */
  public static ESignAppInfo getOnlineAppInfoByCorpId(Long corporateId) {
    DynamicObject onlineESignSP = ESignSPMgrUtil.getOnlineESignSPThrowNonExist();
    // Only the provider row's id is used; the corporate then goes through the same fallback as
    // obtainESignSPAppInfo.
    return obtainESignSPAppInfo(onlineESignSP.getLong("id"), corporateId);
  }

  /**
   * 查询电子签章应用配置信息
   */
  public static ESignAppInfo getESignAppInfo(Object configId) {
    // Empty spId and corporateId tell getESignAppInfo to fill both from the loaded row, while the
    // given config id is kept as text.
    DynamicObject appCfgDyn = ESignDBServiceUtil.eSignAppCfgService.loadSingle(configId);
    return getESignAppInfo(StringUtils.EMPTY, StringUtils.EMPTY, String.valueOf(configId),
        appCfgDyn);
  }

  /**
   * 获取对应服务商集成配置参数对象
   */
  public static ESignAppInfo obtainESignSPAppInfo(Long spId, Long corporateId) {
    // When the fallback is taken, appCfgDyn belongs to the delegate corporate, yet the info still
    // carries the requesting corporateId passed here; only configId is left empty and so comes
    // from the row.
    DynamicObject appCfgDyn = getTargetAppCfgDyn(spId, corporateId);
    return getESignAppInfo(String.valueOf(spId), String.valueOf(corporateId),
        StringUtils.EMPTY, appCfgDyn);
  }

  /**
   * 根据服务商ID、企业ID定位对应的应用配置实体
   */
  private static DynamicObject getAppCfgDyn(Long spId, Long corporateId) {
    // Both filters must match, giving one configuration row for that provider and corporate or an
    // empty result, which callers check with ObjectUtils.isEmpty.
    LOGGER.warn("obtainESignSPAppInfo reqParams: spId={} corporateId={}", spId, corporateId);
    // 查询对应电子签章应用配置
    QFilter spIdQFilter = new QFilter("esignsp", "=", spId);
    QFilter corporateIdQFilter = new QFilter("corporate", "=", corporateId);

    return ESignDBServiceUtil.eSignAppCfgService.loadDynamicObject(
        new QFilter[] { spIdQFilter, corporateIdQFilter });
  }

  /**
   * 根据服务商ID、企业ID定位对应的应用配置实体
   * 若应用配置不存在，则查找对应的已授权企业数据，使用委托企业对应的应用开展服务
   * 若已授权企业数据也不存在，则阻断并抛出异常，提示先开展相关授权过程
   */
  private static DynamicObject getTargetAppCfgDyn(Long spId, Long corporateId) {
    // 查询对应电子签章应用配置
    DynamicObject appCfgDyn = getAppCfgDyn(spId, corporateId);

    if (ObjectUtils.isEmpty(appCfgDyn)) {
      LOGGER.warn("getTargetAppCfgDyn未查询到相关电子签章应用配置信息。reqParams: spId={} corporateId={}",
          spId, corporateId);

      DynamicObject coAuthDyn = ESignCOAuthUtil.getCOAuthDyn(spId, corporateId);
      if (ObjectUtils.isEmpty(coAuthDyn)) {
        LOGGER.warn("getTargetAppCfgDyn未查询到相关已授权企业信息。reqParams: spId={} corporateId={}",
            spId, corporateId);
        throw new KDBizException(
            ResManager.loadKDString(
                String.format("企业未授权：[%1$s]在[%2$s]下未完成企业信息注册及应用授权，无法进行电子合同签署，请联系系统管理员处理。",
                    ESignSPMgrUtil.getCorpName(corporateId), ESignSPMgrUtil.getSpName(spId)),
                HrcsBusinessRes.ESignAppCfgUtil_1.resId(), "hrmp-hrcs-business"));
      }

      // The second lookup keeps the same provider but uses the corporate that owns the authorized
      // app; if that corporate has no configuration either, the empty result is returned and
      // getESignAppInfo throws its missing-configuration error.
      appCfgDyn = getAppCfgDyn(spId, coAuthDyn.getLong("authapp.corporate.id"));
    }

    return appCfgDyn;
  }

  /**
   * 获取ESignAppInfo
   */
  private static ESignAppInfo getESignAppInfo(
      String spId, String corporateId, String configId,
      DynamicObject appCfgDyn) {

    // A missing configuration aborts the request here, so callers get either an ESignAppInfo or
    // this exception.
    if (ObjectUtils.isEmpty(appCfgDyn)) {
      LOGGER.warn("未查询到相关电子签章应用配置信息。reqParams: spId={} corporateId={} configId={}", spId,
          corporateId, configId);

      throw new KDBizException(
          ResManager.loadKDString(
              "当前电子签服务还未维护该集成应用配置信息，请先到菜单【HR通用服务>HR电子签管理平台>电子签服务商>集成应用配置】完成维护电子签参数配置信息再进行相关操作。",
              HrcsBusinessRes.ESignAppCfgUtil_2.resId(), "hrmp-hrcs-business"));
    }
    // 若未传入值，则从当前实体中获取
    if (StringUtils.isBlank(spId)) {
      spId = appCfgDyn.getString("esignsp.id");
    }

    if (ObjectUtils.isEmpty(corporateId)) {
      corporateId = appCfgDyn.getString("corporate.id");
    }

    if (ObjectUtils.isEmpty(configId)) {
      configId = appCfgDyn.getString("id");
    }

    // The configuration's modifytime is passed as epoch milliseconds.
    ESignAppInfo eSignAppInfo = ESignAppInfo.build(spId, corporateId,
        appCfgDyn.getString("appid"), appCfgDyn.getString("appsecret"),
        appCfgDyn.getString("serverurl"), appCfgDyn.getString("thirdcorpid"),
        configId, appCfgDyn.getDate("modifytime").getTime());

    DynamicObjectCollection entryExtParams = appCfgDyn
        .getDynamicObjectCollection("entryentity");

    // Extension rows become a key-to-value map; with no rows extParams is not set at all, two rows
    // with the same key make Collectors.toMap throw IllegalStateException, and a null value makes
    // it throw NullPointerException.
    if (entryExtParams != null && entryExtParams.size() > 0) {
      Map<String, String> extParams = entryExtParams.stream()
          .collect(Collectors.toMap(dyn -> dyn.getString("key"),
              dyn -> dyn.getString("value")));

      eSignAppInfo.setExtParams(extParams);
    }

    return eSignAppInfo;
  }

  public static Long getESignAppId(String appNumber) {
    DynamicObject dynamicObject = ESignDBServiceUtil.eSignAppCfgService.queryOriginalOne("id",
        new QFilter("number", "=", appNumber));
    return dynamicObject.getLong("id");
  }

  public static String getCorporateNumber(String appNumber) {
    DynamicObject[] corporateDyns = ESignDBServiceUtil.eSignAppCfgService.query(
        "corporate.number",
        new QFilter[] { new QFilter("number", "=", appNumber) });

    // Several rows may share the number; distinct keeps encounter order, so the first row's
    // corporate number is returned, for example rows A, A, B give A. No match returns an empty
    // string.
    if (ArrayUtils.isNotEmpty(corporateDyns)) {
      return Arrays.stream(corporateDyns)
          .map(item -> item.getString("corporate.number")).distinct()
          .toArray(String[]::new)[0];
    }

    return StringUtils.EMPTY;
  }

  /**
   * 根据应用配置编码查找企业ID
   */
  public static Long getCorpIdByAppNumber(String appNumber) {
    DynamicObject[] corporateDyns = ESignDBServiceUtil.eSignAppCfgService.query(
        "corporate.id",
        new QFilter[] { new QFilter("number", "=", appNumber) });

    // Same first-distinct rule as getCorporateNumber, but no match returns null instead of an
    // empty string.
    if (ArrayUtils.isNotEmpty(corporateDyns)) {
      return Arrays.stream(corporateDyns)
          .map(item -> item.getLong("corporate.id")).distinct().toArray(Long[]::new)[0];
    }

    return null;
  }

  /**
   * 根据应用配置id查找企业ID
   */
  public static Long getCorporateId(Long configId) {
    DynamicObject[] corporateDyns = ESignDBServiceUtil.eSignAppCfgService.query("corporate.id",
            new QFilter[] { new QFilter("id", "=", configId) });
    // An unknown configId yields no rows and returns null.
    if (ArrayUtils.isNotEmpty(corporateDyns)) {
      return Arrays.stream(corporateDyns).map(item -> item.getLong("corporate.id")).distinct()
              .toArray(Long[]::new)[0];
    }

    return null;
  }

  public static Long getFddCorpIdByAppId(String appId) {
    // 法大大服务商ID
    QFilter fddSpIdQFilter = HRQFilterHelper.buildEql("esignsp", ESignSPMgrUtil.FADADA_MASTER_ID);
    QFilter appIdQFilter = HRQFilterHelper.buildEql("appid", appId);
    QFilter enableQFilter = HRQFilterHelper.buildEnable();

    DynamicObject corporateDyn = ESignDBServiceUtil.eSignAppCfgService.queryOriginalOne(
        "corporate.id",
        new QFilter[] { fddSpIdQFilter, appIdQFilter, enableQFilter });

    if (ObjectUtils.isEmpty(corporateDyn)) {
      return null;
    }

    return corporateDyn.getLong("corporate.id");
  }

  /**
   * 根据参数信息获取有效配置应用编码信息
   */
  public static String getEnableAppNumber(String appId, Object spId) {
    // Disabled configurations are excluded, so a disabled app yields an empty string just like an
    // unknown one.
    DynamicObject appCfgDyn = ESignDBServiceUtil.eSignAppCfgService.queryOriginalOne("number",
        new QFilter[] { new QFilter("appid", "=", appId),
            new QFilter("esignsp", "=", spId),
            HRQFilterHelper.buildEnable() });

    if (ObjectUtils.isNotEmpty(appCfgDyn)) {
      return appCfgDyn.getString("number");
    }

    return StringUtils.EMPTY;
  }

  public static Set<Long> getCorporateIdsByTempSPId(String tempRelSpId) {
    DynamicObject[] corporateDyns = ESignDBServiceUtil.eSignAppCfgService.query("corporate.id",
            new QFilter[]{HRQFilterHelper.buildEql("temprelspid", tempRelSpId)});

    // Collected into a set, so a corporate held by several configurations appears once; no match
    // gives an empty HashSet.
    if (ArrayUtils.isNotEmpty(corporateDyns)) {
      return Arrays.stream(corporateDyns).map(item -> item.getLong("corporate.id"))
              .collect(Collectors.toSet());
    }

    return new HashSet<>(0);
  }

  public static Set<Long> getCorporateIdsBySPId(Long spId) {
    DynamicObject[] corporateDyns = ESignDBServiceUtil.eSignAppCfgService.query("corporate.id",
            new QFilter[]{HRQFilterHelper.buildEql("esignsp", spId)});

    // Same set rule as getCorporateIdsByTempSPId, but filtered on the esignsp field instead of
    // temprelspid.
    if (ArrayUtils.isNotEmpty(corporateDyns)) {
      return Arrays.stream(corporateDyns).map(item -> item.getLong("corporate.id"))
              .collect(Collectors.toSet());
    }

    return new HashSet<>(0);
  }

}
