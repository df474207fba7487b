/*
 * Declares the set of e-sign services a provider factory must supply, plus two caches. A static
 * factoryMap holds one factory per class name; getOrcCreate creates it by reflection and replaces
 * it when a reload is requested. Each factory instance also owns a serviceMap, which subclasses
 * use to keep service objects and their shared configuration between calls. clearSrvCache empties
 * that per-instance map so later getters rebuild their objects.
 */
package kd.hr.hrcs.bussiness.service.esign.factory;

import java.util.HashMap;
import java.util.Map;

import kd.hr.hbp.common.util.ReflectUtil;
import kd.hr.hrcs.bussiness.service.esign.api.AcrossCorporateAuth;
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

/**
 * 电子签---服务工厂
 */
public abstract class ESignSrvFactory {

    /**
     * 获取电子签服务工厂
     * @param clazz class
     * @return 电子签服务工厂
     */
    public static ESignSrvFactory getOrcCreate(Class<? extends ESignSrvFactory> clazz){
        // Returns the cached factory if there is one, without forcing a rebuild.
        return getOrcCreate(clazz,false);
    }
    /**
     * 获取电子签服务工厂
     *
     * @param clazz      class
     * @param isReloadSrv 是否强制重新创建工厂
     * @return 电子签服务工厂
     */
    public static ESignSrvFactory getOrcCreate(Class<? extends ESignSrvFactory> clazz,boolean isReloadSrv) {
        // Keys by the fully qualified class name, so this overload and the String overload share
        // entries: getOrcCreate(X.class) and getOrcCreate(X.class.getName()) return the same
        // cached factory.
        String serviceName = clazz.getName();
        ESignSrvFactory ins = factoryMap.get(serviceName);
        // With isReloadSrv true, every call creates a new factory that replaces the cached one. A
        // caller still holding the old factory keeps its old serviceMap.
        if (null == ins || isReloadSrv) {
            ins = (ESignSrvFactory) ReflectUtil.newInstance(clazz);
            factoryMap.put(serviceName, ins);
        }
        return ins;
    }
    /**
     * 获取电子签服务工厂
     * @param serviceName 服务类名称
     * @return 电子签服务工厂
     */
    public static ESignSrvFactory getOrcCreate(String serviceName){
        return getOrcCreate(serviceName,false);
    }
    /**
     * 获取电子签服务工厂
     * @param serviceName 服务类名称
     * @param isReloadSrv 是否强制重新创建工厂
     * @return 电子签服务工厂
     */
    public static ESignSrvFactory getOrcCreate(String serviceName,boolean isReloadSrv) {
        // Same caching as the Class overload, but ReflectUtil creates the class from its name.
        ESignSrvFactory ins = factoryMap.get(serviceName);
        if (null == ins || isReloadSrv) {
            ins = (ESignSrvFactory) ReflectUtil.newInstance(serviceName);
            factoryMap.put(serviceName, ins);
        }
        return ins;
    }



    /**
     * 初始化配置
     */
    public abstract Config getConfig();

    /**
     * 授权实现类
     */
    public abstract CorporateAuth getCorporateAuth();
    /**
     * 查询签章
     */
    public abstract CorporateSealQuery getCorporateSealQuery();
    /**
     * 操作签章实现
     */
    public abstract CorporateSealCUD getCorporateSealCUD();

    /**
     * 获取跨主体授权服务
     */
    public abstract AcrossCorporateAuth getAcrossCorporateAuth();

    /**
     * 发起实名签署接口
     */
    public abstract InitiateSignTask getInitiateSignTask();

    /**
     * 通过流程多方签署人【获取合同签署链接】
     */
    public abstract ObtainSignLink getObtainSignLink();

    /**
     * 企业静默发起签署接口
     */
    public abstract CorpSignTask getCorpSignTask();

    /**
     * 查询签署任务
     */
    public abstract QuerySignTask getQuerySignTask();

    /**
     * 催办签署任务
     */
    public abstract RemindSignTask getRemindSignTask();

    /**
     * 下载签署文件
     */
    public abstract DownLoadSignFile getDownLoadSignFile();

    /**
     * 批量发起签署任务
     */
    public abstract BatchInitiateSignTask getBatchInitiateSignTask();

    /**
     * 撤销签署任务
     */
    public abstract CancelSignTask getCancelSignTask();

    /**
     * 作废签署任务
     */
    public abstract DisuseSignTask getDisuseSignTask();

    /**
     * 签署回调事件
     */
    public abstract CallBackEvent getCallBackEvent();

    /**
     * Static, so one map serves every subclass, keyed by class name.
     */
    protected static Map<String, ESignSrvFactory> factoryMap = new HashMap<>();

    /**
     * 用于存储具体服务；<br>
     * 服务接口名：服务实例；
     */
    protected Map<String, Object> serviceMap = new HashMap<>();

    /**
     * Package-private read of the flag set by setSysPreset, which is false unless set.
     */
    boolean isSysPreset() {
        return isSysPreset;
    }

    /**
     * 默认非系统内置，如果是系统用的可以传递此参数
     * @param sysPreset 是否系统内置
     */
    public void setSysPreset(boolean sysPreset) {
        isSysPreset = sysPreset;
    }

    private boolean isSysPreset = false;

    /**
     * 用于指定是否需要重载服务对象
     */
    private boolean isReloadSrv = false;

    /**
     * This instance flag is separate from the isReloadSrv argument of getOrcCreate, which does not
     * read it.
     */
    public boolean isReloadSrv() {
        return isReloadSrv;
    }

    public void setReloadSrv(boolean reloadSrv) {
        isReloadSrv = reloadSrv;
    }

    /**
     * Drops every cached service and, in BaseESignSrvFactory, the cached Config too. The next
     * getter call then rebuilds from the class map.
     */
    public void clearSrvCache(){
        serviceMap.clear();
    }
}
