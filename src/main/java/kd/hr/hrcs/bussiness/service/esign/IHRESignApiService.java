package kd.hr.hrcs.bussiness.service.esign;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import kd.hr.hrcs.common.model.econtract.SignCloudReqParam;

/**
 * Every call returns a raw map of the server reply; callers read result keys themselves.
 */
public interface IHRESignApiService {

    /**
     * 上传合同模板
     *
     * @param appId
     *            应用id
     * @param appSecret
     *            应用秘钥
     * @param templateName
     *            模板名称
     * @param templateFileName
     *            模板文件名称
     * @return 上传后的合同模板id
     */
    @Deprecated
    Map<String, Object> uploadTemplate(String appId, String appSecret, String templateName, String templateFileName);

    /**
     * 获取个人用户移动端认证url
     *
     * @param accountId
     *            账户id
     * @param appId
     *            应用id
     * @param appSecret
     *            应用秘钥
     * @param personName
     *            个人用户名
     * @param mobile
     *            个人用户手机号
     * @param userCardType
     * @param userCardNumber
     * @param redirectUrl
     *            用户完成认证跳转地址
     * @param bizExendType
     *            业务拓展参数0、web认证；1、仅移动端个人认证，不跳转会返回认证序列号
     * @return 个人用户签署url
     */
    Map<String, Object> mobileAuthUrl(String accountId, String appId, String appSecret,  String personName,
                                      String mobile, String userCardType, String userCardNumber, String redirectUrl,  String bizExendType);

    /**
     * Without appId and appSecret, the overload has to resolve the application credentials some
     * other way.
     */
    Map<String, Object> queryAuthResult(String authSerialNo, String accountId);

    /**
     * Same query as above, with the application credentials passed explicitly.
     */
    Map<String, Object> queryAuthResult(String authSerialNo, String accountId, String appId, String appSecret);

    /**
     * 上传合同
     *
     * @param appId
     *            应用id
     * @param appSecret
     *            应用秘钥
     * @param contractName
     *            合同名称
     * @param contractContent
     *            合同文件流字符串(base64)
     * @param contractFile
     *            合同文件流
     * @return 上传后的合同id
     */
    Map<String, Object> uploadContract(String appId, String appSecret, String contractName, String contractContent,
            InputStream contractFile);

    /**
     * 获取手动签署url
     *
     * @param signReqParam
     *            SignReqParam
     * @param accountId
     *            云之家账户id
     * @return 指定合同的手动签署url
     */
    Map<String, Object> toHandSign(SignCloudReqParam signReqParam, String accountId);

    /**
     * 签章接口(指定合同、位置签章)
     *
     * @param contractNo
     * @param cloud
     *            电子签云参数配置id
     * @param signFlag
     * @param fiorg
     *            法人实体
     * @return 签章结果
     */
    Map<String, Object> sign(String contractNo, Long cloud, Boolean signFlag, String fiorg);

    /**
     * 签章接口(默认在最后一页签章,盖骑缝和个人章)
     *
     * @param contractNo
     * @param cloud
     *            电子签云参数配置id
     * @param signFlag
     * @param fiorg
     *            法人实体
     * @return 签章结果
     */
    Map<String, Object> defaultSign(String contractNo, Long cloud, Boolean signFlag, String fiorg);

    /**
     * 签署文件PDF
     *
     * @param appId
     * @param contractNo
     * @param pdfFile
     * @return 签章结果
     */
    Map<String, Object> signPDF(String appId, String contractNo, File pdfFile);

    /**
     * 获取手动签署签章url
     *
     * @param signReqParam
     */
    Map<String, Object> getHandSignURL(SignCloudReqParam signReqParam);

    /**
     * 获取签署状态
     *
     * @param accountId
     * @param contractNo
     */
    Map<String, Object> getSignStatus(String accountId, String contractNo);

    /**
     * 获取签署状态
     *
     * @param contractNo
     */
    Map<String, Object> getSignStatus(String contractNo);

    /**
     * 获取签署状态-实时
     *
     * @param contractNo
     */
    Map<String, Object> refresh(String contractNo);

    /**
     * 作废
     *
     * @param contractNo
     */
    Map<String, Object> cancel(String contractNo);
}
