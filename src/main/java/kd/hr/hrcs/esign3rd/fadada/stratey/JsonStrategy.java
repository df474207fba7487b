/*
 * Wraps fastjson in both directions. Turning off circular-reference detection writes a repeated
 * object out in full each time instead of as a fastjson "$ref" reference.
 */
package kd.hr.hrcs.esign3rd.fadada.stratey;

import java.lang.reflect.Type;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * 请求体与应答体的 JSON 转换策略。
 */
public class JsonStrategy {

    public String toJson(Object value) {
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
    }

    public <T> T toJavaBean(String json, Type type) {
        return JSON.parseObject(json, type);
    }
}
