/*
 * Looks up company seals and seal authorization records for an e-sign service provider, and copies
 * a seal image from an external URL into the platform image file service. Every query is built
 * from QFilter conditions and run through services held by ESignDBServiceUtil, so nothing is
 * cached between calls. getAuthAllSeals and queryAuthAllSealIds both start from queryAuthAllSeals
 * and reshape its rows, one into a map keyed by buildFreeSignInfoKey, the other into a set of seal
 * ids in effect. uploadUrl relies on getInputStream to fetch the remote image before buffering and
 * uploading it.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.FileNameUtils;
import kd.bos.web.actions.utils.FileTypeUtil;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignCOSealEditPage;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Every member is static and the only field is the logger, so methods are called directly with no
 * required order.
 */
public class ESignCOSealMgrUtil implements ESignCOSealEditPage {

    private static final Log LOGGER = LogFactory.getLog(ESignCOSealMgrUtil.class);


    /**
     * 用印企业是否已经存在印章
     *
     * @param spId
     * @param corporateId
     * @return
     */
    public static boolean isExistsSeal(Object spId, Object corporateId) {
        // Both conditions must hold, so a seal of the same company under another provider does not
        // count.
        QFilter spQFilter = new QFilter("esignsp", "=", spId);
        QFilter corpQFilter = new QFilter("corporate", "=", corporateId);
        return ESignDBServiceUtil.eSignCOSealService.isExists(new QFilter[]{spQFilter, corpQFilter});
    }

    public static Long getCorporateId(String corporateNumber) {
        // Resolves a legal entity number to its id; callers holding only the number go through
        // here.
        DynamicObject dynamicObject = ESignDBServiceUtil.hbssLawentityService.queryOriginalOne("id", new QFilter("number", "=", corporateNumber));
        return dynamicObject.getLong("id");
    }

    /**
     * 查询用印企业的印章（启用状态为1或0）
     *
     * @param spId        服务提供商
     * @param corporateId 企业ID
     * @return 印章列表
     */
    public static DynamicObject[] queryAllSeal(Object spId, Object corporateId) {
        QFilter spQFilter = new QFilter("esignsp", "=", spId);
        QFilter corpQFilter = new QFilter("corporate_id", "=", corporateId);
        QFilter enableQFilter = new QFilter("enable", "in", new String[]{"1", "0"});
        // Only seals whose enable value is "1" or "0" are returned; no match yields whatever empty
        // result the service gives.
        return ESignDBServiceUtil.eSignCOSealService.loadDynamicObjectArray(new QFilter[]{spQFilter, corpQFilter, enableQFilter});
    }

    /**
     * 根据印章种类查询印章
     * 入参：
     *
     * @param sealTypeNumber 印章类型
     * @param spId           服务提供商ID
     * @param corporateId    企业ID
     * @return 印章
     */
    public static DynamicObject querySealBySealType(Object spId, Object corporateId, String sealTypeNumber) {
        QFilter spQFilter = new QFilter("esignsp", "=", spId);
        QFilter corpQFilter = new QFilter("corporate", "=", corporateId);
        QFilter sealTypeQFilter = new QFilter("sealtype.number", "=", sealTypeNumber);
        // Unlike the overload taking a type id, no enable filter is applied here, so a disabled
        // seal of the matching type can still be returned; no match throws KDBizException rather
        // than returning null.
        DynamicObject dynamicObject = ESignDBServiceUtil.eSignCOSealService.queryOriginalOne(new QFilter[]{spQFilter, corpQFilter, sealTypeQFilter});
        if (dynamicObject == null) {
            throw new KDBizException("please cofig seal");
        }
        return dynamicObject;
    }

    /**
     * 根据印章种类查询印章2
     * 入参：
     *
     * @param sealTypeId  印章类型id
     * @param spId        服务提供商ID
     * @param corporateId 企业ID
     * @return 印章
     */
    public static DynamicObject querySealBySealType(Object spId, Object corporateId, Long sealTypeId) {
        QFilter spQFilter = new QFilter("esignsp", "=", spId);
        QFilter corpQFilter = new QFilter("corporate", "=", corporateId);
        // Matches on the seal type id rather than its number, which is why this overload takes a
        // Long.
        QFilter sealTypeQFilter = new QFilter("sealtype.id", "=", sealTypeId);
        // 增加启用状态的验证
        QFilter enableQFilter = HRQFilterHelper.buildEnable();
        DynamicObject dynamicObject = ESignDBServiceUtil.eSignCOSealService.queryOriginalOne(new QFilter[]{spQFilter, corpQFilter, sealTypeQFilter, enableQFilter});
        if (dynamicObject == null) {
            // Because of the enable filter, a seal that exists but is disabled also lands here and
            // throws.
            throw new KDBizException("please cofig seal");
        }
        return dynamicObject;
    }


    /**
     * 获取当前主体归属企业编码
     *
     * @param spId      平台ID
     * @param appNumber 应用编码
     * @return 第1个参数当前主体归属的企业编码，第2个参数其授权的用印企业的编码集合(包含第1个参数对应的企业)
     */
    public static Pair<String, Set<String>> getCorporateNumbers(Long spId, String appNumber) {
        // The application's own company number decides everything else: when it is blank, no
        // authorization records are read.
        String mainCorporateNumber = ESignAppCfgUtil.getCorporateNumber(appNumber);
        if (StringUtils.isNotBlank(mainCorporateNumber)) {
            Set<String> corporateNumbers = new HashSet<>(8);
            corporateNumbers.add(mainCorporateNumber);

            DynamicObjectCollection eSignCOAuthDyns = ESignCOAuthUtil.getCOAuthDyns(spId, appNumber);
            if (ObjectUtils.isNotEmpty(eSignCOAuthDyns)) {
                // Authorized company numbers go into the same set, so a main company that also
                // appears among them is kept once; main C1 with records for C2 and C1 gives C1
                // with {C1, C2}.
                eSignCOAuthDyns.forEach(item -> corporateNumbers.add(item.getString("lawentity.number")));
            }
            return Pair.of(mainCorporateNumber, corporateNumbers);
        }
        // A blank main number gives an empty string and an empty set, never null.
        return Pair.of("", new HashSet<>(0));
    }


    /**
     * 将第三方图片url上传到文件服务，返回新的图片链接
     *
     * @param picFileUrl 图片链接
     * @return 转换成的图片链接
     */
    public static String uploadUrl(String picFileUrl) {
        LOGGER.info("picFileUrl:{}", picFileUrl);
        FileService imageService = FileServiceFactory.getImageFileService();
        try {
            // getInputStream throws KDBizException itself on a bad URL or connection failure;
            // being a runtime exception, it passes through the IOException handler below
            // unchanged.
            try (InputStream fis = getInputStream(picFileUrl);) {
                String urlDecodeUrl = URLDecoder.decode(picFileUrl, "UTF-8");
                LOGGER.info("urlDecodeUrl:{}", urlDecodeUrl);
                // The whole image is buffered in memory because it is read twice, once to work out
                // the real file name and once for the upload, and the network stream can be read
                // only once.
                byte[] imageByteArray = IOUtils.toByteArray(fis);
                LOGGER.warn("fddgetData.length={}", imageByteArray.length);
                /* ByteArrayInputStream 无需释放底层资源，关闭操作实际无影响，但保险起见仍使用try处理 */
                try (InputStream readFileNameInputStream = new ByteArrayInputStream(imageByteArray); ) {
                    // "sealpic.png" is the base name given to type detection, which reads the
                    // buffered bytes to choose the actual name.
                    String fileName = FileTypeUtil.getFileRealName("sealpic.png", new BufferedInputStream(readFileNameInputStream));
                    LOGGER.info("fileName:{}", fileName);
                    try (InputStream curInputStream = new ByteArrayInputStream(imageByteArray);) {
                        RequestContext rc = RequestContext.getOrCreate();
                        // The UUID with hyphens removed, 32 hex characters, makes each upload path
                        // unique within the tenant and account, so uploading the same URL twice
                        // never reuses a path.
                        String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), "hrcs", "sealpic" + UUID.randomUUID().toString().replace("-", ""), fileName);
                        String uploadUrl = imageService.upload(new FileItem(fileName, path, curInputStream));
                        LOGGER.info("uploadUrl:{}", uploadUrl);
                        return uploadUrl;
                    }
                }

            }
        } catch (IOException e) {
            // Failures while reading or closing the streams end here; the cause is logged and one
            // generic KDBizException is raised.
            LOGGER.warn("将第三方图片文件上传到苍穹文件系统失败 uploadUrl={}", e.getMessage(), e);
            throw new KDBizException("uploadUrl fail");
        }
    }


    /**
     * 获取输入流
     *
     * @param netUrl URL
     * @return 输入流
     */
    public static InputStream getInputStream(String netUrl) {
        try {
            URL url = new URL(netUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Waiting to connect is capped at 3000 ms; the returned stream belongs to the caller,
            // which must close it, as uploadUrl does with try-with-resources.
            conn.setConnectTimeout(3 * 1000);
            conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
            return conn.getInputStream();
        } catch (Exception e) {
            // Any failure, including a malformed URL or an HTTP error status that makes
            // getInputStream throw, is wrapped with the URL in the message.
            throw new KDBizException(e, new ErrorCode("get InputStream fail", "get InputStream fail, netUrl=" + netUrl));
        }
    }

    /**
     * 获取印章授权记录
     *
     * @param spId            平台服务商
     * @param corporateId     用印企业ID
     * @param mainCorporateId 授权企业ID
     * @return 授权记录
     */
    public static DynamicObject[] queryAuthAllSeals(Long spId, Long corporateId, Long mainCorporateId) {
        QFilter spQFilter = new QFilter("esignsp", "=", spId);
        QFilter authCorpQFilter = new QFilter("authcompany", "=", mainCorporateId);
        // The using company is reached through the seal each record points at, while the
        // authorizing company is matched directly on authcompany.
        QFilter corpQFilter = new QFilter("seal.corporate.id", "=", corporateId);
        return ESignDBServiceUtil.eSignSealAuthService.loadDynamicObjectArray(new QFilter[]{spQFilter, authCorpQFilter, corpQFilter});
    }

    /**
     * 获取印章授权记录（免验签Key到授权记录的映射）
     *
     * @param spId        平台服务商
     * @param corporateId 用印企业ID
     * @param mainCorpId  授权企业ID
     * @param openCorpId  用印企业ID
     * @param businessId  业务模块标识
     * @return 授权Mapping
     */
    public static Map<String, DynamicObject> getAuthAllSeals(Long spId, Long corporateId, Long mainCorpId, String openCorpId, String businessId) {
        DynamicObject[] authedSeals = queryAuthAllSeals(spId, corporateId, mainCorpId);
        Map<String, DynamicObject> dbFreeSignInfos = new HashMap<>(0);
        if (ArrayUtils.isNotEmpty(authedSeals)) {
            // Each row is keyed from the caller's openCorpId and businessId plus the row's seal id
            // and validity dates, regardless of authstatus; Collectors.toMap throws
            // IllegalStateException if two rows give the same key.
            dbFreeSignInfos = Arrays.stream(authedSeals).collect(Collectors.toMap(item -> buildFreeSignInfoKey(
                    openCorpId, item.getString("seal.sealid"), businessId, item.getDate("starttime"), item.getDate("endtime")), item -> item));
        }
        // With no rows the result is an empty HashMap, not null.
        return dbFreeSignInfos;
    }

    /**
     * 查询已经授权的印章
     *
     * @param spId            平台服务商
     * @param corporateId     用印企业ID（业务主体公司）
     * @param mainCorpId 授权企业ID
     * @return 授权记录
     */
    public static Set<String> queryAuthAllSealIds(Long spId, Long corporateId, Long mainCorpId) {
        // Same rows as getAuthAllSeals, but only authstatus "1" is kept; repeated seal ids
        // collapse in the set, and no matching rows give an empty set.
        DynamicObject[] authedSeals = queryAuthAllSeals(spId, corporateId, mainCorpId);
        Set<String> authedSealIds = new HashSet<>(0);
        if (ArrayUtils.isNotEmpty(authedSeals)) {
            // Only authorizations in effect count; the seal sync keeps reading the revoked ones.
            authedSealIds = Arrays.stream(authedSeals).filter(item -> "1".equals(item.getString("authstatus")))
                    .map(item -> item.getString("seal.sealid")).collect(Collectors.toSet());
        }
        return authedSealIds;
    }


    /**
     * 根据印章ID查询生效中的印章授权次数
     *
     * @param sealId 印章ID
     * @return 印章授权次数
     */
    public static int countAuthSeal(String sealId) {
        QFilter sealIdQFilter = HRQFilterHelper.buildEql("seal.sealid", sealId);
        QFilter authedQFilter = new QFilter("authstatus", "=", "1");

        // Only seal id and status are filtered, so authorizations under every provider and company
        // are counted together.
        int count = ESignDBServiceUtil.eSignSealAuthService.count("hrcs_esignsealauth", new QFilter[]{sealIdQFilter, authedQFilter});
        return count;
    }

    /**
     * 构造免验签信息的唯一Key
     *
     * @param openCorpId     用印企业ID
     * @param sealId         印章ID
     * @param businessId     业务模块标识
     * @param validStartDate 免验签开始时间
     * @param validEndDate   免验签结束时间
     * @return 构造好的免验签Key
     */
    public static String buildFreeSignInfoKey(String openCorpId, String sealId, String businessId, Date validStartDate, Date validEndDate) {
        // Joins five parts with "&" in fixed order, both dates formatted with the YYYY_MM_DD_PURE
        // pattern, so corp A, seal S, business B give A&S&B&start&end; a null openCorpId, sealId
        // or businessId makes String.concat throw NullPointerException.
        return openCorpId.concat("&").concat(sealId).concat("&").concat(businessId)
                .concat("&").concat(HRDateTimeUtils.format(validStartDate, DatePattern.YYYY_MM_DD_PURE.getValue()))
                .concat("&").concat(HRDateTimeUtils.format(validEndDate, DatePattern.YYYY_MM_DD_PURE.getValue()));
    }
}
