package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hrcs.bussiness.service.esign.bo.SealAuthInfo;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

/**
 * 跨企业授权
 */
public interface AcrossCorporateAuth {

    /**
     * 检查实现类是否完整
     * @return 是否完整
     */
    default boolean check(){
        // Returns true unless an implementation overrides it, so a platform that does not support
        // cross-enterprise authorization must override this to report itself incomplete.
        return true;
    }

    /**
     * 获取 授权免验证签署地址
     * @param sealAuthInfo 授权免验证签署信息
     * @return 响应信息及签署地址
     */
    ResponseData getSealFreeSignUrl(SealAuthInfo sealAuthInfo);

    /**
     * 当前业务ID：方便根据回调信息查询业务状态
     * @return 业务ID
     */
    String getCurBusinessId();
}
