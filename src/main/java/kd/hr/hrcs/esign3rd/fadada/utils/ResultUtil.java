/*
 * Logs a whole reply at info level as JSON through the given strategy, including its data,
 * httpStatusCode and success. A null reply is logged as null.
 */
package kd.hr.hrcs.esign3rd.fadada.utils;

import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.stratey.JsonStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 应答日志。
 */
public class ResultUtil {

    private static final Logger log = LoggerFactory.getLogger(ResultUtil.class);

    private ResultUtil() {
    }

    public static void printLog(BaseRes<?> res, JsonStrategy jsonStrategy) {
        log.info("请求结果：{}", res == null ? null : jsonStrategy.toJson(res));
    }
}
