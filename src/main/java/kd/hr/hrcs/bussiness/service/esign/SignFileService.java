/*
 * Creates and reads sign-file records in hrcs_signfile, keyed by a generated contract number
 * stored as billno. saveSignFile makes that number, writes it back into the request, resolves the
 * online sign configuration for the request's legal entity and saves the record. Extra key/value
 * pairs are kept as entry rows: saveExtMap loads the record by number, reads the existing pairs
 * through getExtMap, merges the new ones over them and rewrites every row. The lookup methods
 * select a fixed property list that includes the entry rows getExtMap reads.
 */
package kd.hr.hrcs.bussiness.service.esign;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.util.ESignAppCfgUtil;

import org.apache.commons.lang.RandomStringUtils;

/**
 * description: 电子签章服务
 */
public class SignFileService {

    private static final Log logger = LogFactory.getLog(SignFileService.class);

    /**
     * These names are shared by saveExtMap, which writes the rows, and getExtMap, which reads
     * them.
     */
    public static final String FIELD_SIGNFILE_ENTRY = "entryentity";
    public static final String FIELD_SIGNFILE_ENTRY_KEY = "KEY";
    public static final String FIELD_SIGNFILE_ENTRY_VALUE = "VALUE";

    private final HRBaseServiceHelper signFileServiceHelper = new HRBaseServiceHelper("hrcs_signfile");
    /**
     * Includes entryentity.key and entryentity.value so that objects returned by queryOneById and
     * queryOneByNo carry the rows getExtMap reads.
     */
    private static final String QUERY_SIGNFILE_SELECT_PROPERTIES =
        "id,billno,billstatus,cloud,businesstype,businessid,signconfig.id,appnum,entryentity.key,entryentity.value";
    /**
     * 合同编码前缀
     */
    public final static char CONTRACTNO_PREX = 'E';

    /**
     * Overwrites the contract number on the caller's request object, so after the call the request
     * and the return value hold the same new number.
     */
    public String saveSignFile(SignReqParam signReqParam) {
        // 生成合同编码
        signReqParam.setContractNo(genContractNo());

        DynamicObject dyo = signFileServiceHelper.generateEmptyDynamicObject();
        dyo.set("billno", signReqParam.getContractNo());
        dyo.set("cloud", signReqParam.getCloud());
        dyo.set("appnum", signReqParam.getAppNum());
        // 设置电子签签署配置主键id
        dyo.set("signconfig", getCurrentSignConfig(signReqParam));
        dyo.set("businessid", signReqParam.getBusinessId());
        dyo.set("billstatus", "C");
        signFileServiceHelper.saveOne(dyo);
        return signReqParam.getContractNo();
    }

    // 根据法人实体获取当前在线的电子签配置
    private Long getCurrentSignConfig(SignReqParam signReqParam) {
        // The configuration is chosen by the request's law entity id, and its config id string
        // must parse as a long.
        ESignAppInfo signAppInfo = ESignAppCfgUtil.getOnlineAppInfoByCorpId(signReqParam.getLawEntityId());
        return Long.parseLong(signAppInfo.getConfigId());
    }

    /**
     * When no record has this number, nothing happens. Otherwise new values override stored keys:
     * stored {a=1,b=2} merged with {b=3,c=4} saves rows a=1, b=3, c=4, in HashMap iteration order.
     */
    public void saveExtMap(String billNo, Map<String, String> params) {
        DynamicObject dyn = queryOneByNo(billNo);
        if (dyn != null) {
            Map<String, String> preParams = getExtMap(dyn);
            preParams.putAll(params);

            DynamicObjectCollection entry = dyn.getDynamicObjectCollection(FIELD_SIGNFILE_ENTRY);
            // Every row is cleared before the merged map is written back, so each key ends up in
            // exactly one row.
            entry.clear();
            for (Map.Entry<String, String> mapEntry : preParams.entrySet()) {
                DynamicObject row = entry.addNew();
                row.set(FIELD_SIGNFILE_ENTRY_KEY, mapEntry.getKey());
                row.set(FIELD_SIGNFILE_ENTRY_VALUE, mapEntry.getValue());
            }
            signFileServiceHelper.saveOne(dyn);
        }
    }

    /**
     * 生成合同编码
     *
     * @return 不重复的合同编码
     */
    private String genContractNo() {
        // The number is 'E', the 14-digit timestamp to the second and 8 random letters or digits,
        // 23 characters in all. The timestamp stays fixed across attempts and only the random part
        // changes.
        String dataStr = HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss");
        for (int i = 0; i < 5; i++) {
            StringBuilder contNumBuilder = new StringBuilder();
            String random = RandomStringUtils.random(8, true, true);
            contNumBuilder.append(CONTRACTNO_PREX).append(dataStr).append(random);
            String contNum = contNumBuilder.toString();

            // Each candidate is checked against existing billno values; after five taken
            // candidates the loop ends and KDBizException is thrown.
            boolean exists = isExists(contNum);
            if (!exists) {
                return contNum;
            }
        }
        throw new KDBizException(
            ResManager.loadKDString("无法生成有效的合同编码，请稍后重试", "EContractService_0", "hrmp-hrcs-business", new Object[0]));
    }

    public DynamicObject queryOneById(Object pkId) {
        return signFileServiceHelper.queryOne(QUERY_SIGNFILE_SELECT_PROPERTIES, pkId);
    }

    public DynamicObject queryOneByNo(String billNo) {
        QFilter filter = new QFilter("billno", "=", billNo);
        return signFileServiceHelper.queryOne(QUERY_SIGNFILE_SELECT_PROPERTIES, filter);
    }

    public boolean isExists(String billNo) {
        return signFileServiceHelper.isExists(new QFilter("billno", "=", billNo));
    }

    public Map<String, String> getExtMap(DynamicObject signFile) {
        Map<String, String> resultMap = new HashMap<>(16);
        // A null object or an object of another entity type gives an empty map.
        if ((signFile != null) && ESignConstants.ENTITY_NAME_SIGNFILE.equalsIgnoreCase(signFile.getDataEntityType().getName())) {
            DynamicObjectCollection entry = signFile.getDynamicObjectCollection(FIELD_SIGNFILE_ENTRY);
            for (DynamicObject row : entry) {
                // If two rows share a key, the later row's value wins.
                resultMap.put(row.getString(FIELD_SIGNFILE_ENTRY_KEY), row.getString(FIELD_SIGNFILE_ENTRY_VALUE));
            }
        }
        return resultMap;
    }
}
