/*
 * Treats a missing ResponseData as a failure, so callers need only one null-tolerant check.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.util;

import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

public class ResponseUtil {

    public static boolean invokeFail(ResponseData responseData) {
        return responseData == null || responseData.isFail();
    }
}
