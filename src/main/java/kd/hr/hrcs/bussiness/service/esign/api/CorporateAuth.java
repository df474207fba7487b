package kd.hr.hrcs.bussiness.service.esign.api;

import java.util.Map;

/**
 * 企业授权
 */
public interface CorporateAuth {

    /**
     * 检查实现类是否完整
     * @return 是否完整
     */
    default boolean check(){
        // Returns true unless overridden; the params maps carry enterprise-specific keys, so each
        // implementation defines its own layout.
        return true;
    }

    /**
     * 新建企业授权信息
     * @param params 请求参数 参数用区分与不同企业的参数信息
     * @return 响应参数
     */
    Map<String,Object> corporateAuth(Map<String,Object> params);

    /**
     * 查询企业授权信息
     * @param params 请求参数 参数用区分与不同企业的参数信息
     * @return 响应参数
     */
    Map<String,Object> queryCorporateAuth(Map<String,Object> params);
}
