/*
 * Handles personal real-name authentication with the cloud signing API for one contract subject,
 * given to the base class as an id or an object. tryGetValidUserId reads a user id from records
 * queried with state "0". auth requests a mobile auth URL and saves a record. getAuthResult
 * answers "2" when a state "0" record exists. Otherwise it asks the cloud about a state "2" record
 * and maps the answer to "2" passed, "1" failed or "0" pending or absent. Sign calls
 * tryGetValidUserId and auth from doSign.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.econtract.CertificateTypeEnum;

public class UserAuthApiService extends EContApiBase {

    private static final Log LOGGER = LogFactory.getLog(UserAuthApiService.class);

    /**
     * The only accepted identity type codes; any other code makes auth throw before any cloud
     * call.
     */
    private static final List CERTIFICATETYPE = Lists.newArrayList(1010L, 1020L, 1060L, 1070L);

    public UserAuthApiService(Long fiorg) {
        super(fiorg);
    }

    public UserAuthApiService(DynamicObject contractSubject) {
        super(contractSubject);
    }

    /**
     * 获取有效用户id，跳过认证或非签署时认证时取认证记录中用户id，否则为空
     *
     * @param signReqParam
     * @param skipAuth   员工是否跳过认证
     * @param authOnSign 是否签署时认证
     * @return
     */
    public String tryGetValidUserId(SignReqParam signReqParam, boolean skipAuth, boolean authOnSign) {
        String userId = null;
        // Looks up a stored user id only when authentication is skipped or not required at
        // signing. Otherwise it returns null, which makes Sign start authentication.
        if (skipAuth || !authOnSign) {
            userId = ECPersonAuthRecordService.queryUserId(signReqParam, "0");
        }
        return userId;
    }


    /**
     * 个人认证
     *
     * @param verifyedWay
     * @param signReqParam
     * @return
     */
    public Map<String, Object> auth(String verifyedWay, SignReqParam signReqParam) {
        Long naturalId = signReqParam.getNaturalId();
        Long candidateId = signReqParam.getCandidateId();
        String name = signReqParam.getName();
        String identity = signReqParam.getIdentity();
        String mobile = signReqParam.getMobile();
        String appId = getCSAppid();
        String identityType = signReqParam.getIdentityType();
        Long identityTypeL;
        // An empty type or "0" defaults to 1010. A non-numeric type makes Long.valueOf throw
        // NumberFormatException. Example: "1020" is accepted, while "1030" throws as unsupported.
        if (HRStringUtils.isEmpty(identityType)) {
            identityTypeL = 1010L;
        }else{
            Long parsedIdentityType = Long.valueOf(identityType);
            if(parsedIdentityType==null || parsedIdentityType==0){
                identityTypeL=1010L;
            }else{
                identityTypeL=parsedIdentityType;
            }
        }
        if(!CERTIFICATETYPE.contains(identityTypeL)){
            throw new KDBizException(ResManager.loadKDString("不支持的证件类型","UserAuthApiService_1", "hrmp-hrcs-business"));
        }
        String mapValueIdentityType = CertificateTypeEnum.getMapValueByKey(identityTypeL);
        Map<String, Object> returnData = getApiService().mobileAuthUrl(name, mapValueIdentityType, identity, mobile, appId,
                 getAuthNotifyUrl(), signReqParam.getAuthFrontUrl(), verifyedWay, "fadadaV30");
        int code = Integer.parseInt(String.valueOf(returnData.get("code")));
        // On code 0 the new user id and URL are saved as an auth record, and the same data map is
        // returned; Sign.toAuth reads its "userId" and "url" keys.
        if (code == 0) {
            Map<String, Object> data = (Map<String, Object>) returnData.get("data");
            String userId = (String) data.get("userId");
            String authUrl = (String) data.get("url");
            LOGGER.info("auth save userid={}", userId);
            ECPersonAuthRecordService.saveAuthRecord(signReqParam, userId, authUrl);

            return data;
        }else{
            String msg = String.valueOf(returnData.get("msg"));
            LOGGER.error("econt*** user auth fail naturalId{}, candidateId{} error msg：{}",
                    naturalId, candidateId, msg);
            throw new KDBizException(msg);
        }

    }

    /**
     * 查询认证结果
     * @param signReqParam
     * @return
     */
    public String getAuthResult(SignReqParam signReqParam) {
        // A state "0" record answers "2" at once, with no cloud query.
        DynamicObject validUser = ECPersonAuthRecordService.queryAuthUserInfo(signReqParam, "0");
        if (validUser != null) {
            return "2";
        }
        DynamicObject authingUser = ECPersonAuthRecordService.queryAuthUserInfo(signReqParam, "2");
        if(authingUser == null){
            return "0";
        }
        String userId = authingUser.getString("userid");
        Map<String,Object> returnData = getApiService().queryAuthResult(userId, "fadadaV30");
        int code = Integer.parseInt(String.valueOf(returnData.get("code")));
        if(code == 0){
            Map<String, Object> data = (Map<String, Object>) returnData.get("data");
            String resultCode = (String) data.get("resultCode");
            LOGGER.info("econt*** getAuthResult resultCode：{}", resultCode);
            // Cloud result "1" marks the record successful and returns "2". Results "2" and "3"
            // return "1". Any other value, including null, returns "0".
            if ("1".equals(resultCode)) {
                ECPersonAuthRecordService.authSuccess(authingUser);
                return "2";
            } else if ("2".equals(resultCode) || "3".equals(resultCode)) {//认证失败
                return "1";
            } else {
                //认证中
                return "0";
            }
        }else {
            String msg = String.valueOf(returnData.get("msg"));
            LOGGER.error("econt*** query auth result userId：{},error msg：{}", userId, msg);
            throw new KDBizException(msg);
        }

    }

    /**
     * True only for the passed result "2".
     */
    public boolean queryAuthResult(SignReqParam signReqParam) {
        return "2".equals(getAuthResult(signReqParam));
    }

    private String getAuthNotifyUrl() {
        // Builds the auth notify URL in the same shape as Sign's hand-sign one (context path, kapi
        // path, accountId and a trailing '&'); auth passes it to mobileAuthUrl.
        StringBuilder url = new StringBuilder();
        url.append(RequestContext.get().getClientFullContextPath());
        url.append("kapi/app/hrcs/hrPersonVerifyNotify");
        url.append("?accountId=").append(RequestContext.get().getAccountId());
        url.append('&');
        return url.toString();
    }
}
