/*
 * Gives callers a BaseESignSrvFactory for a provider and subject, always through
 * ESignFactoryRegister.getESignFactory, so every route shares the register's caching and refresh.
 * The Long and online overloads turn their ids into strings and forward to the String overload.
 * The ESignAppInfo overload reads both ids from the app info.
 */
package kd.hr.hrcs.bussiness.service.esign.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRAssert;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.util.ESignSPMgrUtil;

/**
 * @desc 电子签服务路由，获取所需SDK适配类
 *
 */
public class ServiceRouter {

    /**
     * 获取线上启用电子签的服务
     * @param corporateId 主体ID
     * @return 电子签工厂
     */
    public static BaseESignSrvFactory getOnlineSrvFactory(Long corporateId){
		//获取线上电子签服务商配置信息
        DynamicObject onlineESignSP = ESignSPMgrUtil.getOnlineESignSPThrowNonExist();
		// Only the id column of the online provider record is used; the subject comes from the
		// caller.
		Long spId = onlineESignSP.getLong("id");
		return ServiceRouter.getSrvFactory(spId,corporateId);
    }

    /**
     * 获取SDK统一的处理（工厂类）
     * @param spId 服务商id
     * @param corporateId 主体id
     * @return ESignSrvFactory
     */
    public static BaseESignSrvFactory getSrvFactory(Long spId,Long corporateId){
        // String.valueOf turns a null Long into the text "null" rather than passing a null
        // reference on.
        return ServiceRouter.getSrvFactory(String.valueOf(spId),String.valueOf(corporateId));
    }

    /**
     * 获取SDK统一的处理（工厂类）
     * @param eSignAppInfo 服务商配置信息
     * @return ESignSrvFactory
     */
    public static BaseESignSrvFactory getSrvFactory(ESignAppInfo eSignAppInfo){
        HRAssert.notEmpty(eSignAppInfo.getSpId(), "param[eSignAppInfo.spId] can not be null");
        HRAssert.notEmpty(eSignAppInfo.getCorporateId(), "param[eSignAppInfo.corporateId] can not be null");
        return ESignFactoryRegister.getESignFactory(eSignAppInfo.getSpId(),eSignAppInfo.getCorporateId());
    }

    /**
     * 获取SDK统一的处理（工厂类）
     * @param spId 服务商id
     * @param corporateId 主体id
     * @return ESignSrvFactory
     */
    public static BaseESignSrvFactory getSrvFactory(String spId, String corporateId) {
        // Both ids are checked for emptiness before reaching the register, where they are parsed
        // as longs.
        HRAssert.notEmpty(spId, "param[spId] can not be null");
        HRAssert.notEmpty(corporateId, "param[corporateId] can not be null");
        return ESignFactoryRegister.getESignFactory(spId,corporateId);
    }

}
