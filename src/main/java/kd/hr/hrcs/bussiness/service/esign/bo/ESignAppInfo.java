/*
 * Holds one signing application's platform settings as final fields, plus an extension map whose
 * contents can change. Instances are made only through the static build factory. Config reads
 * every field from it once at construction and keeps a reference to the same extension map, so
 * extensions added here later are still seen through Config.
 */
package kd.hr.hrcs.bussiness.service.esign.bo;

import java.util.HashMap;
import java.util.Map;

/**
 * 签署应用信息
 */
public class ESignAppInfo {
    //配置ID
    private final String configId;
    //合作方ID
    private final String spId;
    //企业ID
    private final String corporateId;


    /**
     * 第三方公司ID
     */
    private final String thirdCorpId;

    //应用ID
    private final String appId;
    //密钥
    private final String appSecret;
    //请求地址
    private final String serverUrl;
    //扩展参数
    private final Map<String, String> extParam = new HashMap<>(4);
    //配置时间戳

    private final Long cfgDateTime;

    /**
     * Parameters are not in field order: configId comes seventh, after thirdCorpId, and build
     * passes them in this same order.
     */
    private ESignAppInfo(String spId, String corporateId, String appId, String appSecret,
                         String serverUrl, String thirdCorpId, String configId, Long cfgDateTime) {
        this.spId = spId;
        this.corporateId = corporateId;
        this.appId = appId;
        this.appSecret = appSecret;
        this.serverUrl = serverUrl;
        this.thirdCorpId = thirdCorpId;
        this.configId = configId;
        this.cfgDateTime = cfgDateTime;
    }

    public static ESignAppInfo build(String spId, String corporateId, String appId, String appSecret,
                                     String serverUrl, String thirdCorpId, String configId, Long cfgDateTime) {

        return new ESignAppInfo(spId, corporateId, appId, appSecret, serverUrl, thirdCorpId, configId, cfgDateTime);
    }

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

    /**
     * Returns the live map, not a copy, so a caller's changes alter this object's extension
     * parameters.
     */
    public Map<String, String> getExtParam() {
        return extParam;
    }

    /**
     * A repeated key replaces the earlier value, and the whole map is returned.
     */
    public Map<String, String> setExtParam(String key, String value) {
        this.extParam.put(key, value);
        return extParam;
    }

    /**
     * Entries in params overwrite existing entries with the same key, and a null params throws a
     * NullPointerException from HashMap.putAll.
     */
    public Map<String, String> setExtParams(Map<String, String> params) {
        this.extParam.putAll(params);
        return extParam;
    }

    public String getConfigId() {
        return configId;
    }

    public Long getCfgDateTime() {
        return cfgDateTime;
    }

    public String getThirdCorpId() {
        return thirdCorpId;
    }
}
