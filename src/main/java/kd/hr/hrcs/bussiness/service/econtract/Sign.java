/*
 * Drives one person's electronic contract signing against a cloud signing API. doSign validates
 * the request, optionally checks the licence, and looks for an already usable authenticated user
 * id. On the first call it also uploads the contract file and saves a signing record. It then
 * either starts authentication and returns an auth URL, or fetches a hand-sign URL, marks the
 * record as signing and runs the subclass's autoSign. companySign later applies the company seal
 * after taking a licence unit. tryGetUserId sets needAuth and skipAuth, which doSign and toAuth
 * read; doSign sets checkLicense, which licenceTake reads.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.econtract.ContractView;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.util.ParamsUtil;
import kd.hr.hrcs.common.model.econtract.AuthWayEnum;
import kd.hr.hrcs.common.model.econtract.SignCloudReqParam;
import kd.hr.hrcs.common.model.econtract.SignTypeEnum;

import org.apache.commons.lang.StringUtils;

public abstract class Sign {

    private static final Log LOGGER = LogFactory.getLog(Sign.class);

    /**
     * Stores signing records: doSign saves one, queries it and updates its status, and companySign
     * records the company step on it.
     */
    private EContractService eContractService = new EContractService();

    /**
     * Cloud API client used for upload, hand sign and company sign; each call passes the same
     * fixed channel string "fadadaV30".
     */
    private HRContractApiService apiService;
    //合同数据
    private SignReqParam signReqParam;
    //需要认证
    private boolean needAuth;
    //跳过认证
    private boolean skipAuth;

    /**
     * Overwritten by every doSign call. When false, licenceTake returns an empty map and takes no
     * licence. The default of true means companySign on an instance that never ran doSign still
     * takes a licence.
     */
    private boolean checkLicense = true;

    /**
     * Built in the constructor for the request's contract subject (fiorg), so signReqParam must
     * not be null there.
     */
    private UserAuthApiService authApiService;

    /**
     * %1s only sets a minimum width of one, so the account id is inserted unpadded. The trailing
     * '&' lets a further query parameter follow directly.
     */
    private static final String HAND_SIGN_NOTIFY_URI = "kapi/app/hrcs/hrHandsignNotify?accountId=%1s&";

    /**
     * Passed as the final argument when doSign saves the first signing record.
     */
    protected static final String AGREE = "1";

    /**
     * SHOW_SIGN_TIME and NOT_SHOW_SIGN_TIME are the two values companySign sends as
     * signatureShowTime, chosen by the template's isshowdate flag.
     */
    private static final String SHOW_SIGN_TIME = "1";

    private static final String NOT_SHOW_SIGN_TIME = "2";

    public Sign(HRContractApiService apiService, SignReqParam signReqParam){
        this.apiService = apiService;
        this.signReqParam = signReqParam;
        this.authApiService = new UserAuthApiService(signReqParam.getFiorg());
    }

    public SignReqParam getSignReqParam(){
        return signReqParam;
    }

    /**
     * 是否需要认证
     *
     * @return
     */
    public boolean isNeedAuth() {
        return needAuth;
    }

    public void setNeedAuth(boolean needAuth) {
        this.needAuth = needAuth;
    }

    /**
     * 尝试获取有效的用户
     *
     * @param contTplDyo
     * @return
     */
    protected String tryGetUserId(DynamicObject contTplDyo, boolean ignoreTplConf) {
        // The onlyfirstauth template flag is read only when the flag argument is true (doSign
        // passes first), and is false otherwise. It becomes authOnSign in tryGetValidUserId.
        // Example: first=true, onlyfirstauth=true, skipAuth=false gives no record lookup, a null
        // user id and needAuth=true.
        boolean onlyFirstAuth = ignoreTplConf ? contTplDyo.getBoolean("onlyfirstauth") : false;
        skipAuth = EContSkipAuthService.skipAuth(signReqParam.getCloud(), signReqParam.getAppNum(), signReqParam.getBusinessId());
        String userId = authApiService.tryGetValidUserId(signReqParam, skipAuth, onlyFirstAuth);
        // A null or empty user id both mean the signer must authenticate before signing.
        needAuth = StringUtils.isEmpty(userId);
        return userId;
    }

    /**
     * 生成云请求参数
     *
     * @param userId 用户id
     * @param contractNo 合同编号
     * @param contTplDyo 合同模板信息
     * @return {@link SignCloudReqParam}
     */
    protected abstract SignCloudReqParam genReqParam(String userId, String contractNo, DynamicObject contTplDyo);

    /**
     * 自动签
     *
     * @param contractNo
     * @param contTplDyo
     * @return
     */
    protected abstract Map<String, Object> autoSign(String contractNo, DynamicObject contTplDyo, SignReqParam signReqParam);


    /**
     * 上传云端
     *
     * @param contractNo
     */
    public void uploadContToCLoud(String contractNo, String templateId) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        // try-with-resources closes the attachment stream after the upload; an IOException is
        // rethrown as KDBizException carrying only its message.
        try (InputStream ins = service.getInputStream(signReqParam.getFilePath())) {
            LOGGER.info("econt*** upload contract to cloud contractNo{}", contractNo);
            uploadContract(contractNo, templateId, signReqParam.getFileName(), ins);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private void uploadContract(String contractNo, String templateId, String fileName, InputStream inputStream)  {
        Map<String,Object> returnData = apiService.uploadContract(contractNo, templateId, "fadadaV30", fileName, inputStream);
        // The code is read through String.valueOf, so a missing "code" becomes "null" and parseInt
        // throws NumberFormatException. Any code other than 0 throws with the response's msg.
        int code = Integer.parseInt(String.valueOf(returnData.get("code")));
        if(code == 0){
            return;
        }else {
            String msg = String.valueOf(returnData.get("msg"));
            LOGGER.error("econt*** upload contract fail templateid：{},error msg：{}", templateId, msg);
            throw new KDBizException(msg);
        }
    }


    /**
     * 执行签署
     *
     * @param contractNo
     * @param contTplDyo
     * @param first
     * @param checkLicense
     * @return
     */
    public final SignRespParam doSign(String contractNo, DynamicObject contTplDyo,
                                      boolean first, boolean checkLicense, SignReqParam signReqParam) {

        // Stored before anything else so a later companySign on this instance follows the same
        // licence choice.
        this.checkLicense = checkLicense;
        // Validation runs first, so invalid input uploads and saves nothing.
        doParamCheck();
        if (checkLicense) {
            EContLicenseService.licenceGetAndCheck();
        }

        // Must run before isNeedAuth() is read below, because it sets needAuth and skipAuth.
        String userId = tryGetUserId(contTplDyo, first);
        String signtype = contTplDyo.getString("signtype");
        SignCloudReqParam signCloudReqParam = genReqParam(userId, contractNo, contTplDyo);
        // The identity type comes from the signReqParam argument, while the checks and
        // tryGetUserId used the field set in the constructor.
        signCloudReqParam.setIdentityType(signReqParam.getIdentityType());

        SignRespParam resp = new SignRespParam(contractNo);

        // Upload and record creation happen only on the first call; later calls rely on the record
        // saved here.
        if (first) {
            //上传
            String templateId = contTplDyo.getString("cloudtemp");
            uploadContToCLoud(contractNo, templateId);
            LOGGER.info("econt*** save contract contractNo{}", contractNo);
            long signatureId = authApiService.getCSSignatureId();
            long contractsubjectId = authApiService.getCSId();

            eContractService.save(contractNo, signtype, signReqParam, userId, contractsubjectId, signatureId, AGREE);
        }

        if (isNeedAuth()) {
            // The authentication path returns only an auth URL; no hand-sign URL is requested and
            // the record status is not changed.
            toAuth(contractNo, contTplDyo, userId, resp);
        } else {
            //免实名签
            DynamicObject signRecordInfo = eContractService.queryContractInfo(contractNo);
            toHandSign(signCloudReqParam, resp, signRecordInfo, contTplDyo);
            // Runs only after toHandSign succeeds; if toHandSign throws, the record keeps its
            // previous status.
            eContractService.updataToSign(contractNo, userId);
            Map<String, Object> prviewMap = autoSign(contractNo, contTplDyo, signReqParam);
            // An empty autoSign result leaves sealInfo unset on the response.
            if (!prviewMap.isEmpty()) {
                resp.setSealInfo(ContractView.mapToContractView(prviewMap));
            }
        }
        return resp;

    }

    /**
     * Reuses a record queried with state "2" only when it has both a user id and an auth URL.
     * Otherwise it requests a new auth URL, which auth also saves. The incoming userId is
     * overwritten in both cases.
     */
    private void toAuth(String contractNo, DynamicObject contTplDyo, String userId, SignRespParam resp) {
        //认证
        DynamicObject dynamicObject = ECPersonAuthRecordService.queryAuthUserInfo(signReqParam, "2");
        String authUrl = null;
        if (dynamicObject != null) {
            authUrl = dynamicObject.getString("authurl");
            userId = dynamicObject.getString("userid");
        }
        if (StringUtils.isEmpty(userId) || StringUtils.isEmpty(authUrl)) {
            // containsProperty checks whether the template has the field at all. Without it, auth
            // way "0" is sent; with it, the template value is mapped through AuthWayEnum.
            boolean personalauth = contTplDyo.containsProperty("personalauth");
            //认证方式从模板中获取
            String cloudAuthType = "0";
            if (personalauth) {
                String personalAuth = contTplDyo.getString("personalauth");
                cloudAuthType = AuthWayEnum.getCloudType(personalAuth);
            }
            Map<String, Object> authRst = authApiService.auth(cloudAuthType, signReqParam);
            userId = (String) authRst.get("userId");
            authUrl = (String) authRst.get("url");
        }
        resp.setAuthUrl(authUrl);
        // The key recorded here (cloud, app number, business id) is the same one tryGetUserId
        // passes to skipAuth. It is recorded only when this call did not already skip
        // authentication and both businessId and appNum are non-empty.
        if (!skipAuth && StringUtils.isNotEmpty(signReqParam.getBusinessId())
                && StringUtils.isNotEmpty(signReqParam.getAppNum())) {
            LOGGER.info("econt*** record skip auth contractno{}, fid{}", contractNo, signReqParam.getBusinessId());
            EContSkipAuthService.recordSkipAuth(signReqParam.getCloud(), signReqParam.getAppNum(),
                    signReqParam.getBusinessId());
        }
    }

    protected void toHandSign(SignCloudReqParam signCloudReqParam, SignRespParam resp, DynamicObject signRecordInfo,
                              DynamicObject contTplDyo) {
        // On code 0 the hand-sign URL is copied from the response's data map into resp; any other
        // code throws with msg. signRecordInfo is not used here and is passed for overriding
        // subclasses.
        Map<String, Object> handSignReturnData = apiService.toHandSign(signCloudReqParam, "fadadaV30", contTplDyo);
        int handSignCode = Integer.parseInt(String.valueOf(handSignReturnData.get("code")));
        if (handSignCode == 0) {
            Map<String, Object> data = (Map<String, Object>) handSignReturnData.get("data");
            resp.setHandSignUrl((String) data.get("handSignUrl"));
            return;
        } else {
            String msg = String.valueOf(handSignReturnData.get("msg"));
            LOGGER.error("econt*** handsign fail：{},error msg：{}", signCloudReqParam.getContractNo(), msg);
            throw new KDBizException(msg);
        }
    }

    /**
     * 企业签
     *
     * @param contractNo
     * @param contTplInfo
     * @return
     */
    public Map<String, Object> companySign(String contractNo, DynamicObject contTplInfo, SignReqParam signReqParam) {
        DynamicObject signRecordInfo = eContractService.queryContractInfo(contractNo);
        signRecordInfo.getInt("signflag");
        String signStatus = signRecordInfo.getString("signstatus");
        // A signstatus of "0" stops signing with a message reporting the contract as revoked.
        if ("0".equals(signStatus)) {
            throw new KDBizException(ResManager.loadKDString("合同已撤销","sign_1", "hrmp-hrcs-business"));
        }
        // The licence is taken before the cloud sign call and throws if the take fails.
        licenceTake(signRecordInfo, contTplInfo);

        Long signatureId = EContractServiceHelper.getSignatureId(signReqParam);
        String signatureShowTime = contTplInfo.getBoolean("isshowdate") ? SHOW_SIGN_TIME : NOT_SHOW_SIGN_TIME;
        //骑缝章
        boolean acrosspageSign = contTplInfo.getBoolean("acrosspagesign");
        //签署
        Map<String, Object> signReturnData;
        // A signature id of -1 selects the cloud's default signing call; any other id is sent to
        // sign as the seal to use.
        if (-1 == signatureId) {
            signReturnData = apiService.defaultSign(contractNo, signatureId, acrosspageSign, signatureShowTime);
        } else {
            signReturnData = apiService.sign(contractNo, signatureId, acrosspageSign, signatureShowTime);
        }
        LOGGER.info("signReturnData2 signReturnData=" + JSON.toJSONString(signReturnData));
        int handSignCode = Integer.parseInt(String.valueOf(signReturnData.get("code")));
        if (handSignCode == 0) {
            // Only the first element of data is read. The returned map always has both keys, and
            // either value may be null.
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) signReturnData.get("data");
            //sealInfo 有印章；nosealInfo 没有印章
            Map<String, Object> sealInfo = (Map<String, Object>) dataList.get(0).get("sealInfo");
            Map<String, Object> nosealInfo = (Map<String, Object>) dataList.get(0).get("nosealInfo");
            Map<String, Object> map1 = Maps.newHashMapWithExpectedSize(2);
            map1.put("sealInfo",sealInfo);
            map1.put("nosealInfo",nosealInfo);
            //处理企业(经办)任务,将企业任务点置成已处理
            String signtype = contTplInfo.getString("signtype");
            // The template's signtype is mapped to the cloud's type before the company task is
            // recorded on the contract.
            String cloudSignType = SignTypeEnum.getCloudType(signtype);
            eContractService.recordCompanySign(contractNo, cloudSignType);
            return map1;
        } else {
            String msg = String.valueOf(signReturnData.get("msg"));
            LOGGER.error("econt*** companySign fail：{},error msg：{}", contractNo, msg);
            throw new KDBizException(msg);
        }

    }

    /**
     * 许可取得并检查
     *
     * @param signRecordInfo
     * @param contTplInfo
     * @return 
     */
    protected Map<String, Object> licenceTake(DynamicObject signRecordInfo, DynamicObject contTplInfo) {
        // Finds the contract subject through the record's kdappid.id and takes a licence for that
        // subject's fiorg id, using the current date. If success is false it throws. If success is
        // true it returns the map and passes availableSite to the async warning service, except
        // when availableSite is absent, which is read as -1 and sends nothing. Example:
        // availableSite=5 gives sendWarnMsgAsyn(5).
        if (!checkLicense) {
            return Collections.emptyMap();
        }
        String signtype = contTplInfo.getString("signtype");
        //许可
        String contractNo = signRecordInfo.getString("econnumber");
        long contSubjectId = signRecordInfo.getLong("kdappid.id");
        DynamicObject contractSubjectInfo = ContractSubjectService.queryContractByPk(contSubjectId);
        Map<String, Object> map = EContLicenseService.licenceTake(((DynamicObject) contractSubjectInfo.get("fiorg")).getLong("id"), contractNo, signtype,
                signRecordInfo, new Date());
        if ((boolean) map.get("success")) {
            EcontractWarnMsgService warnMsgService = new EcontractWarnMsgService();
            int availableSite = (int) map.getOrDefault("availableSite", -1);
            if (availableSite == -1) {
                LOGGER.info("available site is negative,do not send warn message.");
                return map;
            }
            warnMsgService.sendWarnMsgAsyn(availableSite);
            return map;
        } else {
            throw new KDBizException(ResManager.loadKDString("许可扣减失败", "sign_13", "hrmp-hrcs-business"));
        }
    }

    /**
     * 获取签署回调地址
     * @return
     */
    protected final String getSignNotifyUrl() {
        // Returns the client context path followed by kapi/app/hrcs/hrHandsignNotify?accountId=A&,
        // where A is the current account id.
        return RequestContext.get().getClientFullContextPath() + String.format(HAND_SIGN_NOTIFY_URI,
                RequestContext.get().getAccountId());
    }

    private void doParamCheck() {
        commonParamCheck();
        personParamCheck();
    }

    /**
     * 合同主体、模板、文件参数检查
     */
    protected void commonParamCheck() {
        // Requires a contract subject, at least one of template id or template type id, and both
        // file name and file path. Null and 0 ids count as missing.
        Long fiorg = signReqParam.getFiorg();
        if (longIsEmpty(fiorg)) {
            throw new KDBizException(ResManager.loadKDString("合同主体为空", "sign_3", "hrmp-hrcs-business"));
        }
        Long tempId = signReqParam.getTemplateId();
        Long tempTypeId = signReqParam.getTemplateTypeId();
        if (longIsEmpty(tempTypeId) && longIsEmpty(tempId)) {
            throw new KDBizException(ResManager.loadKDString("签署配置和签署类型都为空", "EContractSignApiService_7", "hrmp-hrcs-business"));
        }
        String fileName = signReqParam.getFileName();
        String filePath = signReqParam.getFilePath();
        if (StringUtils.isEmpty(fileName) || StringUtils.isEmpty(filePath)) {
            throw new KDBizException(ResManager.loadKDString("合同文件信息为空", "sign_5", "hrmp-hrcs-business"));
        }
    }

    /**
     * 个人认证要素检查
     */
    protected void personParamCheck() {
        // Auto sign must name a sign mode. Either naturalId or candidateId must be present, along
        // with name, identity and a valid mobile. The identity format is checked only when the
        // type is "1010", so an empty or other type skips that check. Cloud and app number are
        // also required.
        if (signReqParam.isAutoSign() && StringUtils.isEmpty(signReqParam.getSignMode())) {
            throw new KDBizException(ResManager.loadKDString("自动签需指定签署顺序", "sign_6", "hrmp-hrcs-business"));
        }

        Long naturalId = signReqParam.getNaturalId();
        Long candidateId = signReqParam.getCandidateId();
        if (longIsEmpty(naturalId) && longIsEmpty(candidateId)) {
            throw new KDBizException(ResManager.loadKDString("自然人和候选人为空", "sign_7", "hrmp-hrcs-business"));
        }
        String name = signReqParam.getName();
        String identity = signReqParam.getIdentity();
        String mobile = signReqParam.getMobile();
        String identityType = signReqParam.getIdentityType();
        if (StringUtils.isEmpty(name) || StringUtils.isEmpty(identity) || StringUtils.isEmpty(mobile)) {
            throw new KDBizException(ResManager.loadKDString("认证三要素为空", "sign_8", "hrmp-hrcs-business"));
        }
        if (!ParamsUtil.isMobileMatch(mobile)) {
            throw new KDBizException(ResManager.loadKDString("手机号格式错误","sign_10", "hrmp-hrcs-business"));
        }
        if (HRStringUtils.isNotEmpty(identityType) && "1010".equals(identityType) && !ParamsUtil.isIdentityMatch(identity)) {
            throw new KDBizException(ResManager.loadKDString("身份证号格式错误", "sign_11", "hrmp-hrcs-business"));
        }
        String cloud = signReqParam.getCloud();
        String appNum = signReqParam.getAppNum();
        if (StringUtils.isEmpty(cloud) || StringUtils.isEmpty(appNum)) {
            throw new KDBizException(ResManager.loadKDString("云或应用编码为空", "sign_9", "hrmp-hrcs-business"));
        }
    }


    /**
     * Only null and 0 count as empty; negative ids pass.
     */
    protected boolean longIsEmpty(Long naturalId) {
        return naturalId == null || naturalId == 0;
    }
}
