/*
 * Supplies a canned access-token reply in place of a live call. getAccessToken parses a fixed JSON
 * success body into BaseRes<AccessTokenRes> and returns the token inside it; the OpenApiClient
 * argument is not read. comResJson holds a generic success body with null data for other canned
 * replies.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.mock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.res.service.AccessTokenRes;

public class FddMock {

    public static String comResJson = "{\n"
            + "	\"code\":\"100000\",\n"
            + "	\"data\":null,\n"
            + "	\"httpStatusCode\":200,\n"
            + "	\"msg\":\"req sucess\",\n"
            + "	\"success\":true\n"
            + "}";

    public static String getAccessToken(OpenApiClient openApiClient) throws KDBizException {
        try {
            String text = "{\n"
                    + "	\"code\":\"100000\",\n"
                    + "	\"data\":{\n"
                    + "		\"accessToken\":\"MOCK_ACCESS_TOKEN\",\n"
                    + "		\"expiresIn\":\"7200\"\n"
                    + "	},\n"
                    + "	\"httpStatusCode\":200,\n"
                    + "	\"msg\":\"req sucess\",\n"
                    + "	\"success\":true\n"
                    + "}";

            // The anonymous TypeReference keeps the nested generic type, so data is bound to
            // AccessTokenRes rather than a plain JSON object.
            BaseRes<AccessTokenRes> res = JSON.parseObject(text, new TypeReference<BaseRes<AccessTokenRes>>() {}, new Feature[0]);
            return res.getData().getAccessToken();
        } catch (Exception e) {
            // Any parse error, or a null data field, surfaces as a KDBizException with code
            // getAccessTokenError.
            throw new KDBizException(e, new ErrorCode("getAccessTokenError",
                    "getAccessToken fail，detail info please look log！"));
        }

    }
}
