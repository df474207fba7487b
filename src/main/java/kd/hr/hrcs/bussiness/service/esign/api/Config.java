/*
 * Holds the connection settings a signing platform client needs, read once from an ESignAppInfo in
 * the constructor. Subclasses turn these settings into a client configuration through initConfig.
 * After construction only mode and the public eSignAppInfo field can change, and mode starts as
 * "single".
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import java.util.Map;

import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;

/**
 * 平台对接配置抽象
 */
public abstract class Config {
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
    private final Map<String, String> extParam;

    //模式
    private String mode = "single";

    //签署应用信息
    public ESignAppInfo eSignAppInfo;

    /**
     * A null eSignAppInfo throws a NullPointerException at the first getter call. extParam is not
     * copied: it is the same map ESignAppInfo.getExtParam returns, so later setExtParam calls on
     * that object show up through getExtParam here.
     */
    public Config(ESignAppInfo eSignAppInfo) {
        this.configId = eSignAppInfo.getConfigId();
        this.spId = eSignAppInfo.getSpId();
        this.corporateId = eSignAppInfo.getCorporateId();
        this.appId = eSignAppInfo.getAppId();
        this.appSecret = eSignAppInfo.getAppSecret();
        this.serverUrl = eSignAppInfo.getServerUrl();
        this.thirdCorpId = eSignAppInfo.getThirdCorpId();
        this.extParam = eSignAppInfo.getExtParam();
        this.eSignAppInfo=eSignAppInfo;
    }

    /**
     * 初始化配置
     * @return 请求客户端的配置信息
     */
    public abstract <T> T initConfig();

    public String getConfigId() {
        return configId;
    }

    public String getSpId() {
        return spId;
    }

    public String getCorporateId() { return corporateId; }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public Map<String, String> getExtParam() {
        return extParam;
    }

    public ESignAppInfo geteSignAppInfo() {return eSignAppInfo;}

    public String getMode() {
        return mode;
    }

    /**
     * No check is made on the value, so any string, including null, replaces the "single" default.
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getThirdCorpId() {
        return thirdCorpId;
    }
}
