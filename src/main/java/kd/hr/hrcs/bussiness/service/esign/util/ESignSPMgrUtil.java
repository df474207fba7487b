/*
 * Helpers for e-signature provider records. They hold the ids of two providers and test for them,
 * and they run an online debug that checks each registered service plugin and shows the results in
 * a dialog. They also look up provider records through ESignDBServiceUtil.eSignSPMgrService by
 * primary key, number or enabled status. Lookups by key go through getSPDyn, which throws
 * KDBizException when no record exists, so callers get a loaded record or an exception.
 * fetchESignSPCfg pairs the interface-to-plugin map from "entryentity" with the app settings that
 * ESignAppCfgUtil returns for a provider and corporate id.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.ReflectUtil;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignSPMgrEditPage;
import kd.hr.hrcs.bussiness.service.esign.enu.ServiceEnum;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ESignSPMgrUtil implements ESignSPMgrEditPage {

    private static final Log LOGGER = LogFactory.getLog(ESignSPMgrUtil.class);

    /**
     * 法大大(云之家版)
     */
    public static final long CLOUD_FADADA_MASTER_ID = 1732814414484112384L;

    /**
     * 法大大
     */
    public static final long FADADA_MASTER_ID = 1732802837861139456L;

    /**
     * 忽略应用配置获取逻辑的厂商主键
     */
    public static final Set<Long> ignoreAppCfgApp = new HashSet<>();

    static {
        // Seeded at class load, so CLOUD_FADADA_MASTER_ID is in the set before any
        // registerIgnoreAppCfgApp call adds more ids.
        ignoreAppCfgApp.add(CLOUD_FADADA_MASTER_ID);
    }

    /**
     * 注册忽略应用配置的厂商信息
     *
     */
    public static void registerIgnoreAppCfgApp(Long spPkId) {
        // The field is a HashSet, so registering an id that is already present leaves the set
        // unchanged.
        ignoreAppCfgApp.add(spPkId);
    }


    /**
     * 处理在线调试的业务
     */
    public static void doDebug(String name, DynamicObjectCollection entryEntitys, IFormView view) {

        boolean isFddCloud;
        // In a list view only the first selected row's primary key is read, so at least one row
        // must be selected. In a form the "id" value of the current model is used.
        if (view instanceof ListView) {
            BillList billList = (BillList) view.getControl("billlistap");
            Object[] primaryKeyValues = billList.getSelectedRows().getPrimaryKeyValues();
            isFddCloud = isFddCloud((Long) primaryKeyValues[0]);
        } else {
            isFddCloud = isFddCloud(view.getModel());
        }

        // The cloud provider stops here with a tip notification, and no debug dialog is opened.
        if (isFddCloud) {
            view.showTipNotification(String.format(Locale.ROOT, ResManager.loadKDString("%s不支持在线调试。",
                    HrcsBusinessRes.ESignSPMgrUtil_1.resId(), "hrmp-hrcs-business", new Object[0]), name));
            return;
        }

        // LinkedHashMap keeps row order for the dialog. A repeated srvname overwrites the earlier
        // result but keeps its first position.
        Map<String, Boolean> debugResult = new LinkedHashMap<>(14);
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject entryEntity = (DynamicObject) entryEntitys.get(i);
            String mustFlag = entryEntity.getString("mustflag"); // 是否必须，0：否、1：是
            String plugin = entryEntity.getString("plugin");
            String srvName = entryEntity.getLocaleString("srvname").getLocaleValue();
            // Rows that are neither mandatory nor given a plugin stay true, so they count as
            // passed.
            debugResult.put(srvName, true); // 默认视为调试通过

            // For example, mustflag "0" with a blank plugin stays true. Mustflag "1" with a blank
            // plugin becomes false. Any row with a plugin goes on to the reflection check.
            if ("1".equals(mustFlag) || StringUtils.isNotBlank(plugin)) { // 如果是必须的 或者 已经填了插件
                String interfaceClas = entryEntity.getString("interface");
                if (StringUtils.isBlank(plugin)) {
                    debugResult.put(srvName, false);
                } else {
                    try {
                        // A row passes only if the plugin class can be instantiated by reflection
                        // and ServiceEnum maps the interface name to a class the instance is
                        // assignable to. A null mapping or any exception records false.
                        Object obj = ReflectUtil.newInstance(plugin);
                        Class classByInterFace = ServiceEnum.findClassByInterFace(interfaceClas);
                        if (classByInterFace == null || !classByInterFace.isAssignableFrom(obj.getClass())) {
                            debugResult.put(srvName, false);
                        }
                    } catch (Exception e) {
                        debugResult.put(srvName, false);
                    }
                }
            }
        }

        showDebugResult(name, debugResult, view);
    }

    /**
     * 显示在线调试组件信息
     *
     */
    private static void showDebugResult(String spName, Map<String, Boolean> debugResult, IFormView view) {
        // Opens hrcs_esigndebug as a modal, view-only form. The provider name and the results go
        // in as custom parameters, the results as a JSON string such as
        // {"srvA":true,"srvB":false}.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrcs_esigndebug");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.VIEW);
        Map<String, Object> customParams = showParameter.getCustomParams();
        customParams.put("spname", spName);
        customParams.put("results", JSON.toJSONString(debugResult));
        view.showForm(showParameter);
    }

    /**
     * 是否法大大
     *
     */
    public static boolean isFdd(long pkId) {
        return FADADA_MASTER_ID == pkId;
    }

    /**
     * 是否法大大（云之家）
     *
     */
    public static boolean isFddCloud(IDataModel model){
        // The model's "id" value is cast to long, so it must be a non-null Long.
        return isFddCloud((long) model.getValue("id"));
    }

    /**
     * 是否法大大（云之家）
     *
     */
    public static boolean isFddCloud(long pkId){
        return CLOUD_FADADA_MASTER_ID == pkId;
    }

    public static boolean onlineSPIsFddCloud() {

        DynamicObject onlineESignSP = getOnlineESignSP();
        // Returns true both when no enabled provider exists and when the enabled one is the cloud
        // provider.
        return onlineESignSP == null || isFddCloud((Long) onlineESignSP.getPkValue());
    }
    /**
     * 获取在线的电子签厂商
     *
     */
    public static DynamicObject getOnlineESignSP() {
        // A null result here is treated by onlineSPIsFddCloud and getOnlineESignSPThrowNonExist as
        // no enabled provider.
        return ESignDBServiceUtil.eSignSPMgrService.loadDynamicObject(HRQFilterHelper.buildEnable());
    }

    /**
     *
     * 获取在线的电子签厂商，如果连一个都没有，直接抛出提示信息
     */
    public static DynamicObject getOnlineESignSPThrowNonExist(){
        DynamicObject eSignOnlineSpDyn = ESignSPMgrUtil.getOnlineESignSP();
        if (eSignOnlineSpDyn == null) {
            throw new KDBizException(ResManager.loadKDString("当前电子签服务还未维护电子签参数配置信息，请先到菜单【HR通用服务>HR电子签管理平台>电子签参数配置】完成维护电子签参数配置信息再进行相关操作。",
                    HrcsBusinessRes.ESignSPMgrUtil_2.resId(), "hrmp-hrcs-business", new Object[0]));
        }
        return eSignOnlineSpDyn;
    }

    /**
     * 获取电子签厂商各服务类的配置信息
     *
     */
    public static Map<String, String> getESignSPSrvClazzInfos(Object eSignSPPkId) {

        DynamicObject spDyn = getSPDyn(eSignSPPkId);
        checkSPExist(eSignSPPkId, spDyn);

        // Each "entryentity" row registers one service, holding an interface name and the plugin
        // class name that implements it.
        DynamicObjectCollection eSignSPSrvClazzs = spDyn.getDynamicObjectCollection("entryentity");
        if (eSignSPSrvClazzs == null) {
            throw new KDBizException(ResManager.loadKDString("厂商服务类注册信息不存在，请检查参数是否正确。",
                    HrcsBusinessRes.ESignSPMgrUtil_3.resId(), "hrmp-hrcs-business", new Object[0]));
        }

        // Collectors.toMap throws IllegalStateException when two rows share an interface name and
        // NullPointerException when a plugin value is null.
        return eSignSPSrvClazzs.stream().collect(Collectors.toMap(it -> it.getString("interface"), it -> it.getString("plugin")));
    }

    /**
     * 获取电子签厂商的应用信息
     *
     */
    public static DynamicObjectCollection getESignSPAppInfos(Object eSignSPPkId) {

        DynamicObject spDyn = getSPDyn(eSignSPPkId);
        checkSPExist(eSignSPPkId, spDyn);

        // "entryentity1" holds the provider's app rows, returned with enabled and disabled rows
        // together.
        return spDyn.getDynamicObjectCollection("entryentity1");
    }

    /**
     * 获取电子签厂商启用的应用信息
     */
    public static DynamicObjectCollection getESignSPEnableAppInfos(Object eSignSPPkId){

        // The record loads only when this id has at least one app row with enable1 "1". Otherwise
        // the method returns null rather than an empty collection.
        DynamicObject spDyn = ESignDBServiceUtil.eSignSPMgrService.loadDynamicObject(new QFilter[]{
                new QFilter("id", "=", eSignSPPkId),
                new QFilter("entryentity1.enable1", "=", "1")
        });
        if (ObjectUtils.isEmpty(spDyn)){
            return null;
        }

        DynamicObjectCollection dyns = spDyn.getDynamicObjectCollection("entryentity1");
        // Rows whose enable1 is not "1" are removed from the returned collection, so callers see
        // only enabled apps.
        dyns.removeIf(item -> !"1".equals(item.getString("enable1")));
        return dyns;
    }


    public static Pair<ESignAppInfo, Map<String, String>> fetchESignSPCfg(Long eSignSPPkId, Long corporateId) {

        // 1、获取厂商各服务类的配置信息
        DynamicObject spDyn = getSPDyn(eSignSPPkId);
        checkSPExist(eSignSPPkId, spDyn);

        // The rows read here are the same "entryentity" service registrations that
        // getESignSPSrvClazzInfos reads.
        DynamicObjectCollection eSignSPSrvClazzs = spDyn.getDynamicObjectCollection("entryentity");
        if (eSignSPSrvClazzs == null) {
            LOGGER.warn("服务类注册信息不存在。eSignSPPkId={}", eSignSPPkId);
            throw new KDBizException(ResManager.loadKDString("当前厂商服务类注册信息不存在，请检查参数是否正确。",
                    HrcsBusinessRes.ESignSPMgrUtil_3.resId(), "hrmp-hrcs-business", new Object[0]));
        }

        // Built the same way as in getESignSPSrvClazzInfos, with the same duplicate-key and
        // null-value behaviour of toMap.
        Map<String, String> instanceMap = eSignSPSrvClazzs.stream().collect(Collectors.toMap(it -> it.getString("interface"), it -> it.getString("plugin")));

        // 2、获取厂商应用配置信息
        ESignAppInfo eSignSPAppInfo = ESignAppCfgUtil.obtainESignSPAppInfo(eSignSPPkId, corporateId);

        // The left side is the app info and the right side is the interface-to-plugin map.
        return Pair.of(eSignSPAppInfo, instanceMap);
    }


    private static DynamicObject getSPDyn(Object eSignSPPkId) {
        // queryOne loads the full record by primary key. checkSPExist turns a missing record into
        // a KDBizException and logs a warning.
        DynamicObject spDyn = ESignDBServiceUtil.eSignSPMgrService.queryOne(eSignSPPkId);
        checkSPExist(eSignSPPkId, spDyn);
        return spDyn;
    }

    private static void checkSPExist(Object eSignSPPkId, DynamicObject spDyn) {
        // Only a null record fails. Callers rely on this to receive a non-null provider.
        if (spDyn == null) {
            LOGGER.warn("厂商信息不存在。eSignSPPkId={}", eSignSPPkId);
            throw new KDBizException(ResManager.loadKDString("未查到厂商信息，请检查参数是否正确。",
                    HrcsBusinessRes.ESignSPMgrUtil_4.resId(), "hrmp-hrcs-business", new Object[0]));
        }
    }


    public static Long getSpId(String spNumber) {
        // Only the "id" column is selected, using the provider number as the filter.
        DynamicObject dynamicObject = ESignDBServiceUtil.eSignSPMgrService.queryOriginalOne("id",
                new QFilter("number", "=", spNumber));
        return  dynamicObject.getLong("id");
    }

    public static String getSpName(Object eSignSPPkId) {
        DynamicObject spDyn = getSPDyn(eSignSPPkId);
        checkSPExist(eSignSPPkId, spDyn);
        return spDyn.getString("name");
    }

    public static String getCorpName(Object corporateId) {

        // The name is read from the legal-entity record, and a missing record throws
        // KDBizException after a warning is logged.
        DynamicObject corpDyn = ESignDBServiceUtil.hbssLawentityService.queryOne(corporateId);
        if (corpDyn == null) {
            LOGGER.warn("法律实体（企业）信息不存在。corporateId={}", corporateId);
            throw new KDBizException(ResManager.loadKDString("未查到企业信息，请检查参数是否正确。",
                    HrcsBusinessRes.ESignSPMgrUtil_5.resId(), "hrmp-hrcs-business", new Object[0]));
        }

        return corpDyn.getString("name");
    }

    public static Set<String> getExistAppESignSP(){
        // Selects providers whose app entry is not null and returns their ids as strings. When
        // none match it returns null, not an empty set.
        DynamicObject[] eSignSPMgrDyn = ESignDBServiceUtil.eSignSPMgrService.query(new QFilter[]{
                QFilter.isNotNull("entryentity1")
        });

        if (ArrayUtils.isNotEmpty(eSignSPMgrDyn)){
            return Arrays.stream(eSignSPMgrDyn).map(item->item.getString("id")).collect(Collectors.toSet());
        }

        return null;
    }

    public static Long getOnlineSpId(){
        // Uses the same enable filter as getOnlineESignSP but returns only the id, or null when no
        // enabled provider is found.
        DynamicObject eSignSPMgrDyn = ESignDBServiceUtil.eSignSPMgrService.queryOne(new QFilter[]{
            HRQFilterHelper.buildEnable()
        });

        if (ObjectUtils.isNotEmpty(eSignSPMgrDyn)){
            return eSignSPMgrDyn.getLong("id");
        }

        return null;
    }

}
