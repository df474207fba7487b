/*
 * Logs objects at info level as pretty-printed fastjson text, keeping null fields and writing
 * dates in fastjson's default date format. printLog labels the output as request parameters and
 * printResLog as a request result. A null object is logged as null, and neither method reads the
 * JsonStrategy argument.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.hr.hrcs.esign3rd.fadada.stratey.JsonStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParamUtil {

    private static final Logger log = LoggerFactory.getLogger(ParamUtil.class);

    private ParamUtil() {
    }

    public static void printLog(Object baseRes, JsonStrategy jsonStrategy) {
        String json = null;
        if (baseRes != null) {
            json = JSON.toJSONString(baseRes, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.WriteDateUseDateFormat);
        }
        log.info("请求参数：{}", json);
    }

    public static void printResLog(Object baseRes, JsonStrategy jsonStrategy) {
        String json = null;
        if (baseRes != null) {
            json = JSON.toJSONString(baseRes, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.WriteDateUseDateFormat);
        }
        log.info("请求结果：{}", json);
    }
}
