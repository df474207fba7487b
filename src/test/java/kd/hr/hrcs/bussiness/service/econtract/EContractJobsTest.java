/*
 * Tests the electronic contract services against a locally hosted environment that is booted
 * before each test from the econtract resource. Requests are parsed from JSON resources and sent
 * to the sign, authentication, template, subject and charge services. Each link that a service
 * returns is fetched over HTTP to act as the signer or authenticator would, and the test then
 * reads the stored rows again to see the effect. The charge tests first save a token that the
 * local charge server issued, and some of them mark its service as paid before calling the site
 * and TID helpers.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.ChargeServer;
import host.HostMain;
import host.LocalServers;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hrcs.bussiness.HostTestSupport;
import kd.hr.hrcs.bussiness.servicehelper.econtract.KeywordMappingServiceHelper;

class EContractJobsTest {

    /**
     * Runs before every test, so each test starts from what the econtract resource loads and never
     * depends on another test having run first.
     */
    @BeforeEach
    void boot() {
        HostTestSupport.boot("econtract/econtract.json");
    }

    /**
     * Each call parses the resource again into a new SignReqParam, so a test can change one
     * request, such as its mobile or identity, without affecting the next call.
     */
    private static SignReqParam request(String file) {
        return JSON.parseObject(HostTestSupport.read("econtract/" + file), SignReqParam.class);
    }

    /**
     * Looks up the stored sign record by contract number; tests call it again after following a
     * link to see the changed status, as the company-sign test does.
     */
    private static DynamicObject record(String contractNo) {
        return new EContractService().queryContractInfo(contractNo);
    }

    /**
     * The response is discarded; only the effect of the request on the local server matters, and
     * each call passes two 3000 ms limits to HttpClientUtils.
     */
    private static void follow(String url) throws Exception {
        HttpClientUtils.get(url, 3000, 3000);
    }

    /**
     * Uploads without the licence flag, completes authentication by fetching the returned auth
     * URL, insists the result is "2", and hands back the contract number for further steps.
     */
    private static String passAuthentication(SignReqParam req) throws Exception {
        SignRespParam resp = new EContractSignApiService(100L).upLoadContract(req, false);
        follow(resp.getAuthUrl());
        assertEquals("2", new UserAuthApiService(100L).getAuthResult(req));
        return resp.getContractNo();
    }

    @Test
    void aTryWithTheLicenceCheckEndsInTheRefusalAfterTheParameterChecks() {
        EContractSignApiService api = new EContractSignApiService(100L);
        assertEquals("电子合同许可检查未通过，请联系管理员购买许可",
            assertThrows(KDBizException.class, () -> api.upLoadContract(request("sign-company.json"), true)).getMessage());
        assertEquals("合同文件信息为空",
            assertThrows(KDBizException.class, () -> api.upLoadContract(request("sign-missing-file.json"), true)).getMessage());
        SignReqParam badMobile = request("sign-person.json");
        badMobile.setMobile("1380000");
        assertEquals("手机号格式错误", assertThrows(KDBizException.class, () -> api.upLoadContract(badMobile, true)).getMessage());
        SignReqParam badId = request("sign-person.json");
        badId.setIdentity("12345");
        assertEquals("身份证号格式错误", assertThrows(KDBizException.class, () -> api.upLoadContract(badId, false)).getMessage());
        // None of the refused uploads may leave a sign record behind.
        assertTrue(Store.rows("hrcs_signrecord").isEmpty());
    }

    @Test
    void aCompanyContractIsRecordedAndHandedToTheCompanyToSign() throws Exception {
        SignRespParam resp = new EContractSignApiService(100L).upLoadContract(request("sign-company.json"), false);
        DynamicObject record = record(resp.getContractNo());
        assertEquals("2", record.getString("signstatus"));
        assertEquals(2, record.getInt("signflag"));
        assertEquals(5001L, record.getLong("signatrueid"));
        assertTrue(resp.getHandSignUrl().endsWith("/company"));
        assertFalse(new EContractSignApiService(100L).querySignStatus(resp.getContractNo()));
        follow(resp.getHandSignUrl());
        assertTrue(new EContractSignApiService(100L).querySignStatus(resp.getContractNo()));
        assertEquals("3", record(resp.getContractNo()).getString("signstatus"));
        assertFalse(new EContractSignApiService(100L).cancel(resp.getContractNo()), "a finished contract is not cancelled");
    }

    @Test
    void aPersonFirstAuthenticatesThenSignsAndTheCompanyAutoSigns() throws Exception {
        SignReqParam req = request("sign-both.json");
        SignRespParam first = new EContractSignApiService(100L).upLoadContract(req, false);
        assertNotNull(first.getAuthUrl());
        assertNull(first.getHandSignUrl());
        assertEquals(1, Store.rows("hrcs_econtskipauth").size());
        assertEquals("0", new UserAuthApiService(100L).getAuthResult(req));
        follow(first.getAuthUrl());
        assertTrue(new UserAuthApiService(100L).queryAuthResult(req));

        // The same request uploaded after authentication now goes to signing instead. The company
        // seal is applied at once, and the person's hand-sign link is what completes the contract.
        SignRespParam second = new EContractSignApiService(100L).upLoadContract(req, false);
        assertNotNull(second.getSealInfo(), "the company signed at once (sign mode 1)");
        DynamicObject record = record(second.getContractNo());
        assertTrue(new EContractService().companySigned(record.getInt("signflag")));
        assertEquals("2", record.getString("signstatus"));
        follow(second.getHandSignUrl());
        assertTrue(new EContractSignApiService(100L).querySignStatus(second.getContractNo(), req));
        assertTrue(new EContractSignApiService(100L).querySignStatus(second.getContractNo()));
    }

    @Test
    void followingAContractRepeatsTheLinkGivesFilesAndCancels() throws Exception {
        saveToken(charge().issueToken("SVC-1"), tomorrow());
        EContractSignApiService api = new EContractSignApiService(100L);
        String no = api.upLoadContract(request("sign-company.json"), false).getContractNo();
        assertTrue(api.repeatToHandSign(no, request("sign-company.json"), false).getHandSignUrl().contains(no));
        assertTrue(api.contPrevOrDld(no).getSealInfo().getDownloadUrl().contains(no));
        assertEquals("许可扣减失败", assertThrows(KDBizException.class, () -> api.companySign(100L, no, 602L, 0L)).getMessage());
        assertTrue(api.cancel(no));
        assertEquals("0", record(no).getString("signstatus"));
        assertThrows(KDBizException.class, () -> api.repeatToHandSign("XHHREC-unknown", request("sign-company.json")));
    }

    @Test
    void aTemplateIsUploadedWithItsKeywordPositions() {
        DynamicObject template = HostTestSupport.row("hrcs_econtemplate", 601);
        String templateId = new EContractTplApiService().uploadTemplate(template);
        assertTrue(templateId.startsWith("T"));
        SignReqParam req = request("sign-company.json");
        HostTestSupport.row("hrcs_econtemplate", 602);
        // Template 602 is given the cloud id just returned and saved, after which a company upload
        // yields a hand-sign URL.
        DynamicObject notice = HostTestSupport.row("hrcs_econtemplate", 602);
        notice.set("cloudtemp", templateId);
        Store.save(notice);
        assertNotNull(new EContractSignApiService(100L).upLoadContract(req, false).getHandSignUrl());
        // The same template uploaded for org 200 is refused.
        assertThrows(KDBizException.class, () -> new EContractTplApiService(200L).uploadTemplate(template));
    }

    @Test
    void authenticationChecksTheCertificateTypeAndTheServerChecksTheFactors() throws Exception {
        SignReqParam req = request("sign-person.json");
        req.setIdentityType("9999");
        assertEquals("不支持的证件类型", assertThrows(KDBizException.class, () -> new UserAuthApiService(100L).auth("0", req)).getMessage());
        SignReqParam noName = request("sign-person.json");
        noName.setName("");
        assertEquals("name is required", assertThrows(KDBizException.class, () -> new UserAuthApiService(100L).auth("0", noName)).getMessage());
        // auth with mode "1" stores a person-auth record with status "2" before the link is
        // fetched. Fetching it makes getAuthResult return "2" and sets the stored status to "0".
        Map<String, Object> auth = new UserAuthApiService(100L).auth("1", request("sign-person.json"));
        assertEquals("2", Store.rows("hrcs_personauthrecord").get(0).getString("authstatus"));
        follow((String) auth.get("url"));
        assertEquals("2", new UserAuthApiService(100L).getAuthResult(request("sign-person.json")));
        assertEquals("0", Store.rows("hrcs_personauthrecord").get(0).getString("authstatus"));
        // A different mobile with the same other factors counts as a separate authentication that
        // has not been done, so the result is "0".
        SignReqParam otherPhone = request("sign-person.json");
        otherPhone.setMobile("13900000009");
        assertEquals("0", new UserAuthApiService(100L).getAuthResult(otherPhone), "other factors are another authentication");
    }

    @Test
    void contractSubjectsAndSealsAreFoundFromTheOrgAndTheTemplate() {
        assertEquals(901L, ContractSubjectService.queryContractByOrg(100L).getLong("id"));
        assertNull(ContractSubjectService.queryContractByOrg(200L));
        assertEquals(100L, ContractSubjectService.queryTopFiorg());
        assertEquals(100L, ContractSubjectService.queryFiorg(901L));
        assertTrue(ContractSubjectService.isUploadSignature(100L));
        assertFalse(ContractSubjectService.isUploadSignature(200L));
        // The signature id comes from the request, 5001 for the two-party request and 5002 for the
        // company one. The person request has no seal type configured, so it throws, and sign
        // config 611 points to template 601.
        assertEquals(5001L, EContractServiceHelper.getSignatureId(request("sign-both.json")));
        assertEquals(5002L, EContractServiceHelper.getSignatureId(request("sign-company.json")));
        SignReqParam noSealType = request("sign-person.json");
        assertEquals("未配置签章类型", assertThrows(KDBizException.class, () -> EContractServiceHelper.getSignatureId(noSealType)).getMessage());
        assertEquals(601L, EContractServiceHelper.getSignConfig(611L).getDynamicObject("template").getLong("id"));
    }

    /**
     * Returns the local server registered under the name "charge" as a ChargeServer, so tests can
     * issue tokens, mark services paid and read SMS codes.
     */
    private static ChargeServer charge() {
        return LocalServers.server("charge", ChargeServer.class);
    }

    /**
     * Adds 86,400,000 ms (24 h) to the current time, so the stop time is always in the future when
     * the token is saved.
     */
    private static String tomorrow() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(System.currentTimeMillis() + 86_400_000L));
    }

    /**
     * Sends the current account id with the token and stop time. The helper returns null on
     * success and a message on failure, as the site test shows.
     */
    private static String saveToken(String token, String stopTime) {
        Map<String, Object> data = new HashMap<>();
        data.put("accountId", RequestContext.get().getAccountId());
        data.put("access_token", token);
        data.put("stop_time", stopTime);
        return ChargeTokenCallbackServiceHelper.saveToken(data);
    }

    @Test
    void anUnpaidTenantHasNoSitesAndAPaidOneReducesAndResumesThem() {
        assertEquals("Token已过期", saveToken("x", "2020-01-01 00:00:00"));
        assertNull(saveToken(charge().issueToken("SVC-1"), tomorrow()));
        Map<String, Object> unpaid = ChargeSiteService.getSiteDetail();
        assertEquals(false, unpaid.get("success"));
        assertEquals("没有找到电子签章服务", unpaid.get("msg"));
        assertEquals(false, ChargeSiteService.reduceSite("C-1", "R-1").get("success"));

        // Paying for 3 sites lets one reduce succeed, which leaves 3 - 1 = 2 available. Operation
        // R-1 can be resumed only once, and an empty operation id is refused with its own message.
        charge().setPaid("SVC-1", 3);
        assertEquals(true, ChargeSiteService.reduceSite("C-1", "R-1").get("success"));
        assertEquals(2, ChargeSiteService.getSiteDetail().get("availabledSite"));
        assertEquals(true, ChargeSiteService.resumeSite("R-1").get("success"));
        assertEquals(false, ChargeSiteService.resumeSite("R-1").get("success"));
        assertEquals("操作ID为空", ChargeSiteService.resumeSite("").get("msg"));
    }

    @Test
    void aTidIsBoundWithTheSmsCodeAndUnbound() {
        saveToken(charge().issueToken("SVC-1"), tomorrow());
        charge().setPaid("SVC-1", 10);
        assertEquals(true, EcontractChargeServiceHelper.sendSmsCode("13800000001").get("success"));
        JSONObject wrong = EcontractChargeServiceHelper.bindTid("TID-1", "13800000001", "000000");
        assertEquals("verification code is wrong", wrong.getString("msg"));
        assertEquals(true, EcontractChargeServiceHelper.bindTid("TID-1", "13800000001", charge().smsCode("13800000001")).get("success"));
        assertEquals(10, EcontractChargeServiceHelper.getTidInfo("TID-1").getJSONObject("data").getIntValue("totalSite"));
        // Unbinding a second time fails because the TID is no longer bound. updateChargeTid then
        // stores the TID on register 951, where getChargeInfo reads it back.
        assertEquals(true, EcontractChargeServiceHelper.unBindTid("TID-1").get("success"));
        assertEquals(false, EcontractChargeServiceHelper.unBindTid("TID-1").get("success"));
        EcontractChargeServiceHelper.updateChargeTid(951L, "TID-1");
        assertEquals("TID-1", EcontractChargeServiceHelper.getChargeInfo(951L).getString("tid"));
    }

    @Test
    void aWrongServiceKeyGivesNoTokenAndIsLogged() {
        DynamicObject register = HostTestSupport.row("hrcs_chargeregister", 951);
        register.set("servicekey", "WRONG");
        Store.save(register);
        assertNull(ChargeTokenCallbackServiceHelper.getToken(register));
        assertEquals("SVC-1", Store.rows("hrcs_tokenexceptionlog").get(0).getString("enterpriseid"));
        assertEquals(1, Store.rows("host_sms").size());
    }

    @Test
    void keywordMappingsAreKeptAndComparedWithTheTemplateWords() {
        DynamicObject mapping = KeywordMappingServiceHelper.loadKeywordMapping("hlcm_contractapplybase", 601L);
        assertEquals("name,number", KeywordMappingServiceHelper.getMapFromKeywordMapping(mapping.getDynamicObjectCollection("entryentity")).get("hrpi_person"));
        DynamicObjectCollection entries = mapping.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection compared = KeywordMappingServiceHelper.compareKeyword(new HashSet<>(Arrays.asList("Gender", "EndDate")), entries, true);
        assertEquals(2, compared.size());
        assertEquals("EndDate", compared.get(1).getString("wordfield"));
        assertNotNull(compared.get(0).get("id"));
        // After the change is saved, iscustomize is read back through the mapping's id 1101.
        // Deleting the mapping for template 602 reports one row, after which selecting it gives
        // null.
        mapping.set("iscustomize", "1");
        KeywordMappingServiceHelper.update(mapping);
        assertEquals("1", KeywordMappingServiceHelper.loadKeywordMappingDyById(1101L).getString("iscustomize"));
        assertEquals(1, KeywordMappingServiceHelper.deleteKeywordMapping("hlcm_contractapplybase", 602L));
        assertNull(KeywordMappingServiceHelper.selectKeywordMapping("hlcm_contractapplybase", 602L));
        List<DynamicObject> configs = Arrays.asList(KeywordMappingServiceHelper.findEntityByParentId(1201L));
        assertEquals(2, configs.size());
        // A filter rule in JSON becomes a non-null QFilter, and an empty rule gives null.
        String rule = "{\"filterRow\":[{\"fieldName\":\"wordfield\",\"compareType\":\"67\",\"value\":[{\"value\":\"PersonName\"}]}]}";
        assertNotNull(KeywordMappingServiceHelper.convertJsonToQFilter("hrcs_keywordmapping", rule));
        assertNull(KeywordMappingServiceHelper.convertJsonToQFilter("hrcs_keywordmapping", ""));
    }

    @Test
    void theUpgradeLinksKeywordsOfAnEntryToTheEntrysNode() {
        HostMain.loadData(HostTestSupport.read("econtract/upgrade.json"));
        KeywordMappingServiceHelper.upgradTplVariableData();
        DynamicObject entryNode = Store.rows("hrcs_tplvariableconfig").stream()
            .filter(config -> "hrpi_person.eduentry".equals(config.getString("entrynumber"))).findFirst().get();
        DynamicObject keyword = KeywordMappingServiceHelper.loadKeywordMappingDyById(1103L).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(entryNode.getLong("id"), keyword.getLong("relateentityid"));
    }
}
