package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.bo.SealInfo;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

/**
 * 企业印章查询
 */
public interface CorporateSealQuery {

    /**
     * 检查实现类是否完整
     * @return 是否完整
     */
    default boolean check() {
        // The no-argument check overloads check(ESignAppInfo) below, which queries seal stock and
        // quota; the two are unrelated despite sharing the name.
        return true;
    }

    /**
     * 查询 印章库存量 配额用量
     * @param eSignAppInfo 签署信息
     * @return 响应参数
     */
    ResponseData check(ESignAppInfo eSignAppInfo);
    /**
     * 查询印章列表
     * @param thirdCorpId 第三方的企业ID
     * @param openCorpId 三方企业ID
     * @return 印章列表信息
     */
    ResponseData getSealList(String thirdCorpId, String openCorpId);

    /**
     * 数据同步
     *
     * @param responseData 签署响应数据
     * @param tenantId 租户ID
     * @param orgId 组织Id
     * @param esignAppId 签署应用ID
     * @param createserialNo 创建请求流水号
     * @param openCorpId 三方企业ID
     * @return 是否同步
     */
    boolean synData(ResponseData responseData, Long tenantId, Long orgId, Long esignAppId, Long createserialNo, String openCorpId);

    /**
     * 查询印章详情
     * @param sealInfo 印章信息
     * @return 响应参数
     */
    ResponseData getSealDetail(SealInfo sealInfo);
}
