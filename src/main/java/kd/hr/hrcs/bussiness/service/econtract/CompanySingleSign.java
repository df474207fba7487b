/*
 * Company-only signing variant of Sign. It skips user authentication and person checks and builds
 * a request with hand signing turned off. When auto-signing is requested it signs as the company
 * and returns the seal info from that result.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hrcs.common.model.econtract.SignCloudReqParam;

/**
 * 企业单签
 */
public class CompanySingleSign extends Sign {

    public CompanySingleSign(HRContractApiService apiService, SignReqParam signReqParam) {
        super(apiService, signReqParam);
    }

    @Override
    protected String tryGetUserId(DynamicObject contTplDyo, boolean ignoreTplConf) {
        // 企业单签不需要鉴权，无需获取认证用户
        super.setNeedAuth(false);
        return null;
    }

    @Override
    protected SignCloudReqParam genReqParam(String userId, String contractNo, DynamicObject contTplDyo) {
        // Hand signing is off here, unlike the double-sign variant; cross-page signing and the
        // shown sign time come from the contract template flags.
        SignCloudReqParam signCloudReqParam = new SignCloudReqParam(contractNo, "true", null);
        signCloudReqParam.setNeedHandSign("false");
        signCloudReqParam.setAcrosspageSign(contTplDyo.getBoolean("acrosspagesign"));
        if (contTplDyo.getBoolean("isshowdate")) {
            // 是否显示签署时间
            signCloudReqParam.setSignatureShowTime("1");
        }
        return signCloudReqParam;
    }

    @Override
    protected Map<String, Object> autoSign(String contractNo, DynamicObject contTplInfo, SignReqParam signReqParam){
        // Without auto-signing an empty map is returned; otherwise only the sealInfo part of the
        // company signing result is passed on, cast unchecked to a map.
        if (getSignReqParam().isAutoSign()) {
            Map<String, Object> rst = companySign(contractNo, contTplInfo, signReqParam);
            Map<String, Object> sealInfo = (Map<String, Object>) rst.get("sealInfo");
            return sealInfo;
        }
        return Collections.emptyMap();
    }

    /*========================企业单签无需人员参数校验=========================*/
    
    @Override
    protected void personParamCheck() {
    }


    /**
     * 转手签前先调用licenceTake
     */
    @Override
    protected void toHandSign(SignCloudReqParam signCloudReqParam, SignRespParam resp, DynamicObject signRecordInfo, DynamicObject contTplDyo) {
        // licenceTake runs first, so the inherited hand-sign step starts only after it returns.
        licenceTake(signRecordInfo, contTplDyo);
        super.toHandSign(signCloudReqParam, resp, signRecordInfo, contTplDyo);
    }
}
