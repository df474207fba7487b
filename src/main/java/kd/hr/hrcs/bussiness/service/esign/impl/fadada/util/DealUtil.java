/*
 * Runs one remote call passed in as a Supplier and maps the raw BaseRes into a ResponseData. The
 * request is logged before the call and the reply after it. A successful reply keeps the whole
 * BaseRes as data, a failed one keeps the remote code and message, and a null reply becomes an
 * invoke failure naming methodName.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.util;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.utils.ResultUtil;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;

public class DealUtil {

    public static ResponseData execute(String methodName, Object req, Supplier<BaseRes> res,
                                       OpenApiClient openApiClient) {
        ParamUtil.printLog(req, openApiClient.getJsonStrategy());
        // The call runs only here, after the request is logged; any exception it throws passes to
        // the caller.
        BaseRes baseRes = res.get();
        ResultUtil.printLog(baseRes, openApiClient.getJsonStrategy());
        if (baseRes != null) {
            if (baseRes.isSuccess()) {
                return ResponseData.success(baseRes);
            }
            // The string code goes through ResponseData.fail(String, ...), which maps a blank code
            // to 99998.
            return ResponseData.fail(baseRes.getCode(), baseRes.getMsg(), baseRes);
        }
        return ResponseData.invokeFail(String.format(ResManager.loadKDString("调用方法【%s】返回结果为空，请联系管理员！", HrcsBusinessRes.DealUtil_1.resId(), "hrmp-hrcs-business"), methodName));
    }
}
