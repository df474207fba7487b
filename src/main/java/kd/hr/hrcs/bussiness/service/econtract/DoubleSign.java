/*
 * Signing variant of Sign in which both the person and the company sign. The request turns on hand
 * signing for the one user id and adds the template's display and track options plus the front and
 * notify URLs. The company signs automatically only when auto-signing is requested with sign mode
 * "1".
 */
package kd.hr.hrcs.bussiness.service.econtract;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hrcs.common.model.econtract.SignCloudReqParam;

/**
 * 双签类签署实现，即人员企业都签
 */
public class DoubleSign extends Sign {

    public DoubleSign(HRContractApiService apiService, SignReqParam signReqParam) {
        super(apiService, signReqParam);
    }

    @Override
    protected SignCloudReqParam genReqParam( String userId, String contractNo, DynamicObject contTplDyo) {
        SignCloudReqParam signCloudReqParam = new SignCloudReqParam(contractNo, "true", null);
        signCloudReqParam.setNeedHandSign("true");
        if (contTplDyo.getBoolean("isshowdate")) {
            // 是否显示签署时间
            signCloudReqParam.setSignatureShowTime("1");
        }
        if (contTplDyo.getBoolean("issigntragectory")) {
            // 签名轨迹
            signCloudReqParam.setWritingTrack("1");
        }
        signCloudReqParam.setAcrosspageSign(contTplDyo.getBoolean("acrosspagesign"));
        if (contTplDyo.getBoolean("isshowdate")) {
            // 是否显示签署时间
            signCloudReqParam.setSignatureShowTime("1");
        }

        signCloudReqParam.setFrontUrl(getSignReqParam().getHandSignFrontUrl());
        signCloudReqParam.setNotifyUrl(getSignNotifyUrl());
        // The one userId passed in is the only entry in the signer list.
        signCloudReqParam.setUserIds(new String[]{userId});
        return signCloudReqParam;
    }

    @Override
    protected Map<String, Object> autoSign(String contractNo, DynamicObject contTplInfo, SignReqParam signReqParam) {
        // Both auto-signing and sign mode "1" are required; otherwise the company signing call is
        // skipped and an empty map is returned. On success only the sealInfo entry of the result
        // is passed on.
        if(getSignReqParam().isAutoSign() && "1".equals(getSignReqParam().getSignMode())){
            Map<String, Object> map = companySign(contractNo, contTplInfo, signReqParam);
            Map<String, Object> sealInfo = (Map<String, Object>) map.get("sealInfo");
            return sealInfo;
        }
        return Collections.emptyMap();
    }

}
