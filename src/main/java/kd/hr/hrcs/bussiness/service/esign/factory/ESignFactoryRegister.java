/*
 * Keeps one BaseESignSrvFactory per provider id and target subject id in a static Guava table, and
 * rebuilds an entry when the provider's configuration time changes. getESignFactory resolves the
 * subject actually used from the app info. It compares a configuration timestamp kept in the
 * shared "hrcs" app cache with the one the registered factory was built from, and re-registers on
 * a mismatch. Entries are created on first request and replaced on change.
 */
package kd.hr.hrcs.bussiness.service.esign.factory;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;

import org.apache.commons.lang3.ObjectUtils;

public class ESignFactoryRegister {

    private static final Log LOGGER = LogFactory.getLog(ESignFactoryRegister.class);
    //缓存超时时间
    private static final int CACHE_TIMEOUT = 24 * 60;

    /**
     * The row key is spId and the column key is the resolved subject id. The table is public and
     * getRegister returns it as-is, so callers can change entries directly.
     */
    public static final Table<String, String, BaseESignSrvFactory> factoryRegTable = HashBasedTable.create();

    public static Table<String, String, BaseESignSrvFactory> getRegister() {
        return factoryRegTable;
    }

    /**
     * 获取电子签工厂，配置更新时间变化时重新注册
     *
     * @param spId          服务商
     * @param corporateId   企业id
     * @return 电子签工厂
     */
    protected static BaseESignSrvFactory getESignFactory(String spId, String corporateId) {

        LOGGER.info("getESignFactory reqParams:spId={}  corporateId={}", spId, corporateId);

        //判断电子签是否失效
        ESignAppInfo eSignSPAppInfo = ESignAppCfgUtil.obtainESignSPAppInfo(Long.parseLong(spId), Long.parseLong(corporateId));
        // The factory is stored under the subject id from the app info, which can differ from the
        // requested corporateId, so requests for different subjects may share one factory.
        String targetCorpId = eSignSPAppInfo.getCorporateId();
        IHRAppCache ihrAppCache = HRAppCache.get("hrcs");
        String key = spId + ":" + targetCorpId;
        // When no time is cached for this pair, the current cfgDateTime from eSignSPAppInfo is
        // used instead.
        Long appUpdTime = ihrAppCache.get(key, Long.class);
        if (ObjectUtils.isEmpty(appUpdTime)) {
            LOGGER.info("esign cache invalid, refresh local cache.spId={}  targetCorpId={}", spId, targetCorpId);
            appUpdTime = eSignSPAppInfo.getCfgDateTime();
        }

        BaseESignSrvFactory baseESignSrvFactory = getBaseESignSrvFactory(spId, targetCorpId);
        // Example: the factory was built when cfgDateTime was 100 and the cache now holds 200, so
        // the entry is rebuilt and 200 is written back. With both values at 100, the cached
        // factory is returned as is.
        if (appUpdTime.compareTo(baseESignSrvFactory.geteSignAppInfo().getCfgDateTime()) == 0) {
            return baseESignSrvFactory;
        } else {
            LOGGER.info("esign cache change, refresh local cache.spId={} targetCorpId={}", spId, targetCorpId);
            // The new time is recorded before rebuilding so later calls compare against it.
            // CACHE_TIMEOUT is 24 * 60 = 1440 in the cache's own time unit.
            ihrAppCache.put(key, appUpdTime, CACHE_TIMEOUT);
            forceRegESignFactory(spId, targetCorpId);
        }
        // Reads the table again to return the factory that forceRegESignFactory just stored.
        return getBaseESignSrvFactory(spId, targetCorpId);
    }

    private static BaseESignSrvFactory getBaseESignSrvFactory(String spId, String corporateId) {
        BaseESignSrvFactory baseESignSrvFactory = factoryRegTable.get(spId, corporateId);
        if (baseESignSrvFactory == null) {
            // 没有指定工厂，默认使用标准电子签工厂
            return regESignFactory(spId, corporateId);
        } else {
            // 存在直接返回工厂信息
            return baseESignSrvFactory;
        }
    }

    /**
     * 注册电子签工厂(可重复注册)
     *
     * @param spId        服务商key
     * @param corporateId 商户id
     */
    private static BaseESignSrvFactory regESignFactory(String spId, String corporateId) {
        // Each call builds a new factory from the current configuration and overwrites any entry
        // for the same pair, which also discards that factory's cached services.
        BaseESignSrvFactory factory = new BaseESignSrvFactory(spId, corporateId);
        factoryRegTable.put(spId, corporateId, factory);
        return factory;
    }

    /**
     * 强制注册
     *
     * @param spId        服务商key
     * @param corporateId 商户id
     * @return 新注册的工厂
     */
    private static BaseESignSrvFactory forceRegESignFactory(String spId, String corporateId) {
        BaseESignSrvFactory baseESignSrvFactory = regESignFactory(spId, corporateId);
        return baseESignSrvFactory;
    }

}
