/*
 * Handles signing by a person alone as a variant of Sign. It builds a hand-sign request for a
 * single user from the template's flags and answers the company auto-sign step with an empty map.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hrcs.common.model.econtract.SignCloudReqParam;

/**
 * 个人单签：只有人员手签，没有企业签。
 */
public class PersonSignleSign extends Sign {

    public PersonSignleSign(HRContractApiService apiService, SignReqParam signReqParam) {
        super(apiService, signReqParam);
    }

    @Override
    protected SignCloudReqParam genReqParam(String userId, String contractNo, DynamicObject contTplDyo) {
        SignCloudReqParam signCloudReqParam = new SignCloudReqParam(contractNo, "true", null);
        signCloudReqParam.setNeedHandSign("true");
        // Each template flag that is true sets its field to "1"; a false flag leaves that field
        // unset here.
        if (contTplDyo.getBoolean("isshowdate")) {
            signCloudReqParam.setSignatureShowTime("1");
        }
        if (contTplDyo.getBoolean("issigntragectory")) {
            signCloudReqParam.setWritingTrack("1");
        }
        signCloudReqParam.setFrontUrl(getSignReqParam().getHandSignFrontUrl());
        signCloudReqParam.setNotifyUrl(getSignNotifyUrl());
        signCloudReqParam.setUserIds(new String[]{userId});
        return signCloudReqParam;
    }

    /**
     * 个人单签没有企业自动签
     */
    @Override
    protected Map<String, Object> autoSign(String contractNo, DynamicObject contTplDyo, SignReqParam signReqParam) {
        // The empty map is immutable and stands for no company signing result, so callers must not
        // add to it.
        return Collections.emptyMap();
    }
}
