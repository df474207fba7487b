/*
 * Turns fixed JSON bodies into typed results for seal operations. Each public static method picks
 * a body: a local literal, one of the constants below, or the shared FddMock.comResJson. It then
 * hands DealUtil.execute an operation name, the caller's BaseReq, a lambda that parses that body
 * with fastjson into a BaseRes of the operation's payload type, and the OpenApiClient, and returns
 * the ResponseData that DealUtil.execute builds. The class holds no mutable state, since its own
 * fields are final strings, so the methods need no calling order. The body a method chooses never
 * depends on what baseReq contains.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.mock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.DealUtil;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseReq;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.CreateLegalRepresentativeSealByImageRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.CreateSealByImageRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetSealDetailRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetSealFreeSignUrlRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetSealListRes;

/**
 * 法大大印章测试数据
 */
public class FddSealMock {

    /**
     * Failure body with success false, data null and httpStatusCode 200, so the failure shows only
     * in the success flag, code and msg, never in the HTTP status.
     * createLegalRepresentativeSealByImage parses this constant directly. Because the field is
     * public static final, any class may reference it, and editing the text changes every result
     * built from it. With data null, a TypeReference for any payload class parses it without
     * building a payload object, which is why one string can serve operations whose payload types
     * differ.
     */
    public static final String FAIL_RES = "{\n" +
            "\t\"code\":\"215048\",\n" +
            "\t\"data\":null,\n" +
            "\t\"httpStatusCode\":200,\n" +
            "\t\"msg\":\"existed,please repay create\",\n" +
            "\t\"success\":false\n" +
            "}";
    /**
     * The only constant here whose httpStatusCode is not 200 and whose code and msg are both null.
     * Code that reads code or msg from a result parsed from it must therefore handle null rather
     * than assume a string. Its lines are indented with spaces while the others use tabs. JSON
     * parsing ignores whitespace between tokens, so the indentation has no effect on the parsed
     * BaseRes and may be reformatted freely.
     */
    public static final String SERVERURL_ERR_RES = "{\n" +
            "            \"code\":null,\n" +
            "            \"data\":null,\n" +
            "            \"httpStatusCode\":404,\n" +
            "            \"msg\":null,\n" +
            "            \"success\":false\n" +
            "    }";
    /**
     * Same layout as FAIL_RES: success false, data null, httpStatusCode 200. Only code and msg
     * differ, so any logic that needs to tell this failure apart from the others must branch on
     * the code field. The success flag and the HTTP status are identical across these constants
     * and cannot separate them.
     */
    public static final String APPID_ERR_RES = "{\n" +
            "\t\"code\":\"100001\",\n" +
            "\t\"data\":null,\n" +
            "\t\"httpStatusCode\":200,\n" +
            "\t\"msg\":\"valid platform information is not available\",\n" +
            "\t\"success\":false\n" +
            "}";
    /**
     * Another business-level failure in the same shape as the constants above. Parsing it gives a
     * BaseRes with a null payload and success false whatever payload type the TypeReference names.
     * Changing only msg here leaves any comparison on code unaffected, while changing code changes
     * which branch a consumer keyed on code would take.
     */
    public static final String APPSECRET_ERR_RES = "{\n" +
            "\t\"code\":\"100003\",\n" +
            "\t\"data\":null,\n" +
            "\t\"httpStatusCode\":200,\n" +
            "\t\"msg\":\"Signature error\",\n" +
            "\t\"success\":false\n" +
            "}";
    /**
     * Failure body of the same shape, with its own code and msg. Since the object keys appear in
     * the same order and format as the neighbouring constants, a new variant can be added by
     * copying one and changing just those two values. The parser keys fields by name, not
     * position, so reordering keys would also parse the same.
     */
    public static final String OPENCORP_ERR_RES = "{\n" +
            "\t\"code\":\"215008\",\n" +
            "\t\"data\":null,\n" +
            "\t\"httpStatusCode\":200,\n" +
            "\t\"msg\":\"Enterprise users do not exist\",\n" +
            "\t\"success\":false\n" +
            "}";
    /**
     * The msg of this failure embeds a literal identifier inside square brackets. Any check that
     * matches msg text must reproduce that whole string exactly, whereas a check on code is
     * unaffected by it. Escaped quotes and the trailing newlines inside the Java literal only
     * shape the JSON text; they do not appear in any parsed value.
     */
    public static final String BUSINESSID_ERR_RES = "{\n" +
            "\t\"code\":\"215015\",\n" +
            "\t\"data\":null,\n" +
            "\t\"httpStatusCode\":200,\n" +
            "\t\"msg\":\"The authorization visa-free scenario code [c5e3f03f9543bfbea2a44b52de646ff1] does not exist\",\n" +
            "\t\"success\":false\n" +
            "}";
    /**
     * Failure whose msg states a 32-character limit on businessId. As a worked count, the
     * businessId values inside the getSealList body are 32 characters each, exactly at that limit,
     * so a 33-character value is the shortest length that exceeds it. Like its neighbours it
     * carries success false, data null and httpStatusCode 200.
     */
    public static final String BUSINESSID_ERR2_RES = "{\n" +
            "\t\"code\":\"100011\",\n" +
            "\t\"data\":null,\n" +
            "\t\"httpStatusCode\":200,\n" +
            "\t\"msg\":\"The businessId length cannot be greater than 32\",\n" +
            "\t\"success\":false\n" +
            "}";

    /**
     * 根据图片创建签章
     * createSealByImage
     */
    public static ResponseData<BaseRes<CreateSealByImageRes>> createSealByImage(BaseReq baseReq, OpenApiClient openApiClient) {
        // Success body: success true, httpStatusCode 200, and a data object holding a single
        // numeric verifyId. Each success literal in this file uses the same code value, and it
        // differs from every failure constant's code. The verifyId has 19 digits but stays below
        // Long.MAX_VALUE, 9223372036854775807, so a long field receives it without overflow,
        // whereas an int field could not hold it. The body is rebuilt from the same literal on
        // each call, so results never differ between calls.
        String json = "{\n" +
                "\t\"code\":\"100000\",\n" +
                "\t\"data\":{\n" +
                "\t\t\"verifyId\":2315124845858407113\n" +
                "\t},\n" +
                "\t\"httpStatusCode\":200,\n" +
                "\t\"msg\":\"req success\",\n" +
                "\t\"success\":true\n" +
                "}";
        // The anonymous TypeReference subclass records the full generic type
        // BaseRes<CreateSealByImageRes>, so fastjson builds data as a CreateSealByImageRes instead
        // of a generic JSON map, which plain BaseRes.class could not express. The empty Feature
        // array adds no parser features beyond fastjson's defaults. The parse sits in a lambda, so
        // it runs only when DealUtil.execute invokes it. The lambda can capture json only because
        // that local is assigned once; reassigning it anywhere in the method would stop the code
        // compiling.
        return DealUtil.execute("createSealByImage", baseReq, () -> JSON.parseObject(json, new TypeReference<BaseRes<CreateSealByImageRes>>() {
                }, new Feature[]{}),  openApiClient);
    }

    /**
     * 根据图片创建法定代表人个人印章
     * createLegalRepresentativeSealByImage
     */
    public static ResponseData<BaseRes<CreateLegalRepresentativeSealByImageRes>> createLegalRepresentativeSealByImage(BaseReq baseReq, OpenApiClient openApiClient) {
        // This method always yields FAIL_RES, whatever the request holds, so callers reaching it
        // see success false and a null payload. Copying the constant into the local keeps the same
        // shape as the other methods, where the lambda captures a local named json. Pointing this
        // method at a success body means only changing this assignment.
        String json = FAIL_RES;
        // Parses into BaseRes<CreateLegalRepresentativeSealByImageRes>. Because the chosen body's
        // data is null, no CreateLegalRepresentativeSealByImageRes object is created, and code
        // that reads the payload from this result must check for null before using it. The
        // operation name passed first is the string DealUtil.execute receives for this call, so
        // keeping it equal to the method name keeps both consistent.
        return DealUtil.execute("createLegalRepresentativeSealByImage", baseReq, () -> JSON.parseObject(json, new TypeReference<BaseRes<CreateLegalRepresentativeSealByImageRes>>() {
                }, new Feature[]{}),  openApiClient);
    }

    /**
     * 删除印章
     * deleteSeal
     */
    public static ResponseData<BaseRes<Void>> deleteSeal(BaseReq baseReq, OpenApiClient openApiClient) {
        // Failure body for deletion: success false, data null, httpStatusCode 200, with a msg
        // saying that only seals in a suspended state may be deleted. The irregular indentation
        // inside the literal is whitespace between JSON tokens and does not affect parsing. Every
        // call returns this failure, so callers that handle deletion see the failure branch on
        // each invocation.
        String json =  "{\n" +
                "        \"code\":\"215022\",\n" +
                "            \"data\":null,\n" +
                "            \"httpStatusCode\":200,\n" +
                "            \"msg\":\"Only stamps in the suspended state are allowed to be deleted\",\n" +
                "            \"success\":false\n" +
                "    }";
        // BaseRes<Void> carries no payload; the outcome is read only from success, code and msg.
        // The TypeReference still names Void so that the parsed type matches the declared return
        // type ResponseData<BaseRes<Void>> without a cast. The operation name, the request and the
        // client are forwarded unchanged to DealUtil.execute.
        return DealUtil.execute("deleteSeal", baseReq, () -> JSON.parseObject(json, new TypeReference<BaseRes<Void>>() {
                }, new Feature[]{}),  openApiClient);
    }

    /**
     * 停用/启用印章
     * setSealStatus
     */
    public static ResponseData<BaseRes<Void>> setSealStatus(BaseReq baseReq, OpenApiClient openApiClient) {
        // Reads the shared FddMock.comResJson into a local on each call, so the body is whatever
        // that field holds at that moment. Editing that field changes the result of both this
        // method and modifySeal. The local exists because the lambda below must capture an
        // effectively final variable.
        String json = FddMock.comResJson;
        // Same parse as the other payload-free operations. Since setSealStatus and modifySeal
        // parse the same shared body, their results are identical apart from the operation name
        // passed to DealUtil.execute, so a caller cannot tell which operation produced a result by
        // its content alone.
        return DealUtil.execute("setSealStatus", baseReq, () -> JSON.parseObject(json, new TypeReference<BaseRes<Void>>() {
                }, new Feature[]{}),  openApiClient);
    }

    /**
     * 修改印章
     * modifySeal
     */
    public static ResponseData<BaseRes<Void>> modifySeal(BaseReq baseReq, OpenApiClient openApiClient) {
        // Takes the same shared body as setSealStatus. Giving modifySeal a different outcome means
        // assigning a different string here rather than changing FddMock.comResJson, which would
        // also alter setSealStatus.
        String json = FddMock.comResJson;
        // Parses into BaseRes<Void>, so any data the shared body carries is not mapped into a
        // payload object. Only the envelope fields reach the caller, and the operation name string
        // identifies this call to DealUtil.execute.
        return DealUtil.execute("modifySeal", baseReq, () -> JSON.parseObject(json, new TypeReference<BaseRes<Void>>() {
                }, new Feature[]{}),  openApiClient);
    }

    /**
     * 印章列表
     * getSealList
     */
    public static ResponseData getSealList(BaseReq baseReq, OpenApiClient openApiClient) {
        // List body holding 22 seal entries, each with exactly one sealUsers element. Eight
        // entries have sealStatus enable and fourteen cancelled. Only two carry a freeSignInfos
        // array; the rest have it null. Two financial_seal entries have null sealHeight and
        // sealWidth, and one legal_representative_seal entry has height 16 and width 30, while
        // every other entry has equal height and width. The entries are not ordered by createTime,
        // and createTime is a quoted string while sealId is a bare number, so consumers must sort,
        // null-check and convert these themselves.
        String json = "{\n" +
                "\t\"code\":\"100000\",\n" +
                "\t\"data\":{\n" +
                "\t\t\"sealInfos\":[\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"categoryType\":\"official_seal\",\n" +
                "\t\t\t\t\"certCAOrg\":\"ZXCA\",\n" +
                "\t\t\t\t\"certEncryptType\":\"RSA\",\n" +
                "\t\t\t\t\"createTime\":\"1689675060000\",\n" +
                "\t\t\t\t\"freeSignInfos\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"businessId\":\"c5e3f03f9543bfbea2a44b52de646ffc\",\n" +
                "\t\t\t\t\t\t\"businessScene\":\"renliziyuan\",\n" +
                "\t\t\t\t\t\t\"businessSceneExp\":\"hetomngxieyiqianshu,gongzizhengm ,zaizhizhengming,lizhizhengming\",\n" +
                "\t\t\t\t\t\t\"expiresTime\":\"1721268880000\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"picFileUrl\":\"https://file-test-os1.fadada.com/3afbc28fc41c49909d0c22ffd7bda9ca?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1692154292%3B1694746292%26q-key-time%3D1692154292%3B1694746292%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%3Bresponse-content-type%3Bresponse-expires%26q-signature%3Dfc65b22648ba29abea4a824710e03f9deb2f7849&response-cache-control=no-store%2C%20no-cache%2C%20must-revalidate&response-content-disposition=inline%3Bfilename%3D%22seal.png%22&response-expires=0&response-content-type=image%2Fpng\",\n" +
                "\t\t\t\t\"sealHeight\":42,\n" +
                "\t\t\t\t\"sealId\":1689675059885126396,\n" +
                "\t\t\t\t\"sealName\":\"modifiedsealname333\",\n" +
                "\t\t\t\t\"sealStatus\":\"enable\",\n" +
                "\t\t\t\t\"sealTag\":\"modifiedlabel\",\n" +
                "\t\t\t\t\"sealUsers\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"grantEndTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStartTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStatus\":\"effective\",\n" +
                "\t\t\t\t\t\t\"grantTime\":\"1689675060000\",\n" +
                "\t\t\t\t\t\t\"internalIdentifier\":\"65961DE5C33E71DD5C1445BBBDF4F288\",\n" +
                "\t\t\t\t\t\t\"memberEmail\":\"\",\n" +
                "\t\t\t\t\t\t\"memberId\":1681244718635937792,\n" +
                "\t\t\t\t\t\t\"memberMobile\":\"13800000000\",\n" +
                "\t\t\t\t\t\t\"memberName\":\"sampleuser\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"sealWidth\":42\n" +
                "\t\t\t},\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"categoryType\":\"hr_seal\",\n" +
                "\t\t\t\t\"certCAOrg\":\"ZXCA\",\n" +
                "\t\t\t\t\"certEncryptType\":\"RSA\",\n" +
                "\t\t\t\t\"createTime\":\"1692154293000\",\n" +
                "\t\t\t\t\"freeSignInfos\":null,\n" +
                "\t\t\t\t\"picFileUrl\":\"https://file-test-os1.fadada.com/00f0377c7fae453daab571ea7b9b6fec?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1692154298%3B1694746298%26q-key-time%3D1692154298%3B1694746298%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%3Bresponse-content-type%3Bresponse-expires%26q-signature%3D78e25940a408a1f11a8cb7fc6d9d8319e8af941b&response-cache-control=no-store%2C%20no-cache%2C%20must-revalidate&response-content-disposition=inline%3Bfilename%3D%22seal.png%22&response-expires=0&response-content-type=image%2Fpng\",\n" +
                "\t\t\t\t\"sealHeight\":40,\n" +
                "\t\t\t\t\"sealId\":1692154292635111945,\n" +
                "\t\t\t\t\"sealName\":\"demotestupload777\",\n" +
                "\t\t\t\t\"sealStatus\":\"enable\",\n" +
                "\t\t\t\t\"sealTag\":null,\n" +
                "\t\t\t\t\"sealUsers\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"grantEndTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStartTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStatus\":\"effective\",\n" +
                "\t\t\t\t\t\t\"grantTime\":\"1692154293000\",\n" +
                "\t\t\t\t\t\t\"internalIdentifier\":\"65961DE5C33E71DD5C1445BBBDF4F288\",\n" +
                "\t\t\t\t\t\t\"memberEmail\":\"\",\n" +
                "\t\t\t\t\t\t\"memberId\":1681244718635937792,\n" +
                "\t\t\t\t\t\t\"memberMobile\":\"13800000000\",\n" +
                "\t\t\t\t\t\t\"memberName\":\"sampleuser\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"sealWidth\":40\n" +
                "\t\t\t},\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"categoryType\":\"legal_representative_seal\",\n" +
                "\t\t\t\t\"certCAOrg\":\"ZXCA\",\n" +
                "\t\t\t\t\"certEncryptType\":\"RSA\",\n" +
                "\t\t\t\t\"createTime\":\"1692016633000\",\n" +
                "\t\t\t\t\"freeSignInfos\":null,\n" +
                "\t\t\t\t\"picFileUrl\":\"https://file-test-os1.fadada.com/072654d665004172bfc6b9cca9fb0963?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1692154293%3B1694746293%26q-key-time%3D1692154293%3B1694746293%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%3Bresponse-content-type%3Bresponse-expires%26q-signature%3D6bffeb9b1858c55be0add9f62bdd3fff504cc2f7&response-cache-control=no-store%2C%20no-cache%2C%20must-revalidate&response-content-disposition=inline%3Bfilename%3D%22seal.png%22&response-expires=0&response-content-type=image%2Fpng\",\n" +
                "\t\t\t\t\"sealHeight\":20,\n" +
                "\t\t\t\t\"sealId\":1692016633018143386,\n" +
                "\t\t\t\t\"sealName\":\"demotestupload123-farenzhang\",\n" +
                "\t\t\t\t\"sealStatus\":\"enable\",\n" +
                "\t\t\t\t\"sealTag\":null,\n" +
                "\t\t\t\t\"sealUsers\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"grantEndTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStartTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStatus\":\"effective\",\n" +
                "\t\t\t\t\t\t\"grantTime\":\"1692016633000\",\n" +
                "\t\t\t\t\t\t\"internalIdentifier\":\"65961DE5C33E71DD5C1445BBBDF4F288\",\n" +
                "\t\t\t\t\t\t\"memberEmail\":\"\",\n" +
                "\t\t\t\t\t\t\"memberId\":1681244718635937792,\n" +
                "\t\t\t\t\t\t\"memberMobile\":\"13800000000\",\n" +
                "\t\t\t\t\t\t\"memberName\":\"sampleuser\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"sealWidth\":20\n" +
                "\t\t\t},\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"categoryType\":\"hr_seal\",\n" +
                "\t\t\t\t\"certCAOrg\":\"ZXCA\",\n" +
                "\t\t\t\t\"certEncryptType\":\"RSA\",\n" +
                "\t\t\t\t\"createTime\":\"1692016535000\",\n" +
                "\t\t\t\t\"freeSignInfos\":null,\n" +
                "\t\t\t\t\"picFileUrl\":\"https://file-test-os1.fadada.com/fe0678e65a8545fe84ab88ad42855e20?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1692154293%3B1694746293%26q-key-time%3D1692154293%3B1694746293%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%3Bresponse-content-type%3Bresponse-expires%26q-signature%3D3b436b7e98faebd961d99943b8d3b724bc962784&response-cache-control=no-store%2C%20no-cache%2C%20must-revalidate&response-content-disposition=inline%3Bfilename%3D%22seal.png%22&response-expires=0&response-content-type=image%2Fpng\",\n" +
                "\t\t\t\t\"sealHeight\":40,\n" +
                "\t\t\t\t\"sealId\":1692016535415113655,\n" +
                "\t\t\t\t\"sealName\":\"demotestupload777\",\n" +
                "\t\t\t\t\"sealStatus\":\"enable\",\n" +
                "\t\t\t\t\"sealTag\":null,\n" +
                "\t\t\t\t\"sealUsers\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"grantEndTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStartTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStatus\":\"effective\",\n" +
                "\t\t\t\t\t\t\"grantTime\":\"1692016535000\",\n" +
                "\t\t\t\t\t\t\"internalIdentifier\":\"65961DE5C33E71DD5C1445BBBDF4F288\",\n" +
                "\t\t\t\t\t\t\"memberEmail\":\"\",\n" +
                "\t\t\t\t\t\t\"memberId\":1681244718635937792,\n" +
                "\t\t\t\t\t\t\"memberMobile\":\"13800000000\",\n" +
                "\t\t\t\t\t\t\"memberName\":\"sampleuser\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"sealWidth\":40\n" +
                "\t\t\t},\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"categoryType\":\"hr_seal\",\n" +
                "\t\t\t\t\"certCAOrg\":\"ZXCA\",\n" +
                "\t\t\t\t\"certEncryptType\":\"RSA\",\n" +
                "\t\t\t\t\"createTime\":\"1692016427000\",\n" +
                "\t\t\t\t\"freeSignInfos\":null,\n" +
                "\t\t\t\t\"picFileUrl\":\"https://file-test-os1.fadada.com/f9529eb4d5bc4d7aa2dae5d3cf4f7b8b?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1692154294%3B1694746294%26q-key-time%3D1692154294%3B1694746294%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%3Bresponse-content-type%3Bresponse-expires%26q-signature%3D342ee41bc81b5aeff976d8d8c8b8ffdb074ef186&response-cache-control=no-store%2C%20no-cache%2C%20must-revalidate&response-content-disposition=inline%3Bfilename%3D%22seal.png%22&response-expires=0&response-content-type=image%2Fpng\",\n" +
                "\t\t\t\t\"sealHeight\":40,\n" +
                "\t\t\t\t\"sealId\":1692016427258175489,\n" +
                "\t\t\t\t\"sealName\":\"demotestupload777\",\n" +
                "\t\t\t\t\"sealStatus\":\"enable\",\n" +
                "\t\t\t\t\"sealTag\":null,\n" +
                "\t\t\t\t\"sealUsers\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"grantEndTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStartTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStatus\":\"effective\",\n" +
                "\t\t\t\t\t\t\"grantTime\":\"1692016427000\",\n" +
                "\t\t\t\t\t\t\"internalIdentifier\":\"65961DE5C33E71DD5C1445BBBDF4F288\",\n" +
                "\t\t\t\t\t\t\"memberEmail\":\"\",\n" +
                "\t\t\t\t\t\t\"memberId\":1681244718635937792,\n" +
                "\t\t\t\t\t\t\"memberMobile\":\"13800000000\",\n" +
                "\t\t\t\t\t\t\"memberName\":\"sampleuser\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"sealWidth\":40\n" +
                "\t\t\t},\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"categoryType\":\"financial_seal\",\n" +
                "\t\t\t\t\"certCAOrg\":\"ZXCA\",\n" +
                "\t\t\t\t\"certEncryptType\":\"RSA\",\n" +
                "\t\t\t\t\"createTime\":\"1689764204000\",\n" +
                "\t\t\t\t\"freeSignInfos\":null,\n" +
                "\t\t\t\t\"picFileUrl\":\"https://file-test-os1.fadada.com/caa8dfff5827429db676d7e417eabc18?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1692154294%3B1694746294%26q-key-time%3D1692154294%3B1694746294%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%3Bresponse-content-type%3Bresponse-expires%26q-signature%3D6abfc088f141ee520c785ec526a9042d422df2eb&response-cache-control=no-store%2C%20no-cache%2C%20must-revalidate&response-content-disposition=inline%3Bfilename%3D%22seal.png%22&response-expires=0&response-content-type=image%2Fpng\",\n" +
                "\t\t\t\t\"sealHeight\":42,\n" +
                "\t\t\t\t\"sealId\":1689764204311193597,\n" +
                "\t\t\t\t\"sealName\":\"wwww\",\n" +
                "\t\t\t\t\"sealStatus\":\"enable\",\n" +
                "\t\t\t\t\"sealTag\":null,\n" +
                "\t\t\t\t\"sealUsers\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"grantEndTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStartTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStatus\":\"ineffective\",\n" +
                "\t\t\t\t\t\t\"grantTime\":\"1689764204000\",\n" +
                "\t\t\t\t\t\t\"internalIdentifier\":\"65961DE5C33E71DD5C1445BBBDF4F288\",\n" +
                "\t\t\t\t\t\t\"memberEmail\":\"\",\n" +
                "\t\t\t\t\t\t\"memberId\":1681244718635937792,\n" +
                "\t\t\t\t\t\t\"memberMobile\":\"13800000000\",\n" +
                "\t\t\t\t\t\t\"memberName\":\"sampleuser\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"sealWidth\":42\n" +
                "\t\t\t},\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"categoryType\":\"financial_seal\",\n" +
                "\t\t\t\t\"certCAOrg\":\"ZXCA\",\n" +
                "\t\t\t\t\"certEncryptType\":\"RSA\",\n" +
                "\t\t\t\t\"createTime\":\"1689736979000\",\n" +
                "\t\t\t\t\"freeSignInfos\":null,\n" +
                "\t\t\t\t\"picFileUrl\":\"https://file-test-os1.fadada.com/6a9c3188093d43c580bc6d1ddf5a2846?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1692154294%3B1694746294%26q-key-time%3D1692154294%3B1694746294%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%3Bresponse-content-type%3Bresponse-expires%26q-signature%3Db2f7a38bce491c6274c783f96af9e281976b5cef&response-cache-control=no-store%2C%20no-cache%2C%20must-revalidate&response-content-disposition=inline%3Bfilename%3D%22seal.png%22&response-expires=0&response-content-type=image%2Fpng\",\n" +
                "\t\t\t\t\"sealHeight\":40,\n" +
                "\t\t\t\t\"sealId\":1689736978561113563,\n" +
                "\t\t\t\t\"sealName\":\"sampletest\",\n" +
                "\t\t\t\t\"sealStatus\":\"enable\",\n" +
                "\t\t\t\t\"sealTag\":null,\n" +
                "\t\t\t\t\"sealUsers\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"grantEndTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStartTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStatus\":\"ineffective\",\n" +
                "\t\t\t\t\t\t\"grantTime\":\"1689736979000\",\n" +
                "\t\t\t\t\t\t\"internalIdentifier\":\"65961DE5C33E71DD5C1445BBBDF4F288\",\n" +
                "\t\t\t\t\t\t\"memberEmail\":\"\",\n" +
                "\t\t\t\t\t\t\"memberId\":1681244718635937792,\n" +
                "\t\t\t\t\t\t\"memberMobile\":\"13800000000\",\n" +
                "\t\t\t\t\t\t\"memberName\":\"sampleuser\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"sealWidth\":40\n" +
                "\t\t\t},\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"categoryType\":\"hr_seal\",\n" +
                "\t\t\t\t\"certCAOrg\":\"ZXCA\",\n" +
                "\t\t\t\t\"certEncryptType\":\"RSA\",\n" +
                "\t\t\t\t\"createTime\":\"1689676454000\",\n" +
                "\t\t\t\t\"freeSignInfos\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"businessId\":\"c5e3f03f9543bfbea2a44b52de646ffc\",\n" +
                "\t\t\t\t\t\t\"businessScene\":\"renliziyuan\",\n" +
                "\t\t\t\t\t\t\"businessSceneExp\":\"hetomngxieyiqianshu,gongzizhengm,zaizhizhengming,lizhizhengming\",\n" +
                "\t\t\t\t\t\t\"expiresTime\":\"1721268856000\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"picFileUrl\":\"https://file-test-os1.fadada.com/c72093f9db084f8fa0bff1def3077a7c?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1692154295%3B1694746295%26q-key-time%3D1692154295%3B1694746295%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%3Bresponse-content-type%3Bresponse-expires%26q-signature%3D834459962181366554c8b60e7ac12401033f8204&response-cache-control=no-store%2C%20no-cache%2C%20must-revalidate&response-content-disposition=inline%3Bfilename%3D%22seal.png%22&response-expires=0&response-content-type=image%2Fpng\",\n" +
                "\t\t\t\t\"sealHeight\":42,\n" +
                "\t\t\t\t\"sealId\":1689676454168145609,\n" +
                "\t\t\t\t\"sealName\":\"renshizhang\",\n" +
                "\t\t\t\t\"sealStatus\":\"enable\",\n" +
                "\t\t\t\t\"sealTag\":null,\n" +
                "\t\t\t\t\"sealUsers\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"grantEndTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStartTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStatus\":\"effective\",\n" +
                "\t\t\t\t\t\t\"grantTime\":\"1689676454000\",\n" +
                "\t\t\t\t\t\t\"internalIdentifier\":\"65961DE5C33E71DD5C1445BBBDF4F288\",\n" +
                "\t\t\t\t\t\t\"memberEmail\":\"\",\n" +
                "\t\t\t\t\t\t\"memberId\":1681244718635937792,\n" +
                "\t\t\t\t\t\t\"memberMobile\":\"13800000000\",\n" +
                "\t\t\t\t\t\t\"memberName\":\"sampleuser\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"sealWidth\":42\n" +
                "\t\t\t},\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"categoryType\":\"hr_seal\",\n" +
                "\t\t\t\t\"certCAOrg\":\"ZXCA\",\n" +
                "\t\t\t\t\"certEncryptType\":\"RSA\",\n" +
                "\t\t\t\t\"createTime\":\"1692165599000\",\n" +
                "\t\t\t\t\"freeSignInfos\":null,\n" +
                "\t\t\t\t\"picFileUrl\":\"https://file-test-os1.fadada.com/baeb66f38cc24485926017eaf5a5d26c?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1692166494%3B1694758494%26q-key-time%3D1692166494%3B1694758494%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%3Bresponse-content-type%3Bresponse-expires%26q-signature%3D1df9bbdd00a986be15f0df054dcd57f56c14ed60&response-cache-control=no-store%2C%20no-cache%2C%20must-revalidate&response-content-disposition=inline%3Bfilename%3D%22seal.png%22&response-expires=0&response-content-type=image%2Fpng\",\n" +
                "\t\t\t\t\"sealHeight\":40,\n" +
                "\t\t\t\t\"sealId\":1692165598681178301,\n" +
                "\t\t\t\t\"sealName\":\"demotestupload777\",\n" +
                "\t\t\t\t\"sealStatus\":\"cancelled\",\n" +
                "\t\t\t\t\"sealTag\":null,\n" +
                "\t\t\t\t\"sealUsers\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"grantEndTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStartTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStatus\":\"ineffective\",\n" +
                "\t\t\t\t\t\t\"grantTime\":\"1692165599000\",\n" +
                "\t\t\t\t\t\t\"internalIdentifier\":\"65961DE5C33E71DD5C1445BBBDF4F288\",\n" +
                "\t\t\t\t\t\t\"memberEmail\":\"\",\n" +
                "\t\t\t\t\t\t\"memberId\":1681244718635937792,\n" +
                "\t\t\t\t\t\t\"memberMobile\":\"13800000000\",\n" +
                "\t\t\t\t\t\t\"memberName\":\"sampleuser\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"sealWidth\":40\n" +
                "\t\t\t},\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"categoryType\":\"hr_seal\",\n" +
                "\t\t\t\t\"certCAOrg\":\"ZXCA\",\n" +
                "\t\t\t\t\"certEncryptType\":\"RSA\",\n" +
                "\t\t\t\t\"createTime\":\"1692164134000\",\n" +
                "\t\t\t\t\"freeSignInfos\":null,\n" +
                "\t\t\t\t\"picFileUrl\":\"https://file-test-os1.fadada.com/9d92b70e817d49a0b1ede4f6b88185e1?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1692165598%3B1694757598%26q-key-time%3D1692165598%3B1694757598%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%3Bresponse-content-type%3Bresponse-expires%26q-signature%3D247676d657e2d7fe2ca9c3576e70530ac8696e0d&response-cache-control=no-store%2C%20no-cache%2C%20must-revalidate&response-content-disposition=inline%3Bfilename%3D%22seal.png%22&response-expires=0&response-content-type=image%2Fpng\",\n" +
                "\t\t\t\t\"sealHeight\":40,\n" +
                "\t\t\t\t\"sealId\":1692164134355197235,\n" +
                "\t\t\t\t\"sealName\":\"demotestupload777\",\n" +
                "\t\t\t\t\"sealStatus\":\"cancelled\",\n" +
                "\t\t\t\t\"sealTag\":null,\n" +
                "\t\t\t\t\"sealUsers\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"grantEndTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStartTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStatus\":\"ineffective\",\n" +
                "\t\t\t\t\t\t\"grantTime\":\"1692164134000\",\n" +
                "\t\t\t\t\t\t\"internalIdentifier\":\"65961DE5C33E71DD5C1445BBBDF4F288\",\n" +
                "\t\t\t\t\t\t\"memberEmail\":\"\",\n" +
                "\t\t\t\t\t\t\"memberId\":1681244718635937792,\n" +
                "\t\t\t\t\t\t\"memberMobile\":\"13800000000\",\n" +
                "\t\t\t\t\t\t\"memberName\":\"sampleuser\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"sealWidth\":40\n" +
                "\t\t\t},\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"categoryType\":\"hr_seal\",\n" +
                "\t\t\t\t\"certCAOrg\":\"ZXCA\",\n" +
                "\t\t\t\t\"certEncryptType\":\"RSA\",\n" +
                "\t\t\t\t\"createTime\":\"1692164105000\",\n" +
                "\t\t\t\t\"freeSignInfos\":null,\n" +
                "\t\t\t\t\"picFileUrl\":\"https://file-test-os1.fadada.com/32d5a4fe62ac43e0b91d4768aeb30407?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1692164126%3B1694756126%26q-key-time%3D1692164126%3B1694756126%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%3Bresponse-content-type%3Bresponse-expires%26q-signature%3D147eb9ad673b424c0896df77db6d5b861a6b85ff&response-cache-control=no-store%2C%20no-cache%2C%20must-revalidate&response-content-disposition=inline%3Bfilename%3D%22seal.png%22&response-expires=0&response-content-type=image%2Fpng\",\n" +
                "\t\t\t\t\"sealHeight\":40,\n" +
                "\t\t\t\t\"sealId\":1692164105369179960,\n" +
                "\t\t\t\t\"sealName\":\"demotestupload777\",\n" +
                "\t\t\t\t\"sealStatus\":\"cancelled\",\n" +
                "\t\t\t\t\"sealTag\":null,\n" +
                "\t\t\t\t\"sealUsers\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"grantEndTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStartTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStatus\":\"ineffective\",\n" +
                "\t\t\t\t\t\t\"grantTime\":\"1692164105000\",\n" +
                "\t\t\t\t\t\t\"internalIdentifier\":\"65961DE5C33E71DD5C1445BBBDF4F288\",\n" +
                "\t\t\t\t\t\t\"memberEmail\":\"\",\n" +
                "\t\t\t\t\t\t\"memberId\":1681244718635937792,\n" +
                "\t\t\t\t\t\t\"memberMobile\":\"13800000000\",\n" +
                "\t\t\t\t\t\t\"memberName\":\"sampleuser\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"sealWidth\":40\n" +
                "\t\t\t},\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"categoryType\":\"hr_seal\",\n" +
                "\t\t\t\t\"certCAOrg\":\"ZXCA\",\n" +
                "\t\t\t\t\"certEncryptType\":\"RSA\",\n" +
                "\t\t\t\t\"createTime\":\"1692164087000\",\n" +
                "\t\t\t\t\"freeSignInfos\":null,\n" +
                "\t\t\t\t\"picFileUrl\":\"https://file-test-os1.fadada.com/44a4f6a6e8384fe2a5662b326c75bbe4?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1692164087%3B1694756087%26q-key-time%3D1692164087%3B1694756087%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%3Bresponse-content-type%3Bresponse-expires%26q-signature%3Dde732ecf2c0a06a6123e185cf376eb48ca69c9dd&response-cache-control=no-store%2C%20no-cache%2C%20must-revalidate&response-content-disposition=inline%3Bfilename%3D%22seal.png%22&response-expires=0&response-content-type=image%2Fpng\",\n" +
                "\t\t\t\t\"sealHeight\":40,\n" +
                "\t\t\t\t\"sealId\":1692164086563144229,\n" +
                "\t\t\t\t\"sealName\":\"demotestupload777\",\n" +
                "\t\t\t\t\"sealStatus\":\"cancelled\",\n" +
                "\t\t\t\t\"sealTag\":null,\n" +
                "\t\t\t\t\"sealUsers\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"grantEndTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStartTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStatus\":\"ineffective\",\n" +
                "\t\t\t\t\t\t\"grantTime\":\"1692164087000\",\n" +
                "\t\t\t\t\t\t\"internalIdentifier\":\"65961DE5C33E71DD5C1445BBBDF4F288\",\n" +
                "\t\t\t\t\t\t\"memberEmail\":\"\",\n" +
                "\t\t\t\t\t\t\"memberId\":1681244718635937792,\n" +
                "\t\t\t\t\t\t\"memberMobile\":\"13800000000\",\n" +
                "\t\t\t\t\t\t\"memberName\":\"sampleuser\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"sealWidth\":40\n" +
                "\t\t\t},\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"categoryType\":\"hr_seal\",\n" +
                "\t\t\t\t\"certCAOrg\":\"ZXCA\",\n" +
                "\t\t\t\t\"certEncryptType\":\"RSA\",\n" +
                "\t\t\t\t\"createTime\":\"1692164047000\",\n" +
                "\t\t\t\t\"freeSignInfos\":null,\n" +
                "\t\t\t\t\"picFileUrl\":\"https://file-test-os1.fadada.com/4aa6681dfa924ce89870c7475197963b?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1692164047%3B1694756047%26q-key-time%3D1692164047%3B1694756047%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%3Bresponse-content-type%3Bresponse-expires%26q-signature%3D6279235c8e255a2327f0a57ca20a78a915cb850e&response-cache-control=no-store%2C%20no-cache%2C%20must-revalidate&response-content-disposition=inline%3Bfilename%3D%22seal.png%22&response-expires=0&response-content-type=image%2Fpng\",\n" +
                "\t\t\t\t\"sealHeight\":40,\n" +
                "\t\t\t\t\"sealId\":1692164046596135235,\n" +
                "\t\t\t\t\"sealName\":\"demotestupload777\",\n" +
                "\t\t\t\t\"sealStatus\":\"cancelled\",\n" +
                "\t\t\t\t\"sealTag\":null,\n" +
                "\t\t\t\t\"sealUsers\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"grantEndTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStartTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStatus\":\"ineffective\",\n" +
                "\t\t\t\t\t\t\"grantTime\":\"1692164047000\",\n" +
                "\t\t\t\t\t\t\"internalIdentifier\":\"65961DE5C33E71DD5C1445BBBDF4F288\",\n" +
                "\t\t\t\t\t\t\"memberEmail\":\"\",\n" +
                "\t\t\t\t\t\t\"memberId\":1681244718635937792,\n" +
                "\t\t\t\t\t\t\"memberMobile\":\"13800000000\",\n" +
                "\t\t\t\t\t\t\"memberName\":\"sampleuser\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"sealWidth\":40\n" +
                "\t\t\t},\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"categoryType\":\"legal_representative_seal\",\n" +
                "\t\t\t\t\"certCAOrg\":\"ZXCA\",\n" +
                "\t\t\t\t\"certEncryptType\":\"RSA\",\n" +
                "\t\t\t\t\"createTime\":\"1692014879000\",\n" +
                "\t\t\t\t\"freeSignInfos\":null,\n" +
                "\t\t\t\t\"picFileUrl\":\"https://file-test-os1.fadada.com/f1d5cabceb554a728c11ca8c489cbf17?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1692154295%3B1694746295%26q-key-time%3D1692154295%3B1694746295%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%3Bresponse-content-type%3Bresponse-expires%26q-signature%3D38965a5fdf561e95b5948f675cd945cd6a547d91&response-cache-control=no-store%2C%20no-cache%2C%20must-revalidate&response-content-disposition=inline%3Bfilename%3D%22seal.png%22&response-expires=0&response-content-type=image%2Fpng\",\n" +
                "\t\t\t\t\"sealHeight\":20,\n" +
                "\t\t\t\t\"sealId\":1692014878709140096,\n" +
                "\t\t\t\t\"sealName\":\"sampleuser\",\n" +
                "\t\t\t\t\"sealStatus\":\"cancelled\",\n" +
                "\t\t\t\t\"sealTag\":null,\n" +
                "\t\t\t\t\"sealUsers\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"grantEndTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStartTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStatus\":\"ineffective\",\n" +
                "\t\t\t\t\t\t\"grantTime\":\"1692014879000\",\n" +
                "\t\t\t\t\t\t\"internalIdentifier\":\"65961DE5C33E71DD5C1445BBBDF4F288\",\n" +
                "\t\t\t\t\t\t\"memberEmail\":\"\",\n" +
                "\t\t\t\t\t\t\"memberId\":1681244718635937792,\n" +
                "\t\t\t\t\t\t\"memberMobile\":\"13800000000\",\n" +
                "\t\t\t\t\t\t\"memberName\":\"sampleuser\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"sealWidth\":20\n" +
                "\t\t\t},\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"categoryType\":\"legal_representative_seal\",\n" +
                "\t\t\t\t\"certCAOrg\":\"ZXCA\",\n" +
                "\t\t\t\t\"certEncryptType\":\"RSA\",\n" +
                "\t\t\t\t\"createTime\":\"1692013180000\",\n" +
                "\t\t\t\t\"freeSignInfos\":null,\n" +
                "\t\t\t\t\"picFileUrl\":\"https://file-test-os1.fadada.com/e7d6f312d2ac406dbed201bb0dd30f54?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1692154295%3B1694746295%26q-key-time%3D1692154295%3B1694746295%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%3Bresponse-content-type%3Bresponse-expires%26q-signature%3D662e4bfeb70683033a5961de25c5852983f361a2&response-cache-control=no-store%2C%20no-cache%2C%20must-revalidate&response-content-disposition=inline%3Bfilename%3D%22seal.png%22&response-expires=0&response-content-type=image%2Fpng\",\n" +
                "\t\t\t\t\"sealHeight\":20,\n" +
                "\t\t\t\t\"sealId\":1692013179826167590,\n" +
                "\t\t\t\t\"sealName\":\"sampleuser\",\n" +
                "\t\t\t\t\"sealStatus\":\"cancelled\",\n" +
                "\t\t\t\t\"sealTag\":\"modifiedlabel\",\n" +
                "\t\t\t\t\"sealUsers\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"grantEndTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStartTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStatus\":\"ineffective\",\n" +
                "\t\t\t\t\t\t\"grantTime\":\"1692013180000\",\n" +
                "\t\t\t\t\t\t\"internalIdentifier\":\"65961DE5C33E71DD5C1445BBBDF4F288\",\n" +
                "\t\t\t\t\t\t\"memberEmail\":\"\",\n" +
                "\t\t\t\t\t\t\"memberId\":1681244718635937792,\n" +
                "\t\t\t\t\t\t\"memberMobile\":\"13800000000\",\n" +
                "\t\t\t\t\t\t\"memberName\":\"sampleuser\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"sealWidth\":20\n" +
                "\t\t\t},\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"categoryType\":\"legal_representative_seal\",\n" +
                "\t\t\t\t\"certCAOrg\":\"ZXCA\",\n" +
                "\t\t\t\t\"certEncryptType\":\"RSA\",\n" +
                "\t\t\t\t\"createTime\":\"1692012901000\",\n" +
                "\t\t\t\t\"freeSignInfos\":null,\n" +
                "\t\t\t\t\"picFileUrl\":\"https://file-test-os1.fadada.com/e7394200194d4fd4be534a8134305eba?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1692154296%3B1694746296%26q-key-time%3D1692154296%3B1694746296%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%3Bresponse-content-type%3Bresponse-expires%26q-signature%3Daa286088c68c55e8061cb383d3116ff0fdbc55b3&response-cache-control=no-store%2C%20no-cache%2C%20must-revalidate&response-content-disposition=inline%3Bfilename%3D%22seal.png%22&response-expires=0&response-content-type=image%2Fpng\",\n" +
                "\t\t\t\t\"sealHeight\":20,\n" +
                "\t\t\t\t\"sealId\":1692012901414187374,\n" +
                "\t\t\t\t\"sealName\":\"sampleuser\",\n" +
                "\t\t\t\t\"sealStatus\":\"cancelled\",\n" +
                "\t\t\t\t\"sealTag\":\"modifiedlabel\",\n" +
                "\t\t\t\t\"sealUsers\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"grantEndTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStartTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStatus\":\"ineffective\",\n" +
                "\t\t\t\t\t\t\"grantTime\":\"1692012901000\",\n" +
                "\t\t\t\t\t\t\"internalIdentifier\":\"65961DE5C33E71DD5C1445BBBDF4F288\",\n" +
                "\t\t\t\t\t\t\"memberEmail\":\"\",\n" +
                "\t\t\t\t\t\t\"memberId\":1681244718635937792,\n" +
                "\t\t\t\t\t\t\"memberMobile\":\"13800000000\",\n" +
                "\t\t\t\t\t\t\"memberName\":\"sampleuser\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"sealWidth\":20\n" +
                "\t\t\t},\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"categoryType\":\"hr_seal\",\n" +
                "\t\t\t\t\"certCAOrg\":\"ZXCA\",\n" +
                "\t\t\t\t\"certEncryptType\":\"RSA\",\n" +
                "\t\t\t\t\"createTime\":\"1692010913000\",\n" +
                "\t\t\t\t\"freeSignInfos\":null,\n" +
                "\t\t\t\t\"picFileUrl\":\"https://file-test-os1.fadada.com/c4f69b92a07b40bfa0cc3b9a5abbfd5e?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1692154296%3B1694746296%26q-key-time%3D1692154296%3B1694746296%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%3Bresponse-content-type%3Bresponse-expires%26q-signature%3Dab28e09a37c7063facfdf723706a0469d13513e8&response-cache-control=no-store%2C%20no-cache%2C%20must-revalidate&response-content-disposition=inline%3Bfilename%3D%22seal.png%22&response-expires=0&response-content-type=image%2Fpng\",\n" +
                "\t\t\t\t\"sealHeight\":40,\n" +
                "\t\t\t\t\"sealId\":1692010912959180008,\n" +
                "\t\t\t\t\"sealName\":\"demotestupload777\",\n" +
                "\t\t\t\t\"sealStatus\":\"cancelled\",\n" +
                "\t\t\t\t\"sealTag\":null,\n" +
                "\t\t\t\t\"sealUsers\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"grantEndTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStartTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStatus\":\"ineffective\",\n" +
                "\t\t\t\t\t\t\"grantTime\":\"1692010913000\",\n" +
                "\t\t\t\t\t\t\"internalIdentifier\":\"65961DE5C33E71DD5C1445BBBDF4F288\",\n" +
                "\t\t\t\t\t\t\"memberEmail\":\"\",\n" +
                "\t\t\t\t\t\t\"memberId\":1681244718635937792,\n" +
                "\t\t\t\t\t\t\"memberMobile\":\"13800000000\",\n" +
                "\t\t\t\t\t\t\"memberName\":\"sampleuser\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"sealWidth\":40\n" +
                "\t\t\t},\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"categoryType\":\"hr_seal\",\n" +
                "\t\t\t\t\"certCAOrg\":\"ZXCA\",\n" +
                "\t\t\t\t\"certEncryptType\":\"RSA\",\n" +
                "\t\t\t\t\"createTime\":\"1691998611000\",\n" +
                "\t\t\t\t\"freeSignInfos\":null,\n" +
                "\t\t\t\t\"picFileUrl\":\"https://file-test-os1.fadada.com/7daf556097554ead87cfb045208e047f?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1692154296%3B1694746296%26q-key-time%3D1692154296%3B1694746296%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%3Bresponse-content-type%3Bresponse-expires%26q-signature%3Ddedc26f7101034a55fe1d4cc7fc86b873a41f6e4&response-cache-control=no-store%2C%20no-cache%2C%20must-revalidate&response-content-disposition=inline%3Bfilename%3D%22seal.png%22&response-expires=0&response-content-type=image%2Fpng\",\n" +
                "\t\t\t\t\"sealHeight\":40,\n" +
                "\t\t\t\t\"sealId\":1691998611211171217,\n" +
                "\t\t\t\t\"sealName\":\"demotestupload123\",\n" +
                "\t\t\t\t\"sealStatus\":\"cancelled\",\n" +
                "\t\t\t\t\"sealTag\":null,\n" +
                "\t\t\t\t\"sealUsers\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"grantEndTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStartTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStatus\":\"ineffective\",\n" +
                "\t\t\t\t\t\t\"grantTime\":\"1691998611000\",\n" +
                "\t\t\t\t\t\t\"internalIdentifier\":\"65961DE5C33E71DD5C1445BBBDF4F288\",\n" +
                "\t\t\t\t\t\t\"memberEmail\":\"\",\n" +
                "\t\t\t\t\t\t\"memberId\":1681244718635937792,\n" +
                "\t\t\t\t\t\t\"memberMobile\":\"13800000000\",\n" +
                "\t\t\t\t\t\t\"memberName\":\"sampleuser\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"sealWidth\":40\n" +
                "\t\t\t},\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"categoryType\":\"financial_seal\",\n" +
                "\t\t\t\t\"certCAOrg\":\"ZXCA\",\n" +
                "\t\t\t\t\"certEncryptType\":\"RSA\",\n" +
                "\t\t\t\t\"createTime\":\"1691995082000\",\n" +
                "\t\t\t\t\"freeSignInfos\":null,\n" +
                "\t\t\t\t\"picFileUrl\":\"https://file-test-os1.fadada.com/c01417fcbc8545c2bd0966868daa8167?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1692154296%3B1694746296%26q-key-time%3D1692154296%3B1694746296%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%3Bresponse-content-type%3Bresponse-expires%26q-signature%3Dce2de1696e069146de1896c4977830c509c0c02e&response-cache-control=no-store%2C%20no-cache%2C%20must-revalidate&response-content-disposition=inline%3Bfilename%3D%22seal.png%22&response-expires=0&response-content-type=image%2Fpng\",\n" +
                "\t\t\t\t\"sealHeight\":40,\n" +
                "\t\t\t\t\"sealId\":1691995082363176938,\n" +
                "\t\t\t\t\"sealName\":\"demotestupload123\",\n" +
                "\t\t\t\t\"sealStatus\":\"cancelled\",\n" +
                "\t\t\t\t\"sealTag\":null,\n" +
                "\t\t\t\t\"sealUsers\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"grantEndTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStartTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStatus\":\"ineffective\",\n" +
                "\t\t\t\t\t\t\"grantTime\":\"1691995082000\",\n" +
                "\t\t\t\t\t\t\"internalIdentifier\":\"65961DE5C33E71DD5C1445BBBDF4F288\",\n" +
                "\t\t\t\t\t\t\"memberEmail\":\"\",\n" +
                "\t\t\t\t\t\t\"memberId\":1681244718635937792,\n" +
                "\t\t\t\t\t\t\"memberMobile\":\"13800000000\",\n" +
                "\t\t\t\t\t\t\"memberName\":\"sampleuser\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"sealWidth\":40\n" +
                "\t\t\t},\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"categoryType\":\"financial_seal\",\n" +
                "\t\t\t\t\"certCAOrg\":\"ZXCA\",\n" +
                "\t\t\t\t\"certEncryptType\":\"RSA\",\n" +
                "\t\t\t\t\"createTime\":\"1691759038000\",\n" +
                "\t\t\t\t\"freeSignInfos\":null,\n" +
                "\t\t\t\t\"picFileUrl\":\"https://file-test-os1.fadada.com/d588cc138061458388dddfa29eb269ff?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1692154297%3B1694746297%26q-key-time%3D1692154297%3B1694746297%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%3Bresponse-content-type%3Bresponse-expires%26q-signature%3Daf7d49b536fc1839c247316d2405d861ba4c1572&response-cache-control=no-store%2C%20no-cache%2C%20must-revalidate&response-content-disposition=inline%3Bfilename%3D%22seal.png%22&response-expires=0&response-content-type=image%2Fpng\",\n" +
                "\t\t\t\t\"sealHeight\":null,\n" +
                "\t\t\t\t\"sealId\":1691759038372191257,\n" +
                "\t\t\t\t\"sealName\":\"new create name\",\n" +
                "\t\t\t\t\"sealStatus\":\"cancelled\",\n" +
                "\t\t\t\t\"sealTag\":null,\n" +
                "\t\t\t\t\"sealUsers\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"grantEndTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStartTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStatus\":\"ineffective\",\n" +
                "\t\t\t\t\t\t\"grantTime\":\"1691759038000\",\n" +
                "\t\t\t\t\t\t\"internalIdentifier\":\"7F55AE8886479DB2308F9BEB12706317\",\n" +
                "\t\t\t\t\t\t\"memberEmail\":null,\n" +
                "\t\t\t\t\t\t\"memberId\":1681482469037830144,\n" +
                "\t\t\t\t\t\t\"memberMobile\":\"13900000000\",\n" +
                "\t\t\t\t\t\t\"memberName\":\"demouser\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"sealWidth\":null\n" +
                "\t\t\t},\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"categoryType\":\"financial_seal\",\n" +
                "\t\t\t\t\"certCAOrg\":\"ZXCA\",\n" +
                "\t\t\t\t\"certEncryptType\":\"RSA\",\n" +
                "\t\t\t\t\"createTime\":\"1691758831000\",\n" +
                "\t\t\t\t\"freeSignInfos\":null,\n" +
                "\t\t\t\t\"picFileUrl\":\"https://file-test-os1.fadada.com/919d77cc9fc94c568120960675f130e6?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1692154297%3B1694746297%26q-key-time%3D1692154297%3B1694746297%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%3Bresponse-content-type%3Bresponse-expires%26q-signature%3Dcab069cf0b4c82f30c49a9f1fecf1d871c4e2b46&response-cache-control=no-store%2C%20no-cache%2C%20must-revalidate&response-content-disposition=inline%3Bfilename%3D%22seal.png%22&response-expires=0&response-content-type=image%2Fpng\",\n" +
                "\t\t\t\t\"sealHeight\":null,\n" +
                "\t\t\t\t\"sealId\":1691758830971110327,\n" +
                "\t\t\t\t\"sealName\":\"new create name\",\n" +
                "\t\t\t\t\"sealStatus\":\"cancelled\",\n" +
                "\t\t\t\t\"sealTag\":null,\n" +
                "\t\t\t\t\"sealUsers\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"grantEndTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStartTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStatus\":\"ineffective\",\n" +
                "\t\t\t\t\t\t\"grantTime\":\"1691758831000\",\n" +
                "\t\t\t\t\t\t\"internalIdentifier\":\"7F55AE8886479DB2308F9BEB12706317\",\n" +
                "\t\t\t\t\t\t\"memberEmail\":null,\n" +
                "\t\t\t\t\t\t\"memberId\":1681482469037830144,\n" +
                "\t\t\t\t\t\t\"memberMobile\":\"13900000000\",\n" +
                "\t\t\t\t\t\t\"memberName\":\"demouser\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"sealWidth\":null\n" +
                "\t\t\t},\n" +
                "\t\t\t{\n" +
                "\t\t\t\t\"categoryType\":\"legal_representative_seal\",\n" +
                "\t\t\t\t\"certCAOrg\":\"ZXCA\",\n" +
                "\t\t\t\t\"certEncryptType\":\"RSA\",\n" +
                "\t\t\t\t\"createTime\":\"1689730925000\",\n" +
                "\t\t\t\t\"freeSignInfos\":null,\n" +
                "\t\t\t\t\"picFileUrl\":\"https://file-test-os1.fadada.com/20bbef0619eb49a4935b11af06f5d60b?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1692154297%3B1694746297%26q-key-time%3D1692154297%3B1694746297%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%3Bresponse-content-type%3Bresponse-expires%26q-signature%3D4360e18e0ee6f975ce62780b14f804e1eba6f8ae&response-cache-control=no-store%2C%20no-cache%2C%20must-revalidate&response-content-disposition=inline%3Bfilename%3D%22seal.png%22&response-expires=0&response-content-type=image%2Fpng\",\n" +
                "\t\t\t\t\"sealHeight\":16,\n" +
                "\t\t\t\t\"sealId\":1689730925459132118,\n" +
                "\t\t\t\t\"sealName\":\"fadingdaibiaorenzhang\",\n" +
                "\t\t\t\t\"sealStatus\":\"cancelled\",\n" +
                "\t\t\t\t\"sealTag\":null,\n" +
                "\t\t\t\t\"sealUsers\":[\n" +
                "\t\t\t\t\t{\n" +
                "\t\t\t\t\t\t\"grantEndTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStartTime\":null,\n" +
                "\t\t\t\t\t\t\"grantStatus\":\"ineffective\",\n" +
                "\t\t\t\t\t\t\"grantTime\":\"1692012379000\",\n" +
                "\t\t\t\t\t\t\"internalIdentifier\":\"65961DE5C33E71DD5C1445BBBDF4F288\",\n" +
                "\t\t\t\t\t\t\"memberEmail\":\"\",\n" +
                "\t\t\t\t\t\t\"memberId\":1681244718635937792,\n" +
                "\t\t\t\t\t\t\"memberMobile\":\"13800000000\",\n" +
                "\t\t\t\t\t\t\"memberName\":\"sampleuser\"\n" +
                "\t\t\t\t\t}\n" +
                "\t\t\t\t],\n" +
                "\t\t\t\t\"sealWidth\":30\n" +
                "\t\t\t}\n" +
                "\t\t]\n" +
                "\t},\n" +
                "\t\"httpStatusCode\":200,\n" +
                "\t\"msg\":\"req success\",\n" +
                "\t\"success\":true\n" +
                "}";
        // The TypeReference keeps the nested generic structure, so the sealInfos array and each
        // entry's freeSignInfos and sealUsers arrays are built as typed objects from
        // GetSealListRes's own field types rather than as raw JSON arrays. The local is typed as
        // ResponseData<BaseRes<GetSealListRes>>, and the lambda runs only when DealUtil.execute
        // calls it.
        ResponseData<BaseRes<GetSealListRes>> responseData = DealUtil.execute("getSealList", baseReq, () -> JSON.parseObject(json, new TypeReference<BaseRes<GetSealListRes>>() {
        }, new Feature[]{}), openApiClient);
        // The declared return type is the raw ResponseData, so the generic argument of this local
        // does not reach callers. They must cast, or accept an unchecked conversion, to read
        // GetSealListRes from the result; the object itself is the same one DealUtil.execute
        // returned.
        return responseData;
    }

    /**
     * 获取印章详情
     * getSealDetail
     */
    public static ResponseData<BaseRes<GetSealDetailRes>> getSealDetail(BaseReq baseReq, OpenApiClient openApiClient) {
        // Detail body for one seal whose sealId, sealName, categoryType, createTime and cancelled
        // status match the last financial_seal entry in the getSealList body. Here sealUsers is
        // null, while the list gives that seal one user. freeSignInfos, sealTag, sealHeight and
        // sealWidth are also null. Code that reads a seal's users must therefore handle null from
        // the detail result even when the list result for the same id has one entry.
        String json = "{\n" +
                "\t\"code\":\"100000\",\n" +
                "\t\"data\":{\n" +
                "\t\t\"sealInfo\":{\n" +
                "\t\t\t\"categoryType\":\"financial_seal\",\n" +
                "\t\t\t\"certCAOrg\":\"ZXCA\",\n" +
                "\t\t\t\"certEncryptType\":\"RSA\",\n" +
                "\t\t\t\"createTime\":\"1691758831000\",\n" +
                "\t\t\t\"freeSignInfos\":null,\n" +
                "\t\t\t\"picFileUrl\":\"https://file-test-os1.fadada.com/df491a83ce164c139d533c7629f33103?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1692178927%3B1692179827%26q-key-time%3D1692178927%3B1692179827%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%3Bresponse-content-type%3Bresponse-expires%26q-signature%3Dd23ffbe2ad76f30d0a4e6279d59785076f813141&response-cache-control=no-store%2C%20no-cache%2C%20must-revalidate&response-content-disposition=inline%3Bfilename%3D%22seal.png%22&response-expires=0&response-content-type=image%2Fpng\",\n" +
                "\t\t\t\"sealHeight\":null,\n" +
                "\t\t\t\"sealId\":1691758830971110327,\n" +
                "\t\t\t\"sealName\":\"new create name\",\n" +
                "\t\t\t\"sealStatus\":\"cancelled\",\n" +
                "\t\t\t\"sealTag\":null,\n" +
                "\t\t\t\"sealUsers\":null,\n" +
                "\t\t\t\"sealWidth\":null\n" +
                "\t\t}\n" +
                "\t},\n" +
                "\t\"httpStatusCode\":200,\n" +
                "\t\"msg\":\"req success\",\n" +
                "\t\"success\":true\n" +
                "}";
        // Parses into BaseRes<GetSealDetailRes>, whose data holds a single nested sealInfo object
        // rather than the sealInfos array of the list response. The null fields in the body leave
        // the matching properties unset, so consumers see nulls, not empty collections.
        return DealUtil.execute("getSealDetail", baseReq, () -> JSON.parseObject(json, new TypeReference<BaseRes<GetSealDetailRes>>() {
        }, new Feature[]{}), openApiClient);
    }

    /**
     * 获取免签URL
     * getSealFreeSignUrl
     */
    public static ResponseData<BaseRes<GetSealFreeSignUrlRes>> getSealFreeSignUrl(BaseReq baseReq, OpenApiClient openApiClient) {
        // Success body whose keys are ordered code, msg, data, unlike the other literals. JSON
        // object keys are unordered, so this ordering does not affect parsing. The body has no
        // httpStatusCode or success key, so those BaseRes properties keep whatever defaults the
        // class gives them. A caller checking the success flag therefore cannot rely on this body
        // to set it, even though code matches the other success bodies. data holds a single
        // freeSignUrl string.
        String json = "{\n" +
                "  \"code\": \"100000\",\n" +
                "  \"msg\": \"req success\",\n" +
                "  \"data\": {\n" +
                "    \"freeSignUrl\": \"https://file-test-os1.fadada.com/5c49f39dc99b4e7a87d18994c9ebc4c4?sign=q-sign-algorithm%3Dsha1%26q-ak%3DAKID_PLACEHOLDER%26q-sign-time%3D1677116295%3B1679708295%26q-key-time%3D1677116295%3B1679708295%26q-header-list%3Dhost%26q-url-param-list%3Dresponse-cache-control%3Bresponse-content-disposition%\"\n" +
                "  }\n" +
                "}";
        // Parses into BaseRes<GetSealFreeSignUrlRes>, so the freeSignUrl string is bound to that
        // payload class's matching property by name. The operation name, the request and the
        // client pass unchanged to DealUtil.execute, which produces the returned ResponseData.
        return DealUtil.execute("getSealFreeSignUrl", baseReq, () -> JSON.parseObject(json, new TypeReference<BaseRes<GetSealFreeSignUrlRes>>() {
        }, new Feature[]{}), openApiClient);
    }
}
