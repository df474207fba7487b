package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hrcs.bussiness.service.esign.bo.SealInfo;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

/**
 * 企业印章CUD
 */
public interface CorporateSealCUD {

    /**
     * 检查实现类是否完整
     * @return 是否完整
     */
    default boolean check(){
        // Returns true unless overridden; all four seal operations take the same SealInfo, and
        // each one reads only the fields it needs.
        return true;
    }

    /**
     * 创建印章
     * @param sealInfo 印章信息 参数对象
     * @return 响应参数对象
     */
    ResponseData createSeal(SealInfo sealInfo);

    /**
     * 删除印章
     * @param sealInfo 印章信息 参数对象
     * @return 响应参数对象
     */
    ResponseData deleteSeal(SealInfo sealInfo);

    /**
     * 设置印章状态
     * @param sealInfo 印章信息 参数对象
     * @return 响应参数对象
     */
    ResponseData setSealStatus(SealInfo sealInfo);

    /**
     * 修改印章
     * @param sealInfo 印章信息 参数对象
     * @return 响应参数对象
     */
    ResponseData modifySeal(SealInfo sealInfo);
}
