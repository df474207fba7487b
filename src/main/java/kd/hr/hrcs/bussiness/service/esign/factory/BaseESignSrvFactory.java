/*
 * Resolves and caches the service objects of one e-sign provider and subject. Both constructors
 * fix the app info and a map from service interface name to implementation class name. Each getter
 * then goes through getInstance, which returns the object cached in the inherited serviceMap or
 * builds it by reflection from that map. It then checks the object, hands it the shared Config and
 * caches it. The Config is built lazily from a generic type of the initiate-sign-task
 * implementation and cached in the same serviceMap, so that implementation must be registered
 * before any other registered service can be configured.
 */
package kd.hr.hrcs.bussiness.service.esign.factory;

import java.lang.reflect.ParameterizedType;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.ReflectUtil;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.hr.hrcs.bussiness.service.esign.api.AcrossCorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.api.BaseService;
import kd.hr.hrcs.bussiness.service.esign.api.BatchInitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CallBackEvent;
import kd.hr.hrcs.bussiness.service.esign.api.CancelSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.Config;
import kd.hr.hrcs.bussiness.service.esign.api.CorpSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealCUD;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.api.DisuseSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.DownLoadSignFile;
import kd.hr.hrcs.bussiness.service.esign.api.InitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.ObtainSignLink;
import kd.hr.hrcs.bussiness.service.esign.api.QuerySignTask;
import kd.hr.hrcs.bussiness.service.esign.api.RemindSignTask;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.enu.ServiceEnum;
import kd.hr.hrcs.bussiness.service.esign.util.ESignSPMgrUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 电子签---默认服务工厂
 */
public class BaseESignSrvFactory extends ESignSrvFactory {

    /**
     * 服务商
     */
    private final String spId;
    /**
     * 商户id
     */
    private final String corporateId;
    /**
     * 服务商提供的应用id
     */
    private final String appId;
    /**
     * 服务商提供的秘钥
     */
    private final String appSecret;
    /**
     * 服务商接口域名
     */
    private final String serverUrl;
    /**
     * 当前服务商配置信息
     */
    private final ESignAppInfo eSignAppInfo;
    /**
     * 服务接口名与实现类名的映射
     */
    private final Map<String, String> instanceMap;

    /**
     * Takes every connection field from the given app info. The interface-to-class map is stored
     * by reference, not copied.
     */
    public BaseESignSrvFactory(ESignAppInfo eSignAppInfo, Map<String, String> instanceMap) {
        this.spId = eSignAppInfo.getSpId();
        this.corporateId = eSignAppInfo.getCorporateId();
        this.eSignAppInfo = eSignAppInfo;
        this.appId = eSignAppInfo.getAppId();
        this.appSecret = eSignAppInfo.getAppSecret();
        this.serverUrl = eSignAppInfo.getServerUrl();
        this.instanceMap = instanceMap;
    }

    /**
     * 按服务商和主体读取配置构造工厂
     *
     * @param spId        服务商
     * @param corporateId 主体或商户id
     */
    public BaseESignSrvFactory(String spId, String corporateId) {
        // Loads the app info and class map for this provider and subject. Both ids must be decimal
        // long text, or Long.parseLong throws NumberFormatException. spId and corporateId are kept
        // as passed, while the other connection fields come from the loaded app info.
        Pair<ESignAppInfo, Map<String, String>> eSignSPAppCfg = ESignSPMgrUtil.fetchESignSPCfg(Long.parseLong(spId), Long.parseLong(corporateId));
        this.spId = spId;
        this.corporateId = corporateId;
        this.eSignAppInfo = eSignSPAppCfg.getLeft();
        this.appId = eSignAppInfo.getAppId();
        this.appSecret = eSignAppInfo.getAppSecret();
        this.serverUrl = eSignAppInfo.getServerUrl();
        this.instanceMap = eSignSPAppCfg.getRight();
    }

    /**
     * 初始化配置，配置类取自发起签署实现类父类的第一个泛型参数
     */
    @Override
    public Config getConfig() {
        // The Config shares serviceMap with the services under this fixed key rather than an
        // interface name, so clearSrvCache drops it along with them.
        String key = "BaseESignSrvFactory#initConfig";
        Config instance = (Config) serviceMap.get(key);
        if (instance == null) {
            // getInstance skips setConfig for this one service, so this call does not loop back
            // into getConfig. checkService throws when no class is registered for it.
            InitiateSignTask instanceInitiateSignTask = (InitiateSignTask) getInstance(ServiceEnum.INITIATE_SIGN_TASK);
            checkService(ServiceEnum.INITIATE_SIGN_TASK, instanceInitiateSignTask);
            // The implementation's direct superclass must be a parameterized type whose first
            // argument is a plain class, or these casts throw ClassCastException. For example, an
            // implementation extending Base<XConfig, ...> yields XConfig, which is then
            // constructed with eSignAppInfo.
            ParameterizedType pt = (ParameterizedType) instanceInitiateSignTask.getClass().getGenericSuperclass();
            Class<?> actualTypeArgument = (Class<?>) pt.getActualTypeArguments()[0];
            String serviceName = actualTypeArgument.getName();
            instance = (Config) ReflectUtil.newInstance(serviceName, eSignAppInfo);
            serviceMap.put(key, instance);
        }
        return instance;
    }

    /**
     * 获取跨主体授权服务
     */
    @Override
    public AcrossCorporateAuth getAcrossCorporateAuth() {
        // Returns null when instanceMap has no class for this interface, since getInstance only
        // checks objects it actually tried to create; the same holds for the other plain getters.
        return (AcrossCorporateAuth) getInstance(ServiceEnum.ACROSS_CORPORATE_AUTH);
    }

    /**
     * 查询签章
     */
    @Override
    public CorporateSealQuery getCorporateSealQuery() {
        return (CorporateSealQuery) getInstance(ServiceEnum.CORPORATE_SEAL_QUERY);
    }

    /**
     * 操作签章实现类
     */
    @Override
    public CorporateSealCUD getCorporateSealCUD() {
        return (CorporateSealCUD) getInstance(ServiceEnum.CORPORATE_SEAL_CUD);
    }

    @Override
    public CorporateAuth getCorporateAuth() {
        return (CorporateAuth) getInstance(ServiceEnum.CORPORATE_AUTH);
    }

    @Override
    public InitiateSignTask getInitiateSignTask() {
        // Unlike the other getters, this one throws when nothing is registered. setConfig runs
        // here because getInstance leaves this service without a Config.
        InitiateSignTask instance = (InitiateSignTask) getInstance(ServiceEnum.INITIATE_SIGN_TASK);
        checkService(ServiceEnum.INITIATE_SIGN_TASK, instance);
        ((BaseService) instance).setConfig(getConfig());
        return instance;
    }

    @Override
    public ObtainSignLink getObtainSignLink() {
        return (ObtainSignLink) getInstance(ServiceEnum.OBTAIN_SIGN_LINK);
    }

    @Override
    public CorpSignTask getCorpSignTask() {
        return (CorpSignTask) getInstance(ServiceEnum.CORP_SIGN_TASK);
    }

    @Override
    public QuerySignTask getQuerySignTask() {
        return (QuerySignTask) getInstance(ServiceEnum.QUERY_SIGN_TASK);
    }

    @Override
    public RemindSignTask getRemindSignTask() {
        return (RemindSignTask) getInstance(ServiceEnum.REMIND_SIGN_TASK);
    }

    /**
     * 下载签署文件
     */
    @Override
    public DownLoadSignFile getDownLoadSignFile() {
        return (DownLoadSignFile) getInstance(ServiceEnum.DOWNLOAD_SIGN_FILE);
    }

    @Override
    public BatchInitiateSignTask getBatchInitiateSignTask() {
        return (BatchInitiateSignTask) getInstance(ServiceEnum.BATCH_INITIATE_SIGN_TASK);
    }

    /**
     * 撤销签署任务
     */
    @Override
    public CancelSignTask getCancelSignTask() {
        return (CancelSignTask) getInstance(ServiceEnum.CANCEL_SIGN_TASK);
    }

    @Override
    public DisuseSignTask getDisuseSignTask() {
        return (DisuseSignTask) getInstance(ServiceEnum.DISUSE_SIGN_TASK);
    }

    @Override
    public CallBackEvent getCallBackEvent() {
        return (CallBackEvent) getInstance(ServiceEnum.CALLBACK_EVENT);
    }

    /**
     * Services are cached per interface name, so each is created at most once per factory until
     * serviceMap is cleared. A blank or missing class name leaves instance null, and nothing is
     * cached, so the next call looks the name up again.
     */
    private <T> T getInstance(ServiceEnum serviceEnum) {
        String interFaceName = serviceEnum.getInterFace();
        T instance = (T) serviceMap.get(interFaceName);
        if (instance == null) {
            String clazz = instanceMap.get(interFaceName);
            if (StringUtils.isNotBlank(clazz)) {
                // If newInstance yields null, checkService throws before anything is cached.
                instance = (T) ReflectUtil.newInstance(clazz);
                checkService(serviceEnum, instance);
                // Skipping INITIATE_SIGN_TASK breaks the cycle getConfig ->
                // getInstance(INITIATE_SIGN_TASK) -> getConfig. That service receives its Config
                // in getInitiateSignTask instead.
                if (serviceEnum != ServiceEnum.INITIATE_SIGN_TASK) {
                    ((BaseService) instance).setConfig(getConfig());
                }
                serviceMap.put(interFaceName, instance);
            }
        }
        return instance;
    }

    /**
     * The message names the service and the class name registered for its interface, which is null
     * when none is registered.
     */
    private void throwClassErrException(ServiceEnum serviceEnum) {
        throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("当前电子签服务【%1$s】初始化失败，请检查实现类【%2$s】是否正确。", HrcsBusinessRes.BaseESignSrvFactory_1.resId(), "hrmp-hrcs-business"), serviceEnum.getSrvName(), instanceMap.get(serviceEnum.getInterFace())));
    }

    private void throwSrvNotImpl(ServiceEnum serviceEnum) {
        throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("当前电子签服务【%s】还未维护该服务商服务类注册配置，请先到菜单【HR通用服务>HR电子签管理平台>电子签服务商】点击相应服务商编码，进入配置页面完成维护电子签服务类注册配置信息再进行相关操作。", HrcsBusinessRes.BaseESignSrvFactory_2.resId(), "hrmp-hrcs-business"), serviceEnum.getSrvName()));
    }

    /**
     * Does nothing for a non-null instance. For null it always throws: the not-registered message
     * when serviceEnum.isMust() is true, the class-error message otherwise.
     */
    private <T> void checkService(ServiceEnum serviceEnum, T instance) {
        if (instance == null) {
            if (serviceEnum.isMust()) {
                throwSrvNotImpl(serviceEnum);
            } else {
                throwClassErrException(serviceEnum);
            }
        }
    }

    /**
     * spId and corporateId are whatever the constructor stored. The remaining accessors return
     * values copied from eSignAppInfo at construction.
     */
    public String getSpId() {
        return spId;
    }

    public String getCorporateId() {
        return corporateId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public ESignAppInfo geteSignAppInfo() {
        return eSignAppInfo;
    }

}
