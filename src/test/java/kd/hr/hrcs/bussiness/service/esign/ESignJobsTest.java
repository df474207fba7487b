/*
 * Exercises the e-sign service layer against the esign fixture, which HostTestSupport.boot reloads
 * before each test. ServiceRouter.getOnlineSrvFactory chooses, for a company, a factory bound to
 * one app configuration; the factory's getters hand out the seal query, seal create/update/delete,
 * cross-company authorisation, sign task, sign link, download and callback services. Provider
 * calls go to the server URL of the app configuration, and follow opens a returned link the way a
 * user would. After editing provider or config rows, a test builds a new factory through factory
 * so that the changed settings are read.
 */
package kd.hr.hrcs.bussiness.service.esign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hrcs.bussiness.HostTestSupport;
import kd.hr.hrcs.bussiness.service.esign.bo.SealAuthInfo;
import kd.hr.hrcs.bussiness.service.esign.bo.SealInfo;
import kd.hr.hrcs.bussiness.service.esign.factory.BaseESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.factory.ServiceRouter;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.FddServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.CallBackEventType;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignCOSealMgrUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;

class ESignJobsTest {
    /**
     * Id of the provider row in hrcs_esignspmgr; it is also the first argument of the config and
     * seal lookup utilities.
     */
    private static final long SP = 1732802837861139456L;

    @BeforeEach
    void boot() {
        HostTestSupport.boot("esign/esign.json");
    }

    /**
     * Builds a fresh factory on each call, so a test that edits settings calls this again
     * afterwards.
     */
    private static BaseESignSrvFactory factory(long corporateId) {
        return ServiceRouter.getOnlineSrvFactory(corporateId);
    }

    /** A saved change of the app settings, with a new modify time as the settings page gives it. */
    private static void changeConfig(java.util.function.Consumer<DynamicObject> change) {
        DynamicObject cfg = HostTestSupport.row("hrcs_esignappcfg", 201);
        change.accept(cfg);
        cfg.set("modifytime", new Date(System.currentTimeMillis() + (long) (Math.random() * 1e6)));
        Store.save(cfg);
    }

    private static String follow(String url) throws Exception {
        return HttpClientUtils.get(url, 3000, 3000);
    }

    private static List<DynamicObject> rows(String entity) {
        return Store.rows(entity);
    }

    @Test
    void aCompanyWithoutOwnAppSignsThroughTheAppOfTheCompanyThatAuthorisedIt() {
        BaseESignSrvFactory factory = factory(102);
        // Company 102 has no app of its own, so its factory uses the configuration 201 of company
        // 101, which authorised it.
        assertEquals("OC-1001", factory.getConfig().getThirdCorpId());
        assertEquals("201", factory.getConfig().getConfigId());
        // The owner lookup still returns 102's own open corporate id, while the factory signs with
        // 101's.
        assertEquals("OC-1002", ESignAppCfgUtil.getOwnerOpenCorpId(SP, 102L));
        KDBizException e = assertThrows(KDBizException.class, () -> ESignAppCfgUtil.getOwnerOpenCorpId(SP, 103L));
        // Company 103 has no usable app, and the exception message names that company.
        assertTrue(e.getMessage().contains("Gamma Co"));
    }

    @Test
    void aProviderWithoutSignTaskServiceOrNoOnlineProviderIsRefused() {
        DynamicObject sp = HostTestSupport.row("hrcs_esignspmgr", SP);
        // Removes the sign task interface from the provider's interface entries.
        sp.getDynamicObjectCollection("entryentity").removeIf(r -> r.getString("interface").endsWith("InitiateSignTask"));
        Store.save(sp);
        // An empty change is still saved with a new modify time, so that the next factory reads
        // the edited provider.
        changeConfig(cfg -> { });
        KDBizException e = assertThrows(KDBizException.class, () -> factory(101).getCorporateSealQuery());
        // Without a sign task interface even the seal query is refused, with a message about
        // creating sign tasks.
        assertTrue(e.getMessage().contains("创建签署任务"), e.getMessage());
        sp.set("enable", "0");
        Store.save(sp);
        // Once the provider is disabled, the router finds no online provider for the company and
        // throws.
        assertThrows(KDBizException.class, () -> factory(101));
    }

    @Test
    void theAccessTokenIsCachedPerAppAndAWrongSecretIsAConfigurationError() {
        String url = ESignAppCfgUtil.getESignAppInfo(201L).getServerUrl();
        OpenApiClient client = new OpenApiClient("APP-HR-01", "S3cr3t-01", url);
        String token = FddServiceHelper.getAccessToken(client);
        // A second client with the same app id and secret gets the same token, because the token
        // is cached per app.
        assertEquals(token, FddServiceHelper.getAccessToken(new OpenApiClient("APP-HR-01", "S3cr3t-01", url)));
        ResponseData wrong = FddServiceHelper.getAccessTokenResp(new OpenApiClient("APP-HR-01", "nope", url));
        // A wrong secret comes back as a response with provider code 100003 instead of an
        // exception.
        assertEquals("100003", ((BaseRes<?>) wrong.getData()).getCode());
        // getAccessToken, unlike getAccessTokenResp, turns the failure for an unknown app into a
        // KDBizException.
        assertThrows(KDBizException.class, () -> FddServiceHelper.getAccessToken(new OpenApiClient("APP-XX", "nope", url)));
    }

    @Test
    void theConfigurationCheckNamesTheWrongSetting() {
        changeConfig(cfg -> cfg.set("thirdcorpid", "OC-9999"));
        BaseESignSrvFactory factory = factory(101);
        ResponseData check = factory.getCorporateSealQuery().check(factory.geteSignAppInfo());
        // The check reports the setting that the provider rejects and quotes its value.
        assertEquals("第三方企业ID=[OC-9999]配置有误。", check.getMsg());
    }

    @Test
    void synchronisingSealsStoresOneSealPerTypeWithItsFreeSignAuthorisation() {
        BaseESignSrvFactory factory = factory(101);
        ResponseData list = factory.getCorporateSealQuery().getSealList("", "OC-1001");
        // synData stores the fetched list for provider SP, company 101 and app config 201 and
        // returns true when it succeeds.
        assertTrue(factory.getCorporateSealQuery().synData(list, SP, 101L, 201L, 101L, "OC-1001"));
        Map<String, String> bySealId = rows("hrcs_esigncoseal").stream().filter(r -> r.getString("sealid") != null)
            .collect(Collectors.toMap(r -> r.getString("sealid"), r -> r.getString("enable")));
        assertEquals("1", bySealId.get("9001"));
        // Seal 9003 is stored but marked as not enabled.
        assertEquals("0", bySealId.get("9003"));
        assertFalse(bySealId.containsKey("9002"), "the HR seal type is already stored on the platform");
        assertEquals(1, rows("hrcs_esignsealauth").size());
        // The free-sign authorisation is stored with status "1", and queryAuthAllSealIds counts
        // only seals with an authorisation in that status.
        assertEquals("1", rows("hrcs_esignsealauth").get(0).getString("authstatus"));
        // once revoked, the authorisation no longer makes its seal an authorised one
        assertEquals(Collections.singleton("9001"), ESignCOSealMgrUtil.queryAuthAllSealIds(SP, 101L, 101L));
        DynamicObject auth = rows("hrcs_esignsealauth").get(0);
        auth.set("authstatus", "2");
        Store.save(auth);
        // With status "2" the authorisation no longer counts, so the set is empty.
        assertEquals(Collections.emptySet(), ESignCOSealMgrUtil.queryAuthAllSealIds(SP, 101L, 101L));
        // Syncing also saves at least one seal picture as an image file.
        assertFalse(rows("host_file").stream().noneMatch(r -> "image".equals(r.getString("kind"))));
    }

    @Test
    void sealsAreCreatedChangedAndOnlyDeletedWhenDisabled() {
        BaseESignSrvFactory factory = factory(101);
        SealInfo seal = new SealInfo();
        seal.setOpenCorpId("OC-1001");
        seal.setSealName("Alpha HR seal 2");
        seal.setSealType("1030_S");
        seal.setPicFileUrl("/hrcs/seal/alpha-hr.png");
        seal.setRelDataId(501L);
        ResponseData created = factory.getCorporateSealCUD().createSeal(seal);
        assertTrue(created.isSuccess());
        // Creating an ordinary seal writes exactly one callback record under the response's
        // callback key.
        assertEquals(1, rows("hrcs_esigncallbackflow").stream().filter(r -> created.getCallBackKey().equals(r.getString("callbackkey"))).count());
        seal.setSealType("1060_S");
        ResponseData legal = factory.getCorporateSealCUD().createSeal(seal);
        assertTrue(legal.isSuccess());
        // Type 1060_S is a legal representative seal; its creation adds no callback row, so the
        // total stays at two.
        assertEquals(2, rows("hrcs_esigncallbackflow").size(), "a legal representative seal keeps no callback record");

        seal.setSealId(9002L);
        seal.setSealName("renamed");
        assertTrue(factory.getCorporateSealCUD().modifySeal(seal).isSuccess());
        // Deleting a seal that is still enabled is refused with code 215022.
        assertEquals("215022", ((BaseRes<?>) factory.getCorporateSealCUD().deleteSeal(seal).getData()).getCode());
        seal.setSealStatus("disable");
        assertTrue(factory.getCorporateSealCUD().setSealStatus(seal).isSuccess());
        // After it is disabled, the same seal can be deleted.
        assertTrue(factory.getCorporateSealCUD().deleteSeal(seal).isSuccess());
        SealInfo other = new SealInfo();
        other.setOpenCorpId("OC-1002");
        other.setSealId(9001L);
        // A company that does not own seal 9001 cannot modify it and gets code 215011.
        assertEquals("215011", ((BaseRes<?>) factory.getCorporateSealCUD().modifySeal(other).getData()).getCode());
    }

    @Test
    void theFreeSignLinkKeepsACallbackPerSealAndAuthorisesWhenFollowed() throws Exception {
        BaseESignSrvFactory factory = factory(101);
        SealAuthInfo auth = new SealAuthInfo("OC-1001", new HashSet<>(Collections.singletonList("9002")));
        // Maps seal 9002 to row id 777 so that the callback record can point back to the local
        // seal row.
        auth.setSealIdMappingPkId(Collections.singletonMap("9002", 777L));
        auth.setStartTime(new Date());
        auth.setEndTime(new Date());
        ResponseData link = factory.getAcrossCorporateAuth().getSealFreeSignUrl(auth);
        // The link request writes a callback row whose related data id is the mapped 777.
        assertEquals(777L, rows("hrcs_esigncallbackflow").get(1).getLong("reldataid"));
        follow((String) link.getData());
        String list = com.alibaba.fastjson.JSON.toJSONString(factory.getCorporateSealQuery().getSealDetail(seal(9002L)).getData());
        // Opening the link grants free signing, and the seal detail then lists the scene from the
        // app configuration.
        assertTrue(list.contains("scene-hr-01"), list);

        changeConfig(cfg -> cfg.getDynamicObjectCollection("entryentity").get(0).set("value", "other-scene"));
        ResponseData refused = factory(101).getAcrossCorporateAuth().getSealFreeSignUrl(auth);
        // With a different scene in the configuration the provider refuses the link with code
        // 215015, and no callback row is added.
        assertEquals("215015", ((BaseRes<?>) refused.getData()).getCode());
        assertEquals(2, rows("hrcs_esigncallbackflow").size());
    }

    private static SealInfo seal(long sealId) {
        SealInfo seal = new SealInfo();
        seal.setOpenCorpId("OC-1001");
        seal.setSealId(sealId);
        return seal;
    }

    @Test
    void aSignTaskIsStartedFollowedSignedAndDownloaded() throws Exception {
        BaseESignSrvFactory factory = factory(101);
        SignReqParam req = new SignReqParam(101L, 601L, null, false);
        req.setLawEntityId(101L);
        req.setNaturalId(801L);
        req.setFileName("offer-1.pdf");
        req.setFilePath("/hrcs/contract/offer-1.pdf");
        req.setCloud("hr");
        req.setAppNum("hlcm");
        // toSign starts the task and returns the contract number, which keys the stored sign flow
        // for every later call.
        SignRespParam resp = factory.getInitiateSignTask().toSign(req);
        String no = resp.getContractNo();
        assertEquals("wait_sign", new SignFlowService().queryOneByNo(no).getString("signstatus"));
        assertFalse(factory.getQuerySignTask().signStatus(req, no));

        String url = factory.getObtainSignLink().getHandSignUrl(no, req).getHandSignUrl();
        // The hand-sign link is stored in the flow's extra data as personSignUrl.
        assertEquals(url, new SignFlowService().getExtMap(new SignFlowService().queryOneByNo(no)).get("personSignUrl"));
        follow(url);
        assertTrue(factory.getQuerySignTask().signStatus(req, no));
        // After the person signs, signStatus is true, but the contract as a whole is not signed
        // until sign is called for the company side.
        assertFalse(factory.getQuerySignTask().contractSignStatus(req, no));
        factory.getInitiateSignTask().sign(req, no);
        assertTrue(factory.getQuerySignTask().contractSignStatus(req, no));
        assertTrue(factory.getDownLoadSignFile().getPrevAndDown(req, no).getSealInfo().getDownloadUrl().endsWith("/download/"
            + new SignFlowService().getExtMap(new SignFlowService().queryOneByNo(no)).get("signTaskId")));
        req.setLawEntityId(102L);
        // Another legal entity cannot download the contract of entity 101 and is refused.
        assertThrows(KDBizException.class, () -> factory.getDownLoadSignFile().getPrevAndDown(req, no));
    }

    @Test
    void callbacksUpdateTheStoredRecordsAndUnknownEventsAreNotMapped() {
        BaseESignSrvFactory factory = factory(101);
        // The callback finds the seal row by verifyId and writes the new seal id onto it.
        factory.getCallBackEvent().sealCreate("{\"verifyId\":5550001,\"sealId\":9100}");
        assertEquals("9100", HostTestSupport.row("hrcs_esigncoseal", 501).getString("sealid"));

        // The failure callback finds the flow by transReferenceId, updates the person entry named
        // by actorId and calls signFailNotify.
        factory.getCallBackEvent().signTaskSignFailed("{\"transReferenceId\":\"E20240101000000AAAA0001\",\"actorId\":\"person\",\"signFailedReason\":\"expired\"}");
        DynamicObject person = HostTestSupport.row("hrcs_signflow", 711).getDynamicObjectCollection("entryentityperson").get(0);
        assertEquals("sign_failed", person.getString("personsignstatus"));
        assertEquals("expired", person.getString("personmsg"));
        assertEquals("signFailNotify", rows("host_servicecall").get(0).getString("method"));

        factory.getCallBackEvent().signTaskSignFinished("{\"transReferenceId\":\"E20240101000000AAAA0001\"}");
        assertEquals("signed", HostTestSupport.row("hrcs_signflow", 711).getString("signstatus"));

        // The authorisation callback writes the open corporate id onto the row of the company
        // given as clientCorpId.
        factory.getCallBackEvent().corporateAuth("{\"clientCorpId\":\"301\",\"authResult\":\"success\",\"openCorpId\":\"OC-2002\"}");
        assertEquals("OC-2002", HostTestSupport.row("hrcs_esigncoauth", 301).getString("thirdcompanyid"));
        // tranEnum returns null for an event name it does not know.
        assertNull(CallBackEventType.tranEnum("seal-unknown-event"));
        assertEquals(CallBackEventType.SEAL_AUTHORIZE_FREE_SIGN, CallBackEventType.tranEnum("seal-authorize-free-sign"));
    }

    @Test
    void theOperationLogRecordsTheUserAndTheApp() {
        // writeOpLog takes the entity, the app, the operation and a description.
        ESignDBServiceUtil.writeOpLog("hrcs_esigncoseal", "hrcs", "sync", "seals synchronised");
        DynamicObject log = rows("bos_log").get(0);
        // The log is written under the current user, which is user 1 in the test host.
        assertEquals(1L, log.getLong("userid"));
        assertEquals("hrcs_esigncoseal", log.getString("bizobjid"));
        Map<String, Object> unused = new HashMap<>();
        assertTrue(unused.isEmpty());
    }
}
