/*
 * Keeps electronic-contract signing records in the "hrcs_signrecord" entity and tracks each one by
 * a status string and a bit-packed int sign flag. save creates a record whose sign flag comes from
 * genSignFlag and whose number normally comes from genContractNo. recordPersonSign,
 * recordCompanySign and updateCompanySignDate then add the person or company signed bit, and may
 * ask the signing API through querySignStatus whether the contract is complete, marking it
 * finished if so. Each write of an existing record goes through updateDyo.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.econtract.SignTypeEnum;

import org.apache.commons.lang.RandomStringUtils;

public class EContractService {

    /**
     * Powers of two combined with OR into the stored signflag, so one int holds every flag: for
     * example person, company and auto-sign together give 1|2|4 = 7.
     */
    private short signFlagP = 1;
    private short signFlagC = 2;
    private short signFlagAS = 4;
    private short signFlagCFirst = 8;
    /**
     * companySign and personSign mark a completed signature and are added after signing, while the
     * lower bits are fixed once by genSignFlag when the record is saved.
     */
    private short companySign = 16;
    private short personSign = 32;

    /**
     * Added to signflag by recordLicenseDesc, which also sets licdescnum to 1.
     */
    private short licenseDesc = 64;

    /**
     * Values stored in signstatus; the status "-1" passed to getQFilter selects uploaded, finished
     * and cancelled records together.
     */
    public static final String STATUS_TOUPLOAD = "1";
    public static final String STATUS_UPLOADED = "2";
    public static final String STATUS_FINISH = "3";
    public static final String STATUS_CANCEL = "0";

    private static final String CONTRACTNO_PREX = "XHHREC";

    private HRBaseServiceHelper econtService = new HRBaseServiceHelper("hrcs_signrecord");

    private static final Log LOGGER = LogFactory.getLog(EContractService.class);

    /**
     * Returns the record whose econnumber matches, with the kdappid and econtemplateid references
     * that querySignStatus and recordPersonSign read later.
     */
    public DynamicObject queryContractInfo(String number) {
        String selectField = "id,econnumber,userid,kdappid,empsingtime,persigntime,econtemplateid,signstatus,signatrueid,templatetype,cloud,appnum,signflag,modifier,modifytime,licdescnum,requestid";
        QFilter qFilter = new QFilter("econnumber", QCP.equals,
                number);
        return econtService.queryOne(selectField, qFilter.toArray());
    }

    public DynamicObject[] querySignRecodeInfo(String year, String signStatus) {
        String selectField = "createtime,econtemplateid,signstatus,signflag";
        QFilter qFilter = null;
        try {
            qFilter = getQFilter(year, signStatus);
        } catch (ParseException ex) {
            LOGGER.error("time parse error.", ex);
        }
        // If the year fails to parse, the error is only logged, qFilter stays null and the query
        // runs without a filter.
        DynamicObject[] signRecodeInfos = econtService.query(selectField, qFilter == null ? null : qFilter.toArray());
        return signRecodeInfos;
    }

    /**
     * A non-empty year limits createtime to that calendar year inclusive, from 00:00:00 on January
     * 1 to 23:59:59 on December 31. An empty year only requires createtime to be set.
     */
    private QFilter getQFilter(String year, String signStatus) throws ParseException {
        QFilter qFilter = null;
        if ("-1".equals(signStatus)) {
            qFilter = new QFilter("signstatus", QCP.in, Arrays.asList("2", "3", "0"));
        } else {
            qFilter = new QFilter("signstatus", QCP.equals, signStatus);
        }
        if (HRStringUtils.isEmpty(year)) {
            QFilter createTime = new QFilter("createtime", "is not null", null);
            qFilter.and(createTime);
        } else {
            Date yearStartTime = HRDateTimeUtils.parseDate(year + "-01-01 00:00:00");
            Date yearEndTime = HRDateTimeUtils.parseDate(year + "-12-31 23:59:59");
            QFilter createStartTime = new QFilter("createtime", QCP.large_equals, yearStartTime);
            QFilter createEndTime = new QFilter("createtime", QCP.less_equals, yearEndTime);
            // The end bound is nested with the start bound, and the pair is ANDed onto the status
            // filter.
            createStartTime.addFirstNest(createEndTime, "and");
            qFilter.and(createStartTime);
        }
        return qFilter;
    }

    /**
     * Each bit test is true only when its bit is set: signFlag 48 (16|32) passes both
     * companySigned and personSigned, and 16 passes only companySigned.
     */
    public boolean companySigned(int signFlag) {
        return companySign == (signFlag & companySign);
    }

    public boolean licenseDesc(int signFlag) {
        return licenseDesc == (signFlag & licenseDesc);
    }

    public boolean personSigned(int signFlag) {
        return personSign == (signFlag & personSign);
    }

    /**
     * True only when the person, company and auto-sign bits are all set, so 7 or 15 passes, while
     * 3 fails because it lacks auto-sign; bit 8 is ignored.
     */
    public boolean isAutoCompanyLast(int signFlag) {
        int com = signFlagP | signFlagC | signFlagAS;
        return com == (signFlag & com);
    }

    public void finish(DynamicObject dyo) {
        dyo.set("signstatus", STATUS_FINISH);
        updateDyo(dyo);
    }

    public void updataToSign(String number, String userId) {
        DynamicObject dyo = queryContractInfo(number);
        dyo.set("signstatus", STATUS_UPLOADED);
        dyo.set("userid", userId);
        updateDyo(dyo);
    }

    /**
     * When siteResume is true, licdescnum is also reset to 0 along with the status change.
     */
    public void cancle(DynamicObject dynamicObject, boolean siteResume) {
        dynamicObject.set("signstatus", STATUS_CANCEL);
        if (siteResume) {
            dynamicObject.set("licdescnum", 0);
        }
        updateDyo(dynamicObject);
    }

    public void recordLicenseDesc(DynamicObject dyo) {
        int signFlag = dyo.getInt("signflag");
        dyo.set("signflag", signFlag | licenseDesc);
        dyo.set("licdescnum", 1);
        updateDyo(dyo);
    }

    /**
     * Every update passes through here so that HRBaseUtils.setModifyField runs before updateOne.
     */
    private void updateDyo(DynamicObject dyo) {
        HRBaseUtils.setModifyField(dyo);
        econtService.updateOne(dyo);
    }


    /**
     * Completion is checked remotely only when the template's sign type maps to cloud type "1", or
     * when the company bit was already set. Otherwise the status is left unchanged and only the
     * time and bit are saved.
     */
    public void recordPersonSign(DynamicObject dyo, Date createTime) {
        dyo.set("persigntime", createTime);
        String signtype = dyo.getString("econtemplateid." + "signtype");
        String cloudSignType = SignTypeEnum.getCloudType(signtype);

        int signFlag = dyo.getInt("signflag");
        dyo.set("signflag", signFlag | personSign);
        // signFlag was read before personSign was added, so companySigned reflects the state
        // before this call.
        boolean needQuery = "1".equals(cloudSignType) || companySigned(signFlag);
        if (needQuery && querySignStatus(dyo)) {
            dyo.set("signstatus", EContractService.STATUS_FINISH);
        }
        updateDyo(dyo);
    }


    /**
     * Company-side counterpart of the check in recordPersonSign. Callers pass the flag read before
     * companySign was added, and the person bit decides whether the remote query runs.
     */
    private void resetSignStatus(DynamicObject contractInfo, int signFlag, String cloudSignType) {
        boolean needQuery = "1".equals(cloudSignType) || personSigned(signFlag);
        if (needQuery && querySignStatus(contractInfo)) {
            contractInfo.set("signstatus", EContractService.STATUS_FINISH);
        }
    }

    /**
     * Example: a stored flag of 34 (2|32) means the person has signed, so the flag becomes 50 and
     * querySignStatus decides whether the record is finished.
     */
    public void recordCompanySign(String number, String cloudSignType) {
        DynamicObject dyo = queryContractInfo(number);
        int signFlag = dyo.getInt("signflag");
        dyo.set("signflag", signFlag | companySign);
        resetSignStatus(dyo, signFlag, cloudSignType);
        updateDyo(dyo);
    }

    /**
     * Works like recordCompanySign, but on an already loaded record. It also writes empsingtime
     * and maps the raw signtype to a cloud type through SignTypeEnum.
     */
    public void updateCompanySignDate(DynamicObject contractInfo, Date date, String signtype) {
        contractInfo.set("empsingtime", date);
        int signFlag = contractInfo.getInt("signflag");
        contractInfo.set("signflag", signFlag | companySign);
        String cloudSignType = SignTypeEnum.getCloudType(signtype);
        resetSignStatus(contractInfo, signFlag, cloudSignType);
        updateDyo(contractInfo);
    }

    /**
     * Finds the contract subject from the kdappid reference, builds a sign API client for it, and
     * asks for the status of this econnumber.
     */
    private boolean querySignStatus(DynamicObject dyo) {
        long contSubjectId = dyo.getLong("kdappid" + "." + "id");
        DynamicObject contractSubjectInfo = ContractSubjectService.queryContractByPk(contSubjectId);
        EContractSignApiService signApiService = new EContractSignApiService(contractSubjectInfo);
        return signApiService.querySignStatus(dyo.getString("econnumber"));
    }

    /**
     * The template id is taken directly when templateTypeId is null or 0; otherwise it comes from
     * the template type's configured template, and getSignConfig throws if that is missing. Both
     * sign times start null.
     */
    public void save(String number, String signType, SignReqParam signReqParam, String userId, Long contractSubjectId, Long signatrueId, String status) {
        DynamicObject dyo = econtService.generateEmptyDynamicObject();
        dyo.set("econnumber", number);
        if (EContractServiceHelper.longIsEmpty(signReqParam.getTemplateTypeId())) {
            dyo.set("econtemplateid", signReqParam.getTemplateId());
        } else {

            DynamicObject econtemplatetype = EContractServiceHelper.getSignConfig(signReqParam.getTemplateTypeId());
            dyo.set("econtemplateid", econtemplatetype.getDynamicObject("template").getLong("id"));
        }
        dyo.set("signstatus", status);
        dyo.set("cloud", signReqParam.getCloud());
        dyo.set("appnum", signReqParam.getAppNum());
        dyo.set("signflag", genSignFlag(signType, signReqParam.isAutoSign(), signReqParam.getSignMode()));
        dyo.set("userid", userId);
        dyo.set("persigntime", null);
        dyo.set("kdappid", contractSubjectId);
        dyo.set("empsingtime", null);
        dyo.set("signatrueid", signatrueId);
        // requestid combines a random UUID with the contract number, so records that share a
        // number still differ.
        String requestId = UUID.randomUUID()+"-"+number;
        dyo.set("requestid", requestId);
        econtService.saveOne(dyo);
    }

    /**
     * Sign type "1" adds signFlagC, "2" adds signFlagP, "3" adds both, and any other value adds
     * none. Auto-sign adds 4 and sign mode "1" adds 8, so ("3", true, "1") gives 2|1|4|8 = 15.
     */
    private int genSignFlag(String signType, boolean autoSign, String signMode) {

        int signFlag = 0;
        if ("1".equals(signType)) {
            signFlag |= signFlagC;
        }else if ("2".equals(signType)) {
            signFlag |= signFlagP;
        }else if ("3".equals(signType)) {
            signFlag |= signFlagC | signFlagP;
        }

        if (autoSign) {
            signFlag |= signFlagAS;
        }

        if ("1".equals(signMode)) {
            signFlag |= signFlagCFirst;
        }

        return signFlag;
    }


    /**
     * Each candidate is the prefix, today's date as yyyyMMdd and 8 random letters or digits. A
     * candidate is returned once no record has it as econnumber; after five taken candidates a
     * KDBizException is thrown.
     */
    public String genContractNo() {
        String dataStr = HRDateTimeUtils.format(new Date(), "yyyyMMdd");
        for (int i = 0; i < 5; i++) {
            StringBuilder contNumBuilder = new StringBuilder();
            String random = RandomStringUtils.random(8, true, true);
            contNumBuilder.append(CONTRACTNO_PREX).append(dataStr).append(random);
            String contNum = contNumBuilder.toString();

            boolean exists = econtService.isExists(new QFilter("econnumber", QCP.equals, contNum));
            if (!exists) {
                return contNum;
            }
        }
        throw new KDBizException(ResManager.loadKDString("无法生成有效的合同编码，请稍后重试", "EContractService_0", "hrmp-hrcs-business", new Object[0]));
    }
}
