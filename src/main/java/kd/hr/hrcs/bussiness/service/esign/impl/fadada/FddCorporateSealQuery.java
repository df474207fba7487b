/*
 * Reads company seals from the third-party e-sign service and mirrors them into local seal and
 * seal-authorization records. getSealList and getSealDetail build a request with a fresh access
 * token and run it through DealUtil, or through FddSealMock when isDevLocalEnv is set. synData
 * takes the getSealList response, picks one seal per seal type with buildDealInfo, then inserts or
 * updates seal rows and inserts, renews or cancels authorization rows tied to getBusinessId. check
 * validates the app configuration by calling the token and free-sign endpoints and turning known
 * error codes into messages about the field at fault.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.bo.SealAuthInfo;
import kd.hr.hrcs.bussiness.service.esign.bo.SealInfo;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.SealStatusMappingEnum;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.SealTypeMappingEnum;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.mock.FddSealMock;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.DealUtil;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.SealUtil;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.bussiness.service.esign.util.ESignCOSealMgrUtil;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.client.SealClient;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealDetailReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealFreeSignUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealListReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.FreeSignInfo;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetListSealInfo;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetSealFreeSignUrlRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetSealListRes;
import kd.hr.hrcs.esign3rd.fadada.v51.res.service.AccessTokenRes;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 查询印章
 */
public class FddCorporateSealQuery extends FddBaseService<FddConfig> implements CorporateSealQuery {

    private static final Log LOGGER = LogFactory.getLog(FddCorporateSealQuery.class);

    /**
     * A new SealClient is built on every call around the OpenApiClient of that call, so the client
     * and the token always come from the same configuration.
     */
    private SealClient getSealClient(OpenApiClient openApiClient) {
        return new SealClient(openApiClient);
    }

    /**
     * Adds a category filter only when sealType is not blank, so a blank type lists every seal of
     * openCorpId. Any exception is logged and returned as a failed ResponseData with a localized
     * message, so callers never see it thrown.
     */
    @Override
    public ResponseData getSealList(String sealType, String openCorpId) {
        OpenApiClient openApiClient = this.getOpenApiClient();
        SealClient sealClient = this.getSealClient(openApiClient);
        GetSealListReq req = new GetSealListReq();
        // The access token is requested on every call before the request is sent.
        req.setAccessToken(this.getAccessToken(openApiClient));
        req.setOpenCorpId(openCorpId);
        if (StringUtils.isNotBlank(sealType)) {
            GetSealListReq.SealListFilter filter = new GetSealListReq.SealListFilter();
            filter.setCategoryType(ImmutableList.of(SealTypeMappingEnum.findFddSealTypeEnum(sealType).getCategoryType()));
            req.setListFilter(filter);
        }
        try {
            ResponseData<BaseRes<GetSealListRes>> responseData;
            if (isDevLocalEnv) {
                responseData = FddSealMock.getSealList(req, openApiClient);
            } else {
                responseData = DealUtil.execute("getSealList", req, () -> sealClient.getSealList(req), openApiClient);
            }
            if (!responseData.isFail()) {
                return responseData;
            }
            return responseData;
        } catch (Exception e) {
            ResponseData<BaseRes<GetSealListRes>> responseData = ResponseData.invokeFail(
                    ResManager.loadKDString("查询印章列表失败，具体错误请查看日志！",
                            HrcsBusinessRes.FddCorporateSealQuery_1.resId(), "hrmp-hrcs-business"));
            LOGGER.warn("invoke fdd getSealList execution occurred exception", e.getMessage(), e);
            return responseData;
        }
    }

    /**
     * Expects the data of a getSealList response: res must be non-null or the cast result throws.
     * It returns true on every path that ends normally. With no data or an empty seal list it
     * returns before any database access, so existing authorization rows are neither renewed nor
     * cancelled in that case.
     */
    @Override
    public boolean synData(ResponseData sealListResponseData, Long spId, Long corporateId, Long eSignAppId,
                           Long mainCorporateId, String openCorpId) {
        BaseRes<GetSealListRes> res = (BaseRes<GetSealListRes>) sealListResponseData.getData();
        GetSealListRes data = res.getData();
        if (ObjectUtils.isEmpty(data)) {
            return true;
        }
        List<GetListSealInfo> sealInfos = data.getSealInfos();
        if (CollectionUtils.isEmpty(sealInfos)) {
            return true;
        }
        // Holds one entry per seal type, with null for types that have no local seal row.
        Map<String, DynamicObject> allSealTypeMap = this.buildAllSealTypeMap(spId, corporateId);
        Set<String> addDynSet = new HashSet<>(6);
        // buildDealInfo fills addDynSet with the seal types that need a new local row; every other
        // key of targetDataMap updates an existing row.
        Map<String, GetListSealInfo> targetDataMap = this.buildDealInfo(sealInfos, allSealTypeMap, addDynSet);
        List<DynamicObject> addDyns = new ArrayList<>(6);
        List<DynamicObject> updDyns = new ArrayList<>(6);
        List<DynamicObject> authSealAddDyns = new ArrayList<>(6);
        List<DynamicObject> authSealUpdDyns = new ArrayList<>(6);
        if (MapUtils.isNotEmpty(targetDataMap)) {
            String businessId = this.getBusinessId();
            // Existing authorization rows are keyed by the same composite key that
            // buildFreeSignInfoKey produces below, so a lookup by key finds the matching row.
            Map<String, DynamicObject> dbFreeSignInfos = ESignCOSealMgrUtil.getAuthAllSeals(spId, corporateId, mainCorporateId, openCorpId, businessId);
            boolean isExistAuthedSeals = false;
            Set<String> dbFreeSignInfoKeys = new HashSet<>(0);
            if (MapUtils.isNotEmpty(dbFreeSignInfos)) {
                isExistAuthedSeals = true;
                // 获取已授权的印章的key
                dbFreeSignInfoKeys = dbFreeSignInfos.keySet();
            }
            // Recorded as the creator of every new authorization row.
            long currUserId = RequestContext.get().getCurrUserId();
            for (Map.Entry<String, GetListSealInfo> sealInfoEntry : targetDataMap.entrySet()) {
                GetListSealInfo sealInfo = sealInfoEntry.getValue();
                DynamicObject sealDyn;
                // 新增
                if (addDynSet.contains(sealInfoEntry.getKey())) {
                    sealDyn = this.buildAddDyn(spId, eSignAppId, corporateId, sealInfo);
                    addDyns.add(sealDyn);
                } else {
                    // Update path: reuse the local row of this seal type, and skip the seal if
                    // there is none.
                    sealDyn = allSealTypeMap.get(SealTypeMappingEnum.tranSealType(sealInfo.getCategoryType()));
                    if (ObjectUtils.isEmpty(sealDyn)) {
                        continue;
                    }
                    this.buildUpdDyn(sealDyn, sealInfo);
                    updDyns.add(sealDyn);
                }
                Set<String> dealedFreeSignInfoKeys = new HashSet<>(8);
                List<FreeSignInfo> freeSignInfos = sealInfo.getFreeSignInfos();
                if (CollectionUtils.isNotEmpty(freeSignInfos)) {
                    // Only free-sign grants whose businessId equals this service's business id are
                    // synced; grants to other businesses are ignored.
                    List<FreeSignInfo> matchFreeSignInfos = freeSignInfos.stream()
                            .filter(item -> businessId.equals(item.getBusinessId())).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(matchFreeSignInfos)) {
                        for (FreeSignInfo matchFreeSignInfo : matchFreeSignInfos) {
                            // The expiry is a numeric string; a non-numeric value throws
                            // NumberFormatException, which synData does not catch.
                            Long expiresTime = Long.valueOf(matchFreeSignInfo.getExpiresTime());
                            Date endTime = HRDateTimeUtils.convertDate(expiresTime);
                            Date startTime = HRDateTimeUtils.convertBefore1YearDate(expiresTime);
                            if (isExistAuthedSeals) {
                                // The key includes start and end time, so a changed expiry gives a
                                // new key. Example: a grant moving from expiry E1 to E2 misses the
                                // old key, adds a new row for E2, and leaves the E1 row to be
                                // cancelled after the loop.
                                String freeSignInfoKey = ESignCOSealMgrUtil.buildFreeSignInfoKey(openCorpId,
                                        String.valueOf(sealInfo.getSealId()), businessId, startTime, endTime);
                                if (dbFreeSignInfoKeys.contains(freeSignInfoKey)) {
                                    dealedFreeSignInfoKeys.add(freeSignInfoKey);
                                    DynamicObject authSealUpdDyn = dbFreeSignInfos.get(freeSignInfoKey);
                                    authSealUpdDyn.set("starttime", startTime);
                                    authSealUpdDyn.set("endtime", endTime);
                                    authSealUpdDyn.set("authstatus", "1");
                                    authSealUpdDyns.add(authSealUpdDyn);
                                } else {
                                    // For a new seal, sealDyn.getLong("id") is the id that
                                    // buildAddDyn generated, so the authorization row can point at
                                    // a seal that is not saved yet.
                                    DynamicObject authSealDyn = buildAuthSealAddDyn(spId, mainCorporateId, sealDyn.getLong("id"),
                                            startTime, endTime, currUserId);
                                    authSealAddDyns.add(authSealDyn);
                                }
                            } else {
                                DynamicObject authSealDyn = buildAuthSealAddDyn(spId, mainCorporateId, sealDyn.getLong("id"),
                                        startTime, endTime, currUserId);
                                authSealAddDyns.add(authSealDyn);
                            }
                        }
                    }
                }
                LOGGER.info("dbFreeSignInfoKeys:{} dealedFreeSignInfoKeys:{}", dbFreeSignInfoKeys, dealedFreeSignInfoKeys);
                // Keys matched in this pass are removed, so after the loop only authorization rows
                // with no matching grant from the service remain. When no rows existed, the set is
                // a fresh empty set and the removal has no effect.
                dbFreeSignInfoKeys.removeAll(dealedFreeSignInfoKeys);
            }
            if (CollectionUtils.isNotEmpty(dbFreeSignInfoKeys)) {
                // Each remaining row gets authstatus "2", while rows renewed above are set back to
                // "1".
                LOGGER.info("已取消授权的印章信息：{}", dbFreeSignInfoKeys);
                DynamicObject[] authSealCancelDyns = new DynamicObject[dbFreeSignInfoKeys.size()];
                int i = 0;
                Set<Map.Entry<String, DynamicObject>> entries = dbFreeSignInfos.entrySet();
                for (Map.Entry<String, DynamicObject> entry : entries) {
                    if (dbFreeSignInfoKeys.contains(entry.getKey())) {
                        DynamicObject authSealCancelDyn = entry.getValue();
                        authSealCancelDyn.set("authstatus", "2");
                        authSealCancelDyns[i] = authSealCancelDyn;
                        i++;
                    }
                }
                ESignDBServiceUtil.eSignCOAuthService.update(authSealCancelDyns);
            }
        }
        // Seal rows are written before the authorization rows that reference their ids through the
        // seal field.
        if (CollectionUtils.isNotEmpty(addDyns)) {
            LOGGER.info("新增印章信息：{}", addDyns.stream().map(item -> item.get("sealid")).collect(Collectors.toSet()));
            ESignDBServiceUtil.eSignCOSealService.save(addDyns.toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(updDyns)) {
            LOGGER.info("更新印章信息：{}", updDyns.stream().map(item -> item.get("sealid")).collect(Collectors.toSet()));
            ESignDBServiceUtil.eSignCOSealService.update(updDyns.toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(authSealAddDyns)) {
            LOGGER.info("新增授权的印章信息：{}",
                    authSealAddDyns.stream().map(item -> item.get("seal.sealid")).collect(Collectors.toSet()));
            ESignDBServiceUtil.eSignCOAuthService.save(authSealAddDyns.toArray(new DynamicObject[0]));
        }
        if (CollectionUtils.isNotEmpty(authSealUpdDyns)) {
            LOGGER.info("更新授权的印章信息：{}",
                    authSealUpdDyns.stream().map(item -> item.get("seal.sealid")).collect(Collectors.toSet()));
            ESignDBServiceUtil.eSignCOAuthService.update(authSealUpdDyns.toArray(new DynamicObject[0]));
        }
        return true;
    }

    /**
     * Chooses at most one remote seal per seal type. A type that already has a local row takes
     * only the remote seal whose id equals the stored sealid. A type with no local row takes the
     * first remote seal whose mapped status is not "2", and a later seal of that type replaces it
     * only when it is granted to the current business id. Example: type A with seals 1 (no grant)
     * and 2 (granted) gives A→2 and addDynSet {A}; a seal 3 of type A is then skipped.
     */
    private Map<String, GetListSealInfo> buildDealInfo(List<GetListSealInfo> sealInfos, Map<String, DynamicObject> allSealTypeMap,
                                                       Set<String> addDynSet) {
        Set<String> dealedSealType = new HashSet<>(6);
        // 预期提交数据处理
        Map<String, GetListSealInfo> targetDataMap = new HashMap<>(6);
        for (GetListSealInfo sealInfo : sealInfos) {
            String sealType = SealTypeMappingEnum.tranSealType(sealInfo.getCategoryType());
            // Types in dealedSealType are settled, and later seals of that type are ignored.
            if (dealedSealType.contains(sealType)) {
                continue;
            }
            String sealStatus = SealStatusMappingEnum.tranSealStatus(sealInfo.getSealStatus());
            Long sealId = sealInfo.getSealId();
            DynamicObject dbSealInfo = allSealTypeMap.get(sealType);
            // The map holds null for a known type with no local row, and get also returns null for
            // an unknown type, so both end up on the insert path.
            if (ObjectUtils.isEmpty(dbSealInfo)) {
                // 平台上找不到印章信息，且印章状态不为"2"时，放入预期操作印章信息中
                if (!"2".equals(sealStatus)) {
                    // 从第三方返回的印章列表获取的数据中查找印章类型相同的印章信息，不存在则放入，存在则取优先处理
                    GetListSealInfo targetSealInfo = targetDataMap.get(sealType);
                    if (ObjectUtils.isEmpty(targetSealInfo)) {
                        targetDataMap.put(sealType, sealInfo);
                        // The type stays in addDynSet even when a later seal replaces the
                        // candidate, so the replacing seal is the one inserted.
                        addDynSet.add(sealType);
                    } else {
                        // 已授权给当前业务的印章优先
                        List<FreeSignInfo> freeSignInfos = sealInfo.getFreeSignInfos();
                        if (CollectionUtils.isNotEmpty(freeSignInfos)) {
                            String businessId = this.getBusinessId();
                            Optional<FreeSignInfo> findData = freeSignInfos.stream()
                                    .filter(item -> businessId.equals(item.getBusinessId())).findFirst();
                            if (findData.isPresent()) {
                                targetDataMap.put(sealType, sealInfo);
                                dealedSealType.add(sealType);
                            }
                        }
                    }
                }
            } else {
                // 平台上存在印章信息，判断的依据是印章id和第三方印章id相等
                if (String.valueOf(sealId).equals(dbSealInfo.getString("sealid"))) {
                    targetDataMap.put(sealType, sealInfo);
                    dealedSealType.add(sealType);
                }
            }
        }
        return targetDataMap;
    }

    /**
     * Maps each seal type to its local seal row for this service provider and corporate. If two
     * rows share a type, the last one read wins.
     */
    private Map<String, DynamicObject> buildAllSealTypeMap(Long spId, Long corporateId) {
        // 获取数据库中数据
        DynamicObject[] allSeals = ESignCOSealMgrUtil.queryAllSeal(spId, corporateId);
        Map<String, DynamicObject> allSealTypeMap = new HashMap<>(6);
        // Pre-seeding every known type with null puts each type in the map even when it has no
        // row.
        for (String sealType : SealTypeMappingEnum.getAllSealTypes()) {
            allSealTypeMap.put(sealType, null);
        }
        if (ArrayUtils.isNotEmpty(allSeals)) {
            for (DynamicObject seal : allSeals) {
                String sealType = seal.getString("sealtype.orinumber");
                String sealSort = seal.getString("sealsortradiogrp");
                // 法人章统一按1060_S类型处理
                if ("larseal".equals(sealSort)) {
                    // The same "1060_S" type that buildAddDyn maps to "larseal", so a stored
                    // legal-person seal is found again under that type.
                    sealType = "1060_S";
                }
                allSealTypeMap.put(sealType, seal);
            }
        }
        return allSealTypeMap;
    }

    /**
     * Builds an unsaved seal row from a remote seal. It gets a fresh id from ORM.genLongId at
     * once, so authorization rows can reference it before it is saved.
     */
    private DynamicObject buildAddDyn(Long spId, Long eSignAppId, Long corporateId, GetListSealInfo sealInfo) {
        DynamicObject dyn = ESignDBServiceUtil.eSignCOSealService.generateEmptyDynamicObject();
        String sealId = String.valueOf(sealInfo.getSealId());
        dyn.set("id", ORM.create().genLongId("hrcs_esigncoseal"));
        // number and sealid both hold the remote seal id as text, which is what buildDealInfo
        // compares against.
        dyn.set("number", sealId);
        dyn.set("name", sealInfo.getSealName());
        dyn.set("esignsp", spId);
        dyn.set("corporate", corporateId);
        dyn.set("esignapp", eSignAppId);
        String sealType = SealTypeMappingEnum.tranSealType(sealInfo.getCategoryType());
        // 印章类型为1060_S时为法人章，否则为公章
        if("1060_S".equals(sealType)){
            dyn.set("sealsortradiogrp", "larseal");
        }else{
            dyn.set("sealsortradiogrp", "coseal");
        }
        dyn.set("sealtype", SealTypeMappingEnum.getSealTypeId(sealType));
        dyn.set("sealid", String.valueOf(sealId));
        dyn.set("sealsource", "synfromsp");
        // The picture is set only when uploadUrl returns a non-blank value; otherwise sealpic is
        // left unset.
        String picFileUrl = ESignCOSealMgrUtil.uploadUrl(sealInfo.getPicFileUrl());
        if (StringUtils.isNotBlank(picFileUrl)) {
            dyn.set("sealpic", picFileUrl);
        }
        // enable carries the mapped remote status, and status "C" is set on every new row.
        dyn.set("enable", SealStatusMappingEnum.tranSealStatus(sealInfo.getSealStatus()));
        dyn.set("status", "C");
        return dyn;
    }

    /**
     * Overwrites name and enable from the remote seal. The picture is uploaded only when the row
     * has none, so an existing picture is never replaced.
     */
    private void buildUpdDyn(DynamicObject sealDyn, GetListSealInfo sealInfo) {
        sealDyn.set("name", sealInfo.getSealName());
        String sealPic = sealDyn.getString("sealpic");
        if (StringUtils.isBlank(sealPic)) {
            String picFileUrl = ESignCOSealMgrUtil.uploadUrl(sealInfo.getPicFileUrl());
            if (StringUtils.isNotBlank(picFileUrl)) {
                sealDyn.set("sealpic", picFileUrl);
            }
        }
        sealDyn.set("enable", SealStatusMappingEnum.tranSealStatus(sealInfo.getSealStatus()));
    }

    /**
     * Every synced grant becomes an enabled row with authstatus "1", auttype "1" and authrange
     * "1". It is scoped to mainCorporateId as the authorizing company, and the seal is referenced
     * by its local id.
     */
    private DynamicObject buildAuthSealAddDyn(Long spId, Long mainCorporateId, Long eSignSealId, Date startTime,
                                              Date endTime, long currUserId) {
        DynamicObject dyn = ESignDBServiceUtil.eSignSealAuthService.generateEmptyDynamicObject();
        dyn.set("esignsp", spId);
        dyn.set("authcompany", mainCorporateId);
        dyn.set("seal", eSignSealId);
        dyn.set("auttype", "1");
        dyn.set("authrange", "1");
        dyn.set("authstatus", "1");
        dyn.set("starttime", startTime);
        dyn.set("endtime", endTime);
        dyn.set("enable", "1");
        dyn.set("status", "C");
        dyn.set("creator", currUserId);
        dyn.set("createtime", TimeServiceHelper.now());
        return dyn;
    }

    /**
     * Works the same way as getSealList for a single seal: open corp id and seal id come from
     * sealInfo, and exceptions are logged and returned as a failed ResponseData.
     */
    @Override
    public ResponseData getSealDetail(SealInfo sealInfo) {
        OpenApiClient openApiClient = this.getOpenApiClient();
        SealClient sealClient = this.getSealClient(openApiClient);
        GetSealDetailReq req = new GetSealDetailReq();
        req.setAccessToken(this.getAccessToken(openApiClient));
        req.setOpenCorpId(sealInfo.getOpenCorpId());
        req.setSealId(sealInfo.getSealId());
        try {
            if (isDevLocalEnv) {
                return FddSealMock.getSealDetail(req, openApiClient);
            }
            return DealUtil.execute("getSealDetail", req, () -> sealClient.getSealDetail(req), openApiClient);
        } catch (Exception e) {
            ResponseData responseData = ResponseData.invokeFail(
                    ResManager.loadKDString("查询印章明细失败，具体错误请查看日志！",
                            HrcsBusinessRes.FddCorporateSealQuery_2.resId(), "hrmp-hrcs-business"));
            LOGGER.warn("invoke fdd getSealDetail execution occurred exception", e.getMessage(), e);
            return responseData;
        }
    }

    public static final Pattern URL_PATTERN = Pattern.compile(
            "([hH][tT]{2}[pP]://|[hH][tT]{2}[pP][sS]://|[wW]{3}.|[wW][aA][pP].|[fF][tT][pP].|[fF][iI][lL][eE].)[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]");

    @Override
    public ResponseData check(ESignAppInfo eSignAppInfo) {
        // matches() must match the whole server URL, not just a part of it.
        if (!URL_PATTERN.matcher(eSignAppInfo.getServerUrl()).matches()) {
            return ResponseData.invokeFail(
                    String.format(ResManager.loadKDString("ServerUrl=[%s]配置有误。",
                                    HrcsBusinessRes.FddCorporateSealQuery_3.resId(), "hrmp-hrcs-business"),
                            eSignAppInfo.getServerUrl()));
        }
        Set<Object> sealIds = new HashSet<>(1);
        sealIds.add(66668888L);
        SealAuthInfo sealAuthInfo = new SealAuthInfo(eSignAppInfo.getThirdCorpId(), sealIds);

        OpenApiClient openApiClient = this.getOpenApiClient();
        GetSealFreeSignUrlReq req = new GetSealFreeSignUrlReq();
        ResponseData accessTokenResp = FddServiceHelper.getAccessTokenResp(openApiClient);
        if (accessTokenResp.isFail()) {
            // On a failed token call, the data is read as a BaseRes so checkResponseData can look
            // at its HTTP status and code.
            BaseRes<AccessTokenRes> res = (BaseRes<AccessTokenRes>) accessTokenResp.getData();
            ResponseData<Object> checkResponseData = checkResponseData(eSignAppInfo, res);
            if (checkResponseData.isFail()) {
                return checkResponseData;
            }
        }
        // A new token is requested here even after a failed token response was accepted above.
        req.setAccessToken(this.getAccessToken(openApiClient));
        String openCorpId = sealAuthInfo.getOpenCorpId();
        req.setOpenCorpId(openCorpId);
        // The seal ids are held as Object, so each is turned to text and parsed into the Long list
        // the request needs.
        List<Long> targetSealIds = sealIds.stream().map(item -> Long.parseLong(String.valueOf(item)))
                .collect(Collectors.toList());
        req.setSealIds(targetSealIds);
        req.setBusinessId(this.getBusinessId());
        req.setClientUserId(sealAuthInfo.getClientUserId());
        ResponseData responseData = SealUtil.getSealFreeSignUrl(sealAuthInfo, openApiClient, req);
        if (responseData.isFail()) {
            BaseRes<GetSealFreeSignUrlRes> res = (BaseRes<GetSealFreeSignUrlRes>) responseData.getData();
            // A failed free-sign call is reported only when checkResponseData recognizes its
            // status or code; otherwise check returns success.
            return checkResponseData(eSignAppInfo, res);
        }
        return ResponseData.success();
    }

    /**
     * 校验返回内容，查明错误位置
     */
    private static ResponseData<Object> checkResponseData(ESignAppInfo eSignAppInfo, BaseRes res) {
        // errMsg stays null for any status or code not handled below, which makes the method
        // return success.
        String errMsg = null;
        if (res == null) {
            errMsg = String.format(ResManager.loadKDString("ServerUrl=[%s]配置有误。",
                            HrcsBusinessRes.FddCorporateSealQuery_3.resId(), "hrmp-hrcs-business"),
                    eSignAppInfo.getServerUrl());
        } else if (Integer.valueOf("404").equals(res.getHttpStatusCode())) {
            errMsg = String.format(ResManager.loadKDString("ServerUrl=[%s]配置有误。",
                            HrcsBusinessRes.FddCorporateSealQuery_3.resId(), "hrmp-hrcs-business"),
                    eSignAppInfo.getServerUrl());
        } else if (Integer.valueOf("200").equals(res.getHttpStatusCode())) {
            String code = res.getCode();
            // With HTTP 200, the service code picks the field to blame: 100001 is AppID, 100003 is
            // AppSecret, 215008 is the third-party corporate id, and 215015 or 100011 is
            // businessId.
            if ("100001".equals(code)) {
                errMsg = String.format(ResManager.loadKDString("AppID=[%s]配置有误。",
                                HrcsBusinessRes.FddCorporateSealQuery_4.resId(), "hrmp-hrcs-business"),
                        eSignAppInfo.getAppId());
            } else if ("100003".equals(code)) {
                errMsg = String.format(ResManager.loadKDString("AppSecret=[%s]配置有误。",
                                HrcsBusinessRes.FddCorporateSealQuery_5.resId(), "hrmp-hrcs-business"),
                        eSignAppInfo.getAppSecret());
            } else if ("215008".equals(code)) {
                errMsg = String.format(ResManager.loadKDString("第三方企业ID=[%s]配置有误。",
                                HrcsBusinessRes.FddCorporateSealQuery_6.resId(), "hrmp-hrcs-business"),
                        eSignAppInfo.getThirdCorpId());
            } else if ("215015".equals(code) || "100011".equals(code)) {
                // businessId is read from the app's extension parameters, not from this service's
                // getBusinessId.
                errMsg = String.format(ResManager.loadKDString("businessId=[%s]配置有误。",
                                HrcsBusinessRes.FddCorporateSealQuery_7.resId(), "hrmp-hrcs-business"),
                        eSignAppInfo.getExtParam().get("businessId"));
            }
        }
        if (StringUtils.isBlank(errMsg)) {
            return ResponseData.success();
        }
        return ResponseData.invokeFail(errMsg);
    }

}
