/*
 * Static lookups for e-contract signing configuration, shared with EContractService.
 * getSignatureId finds the seal type from a contract template or a template type, then the
 * contract subject by fiorg, then the matching bos_ec_seal signature. When no usable signature is
 * found, it falls back to the subject's default seal and then to an app parameter that can allow
 * -1. The other methods read template type, relation entity and entity mapping records keyed by
 * template id. longIsEmpty treats null and 0 alike.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.esign.util.ESignDBServiceUtil;

import org.apache.commons.lang3.ObjectUtils;

public class EContractServiceHelper {

    public static final Log LOGGER = LogFactory.getLog(EContractServiceHelper.class);
    /**
     * Key read from the app parameter map in getDefaultSignatureId.
     */
    private static String DEFAULTSIGNATURE = "defaultsignature";

    /**
     * Loads the template type by primary key and throws when it has no template, so callers such
     * as EContractService.save can read template directly.
     */
    public static DynamicObject getSignConfig(Long templateTypeId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_econtemplatetype");
        DynamicObject econtemplatetype = hrBaseServiceHelper.queryOne(templateTypeId);
        // 空校验
        if (econtemplatetype.getDynamicObject("template") == null) {
            throw new KDBizException(ResManager.loadKDString("签署配置为空", "EContractSignApiService_5", "hrmp-hrcs-business",
                    new Object[0]));
        }
        return econtemplatetype;
    }

    /**
     * 得到签章id
     * bos_ec_seal
     */
    public static Long getSignatureId(SignReqParam signReqParam) {
        LOGGER.info("getSignatureId signReqParam={}",JSON.toJSONString(signReqParam));
        DynamicObject sealTypeDy;
        // With no template type (null or 0), the seal type is reached through the template's HR
        // seal type and its relbossealtype; otherwise the template type's own sealtypeid is used.
        if(EContractServiceHelper.longIsEmpty(signReqParam.getTemplateTypeId())){//走合同模板
            HRBaseServiceHelper econtemplateHelper = new HRBaseServiceHelper("hrcs_econtemplate");
            DynamicObject hrTemplate = econtemplateHelper.queryOne(signReqParam.getTemplateId());
            DynamicObject sealTypeId = hrTemplate.getDynamicObject("sealtypeid");
            if (sealTypeId == null) {
                throw new KDBizException(ResManager.loadKDString("未配置签章类型", "sign_18", "hrmp-hrcs-business",
                        new Object[0]));
            }
            DynamicObject dynamicObject = ESignDBServiceUtil.hrSealType.queryOne(sealTypeId.getPkValue());
            sealTypeDy = dynamicObject.getDynamicObject("relbossealtype");
        }else{
            HRBaseServiceHelper econtemplatetypeHelper = new HRBaseServiceHelper("hrcs_econtemplatetype");
            DynamicObject templateTypeDy = econtemplatetypeHelper.queryOne(signReqParam.getTemplateTypeId());
            sealTypeDy = templateTypeDy.getDynamicObject("sealtypeid");
        }
        if (sealTypeDy == null) {
            throw new KDBizException(ResManager.loadKDString("未配置签章类型", "sign_18", "hrmp-hrcs-business",
                    new Object[0]));
        }
        // Both branches end with a seal type whose id, together with the contract subject, selects
        // rows in bos_ec_seal.
        long sealtypeId = sealTypeDy.getLong("id");
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("bos_ec_seal");
        HRBaseServiceHelper contractsubject = new HRBaseServiceHelper("contractsubject");
        // The contract subject is looked up by the request's fiorg, and the lookup throws when no
        // subject is registered.
        DynamicObject contractsubjectDy = contractsubject.queryOne(new QFilter[]{new QFilter("fiorg", QCP.equals, signReqParam.getFiorg())});
        if(contractsubjectDy ==null){
            throw new KDBizException(ResManager.loadKDString("未找到合同主体，请先至【系统服务云—第三方服务设置—电子签章服务—合同主体】中注册认证", "EContApiBase_1", "hrmp-hrcs-business",
                    new Object[0]));
        }
        // Only seal rows with subjecttype "1" are considered.
        DynamicObject[] dynamicObjects = hrBaseServiceHelper.query("signatureid", new QFilter[]{
                new QFilter("sealtype", QCP.equals, sealtypeId),
                new QFilter("subjectid", QCP.equals, contractsubjectDy.getLong("id")),
                new QFilter("subjecttype", QCP.equals, "1")
        });
        // Zero rows, or one row with a blank signatureid, fall back to the default seal; more than
        // one row throws; otherwise the stored string is parsed as a Long.
        if (dynamicObjects ==null||dynamicObjects.length==0) {
            return getDefaultSignatureId(contractsubjectDy.getLong("id"),hrBaseServiceHelper);//返回默认

        } else if (dynamicObjects.length>1) {
            throw new KDBizException(ResManager.loadKDString("找到多个签章", "sign_16", "hrmp-hrcs-business",
                    new Object[0]));
        }else{
            String signatureid = dynamicObjects[0].getString("signatureid");
            if (HRStringUtils.isEmpty(signatureid)) {
                return getDefaultSignatureId(contractsubjectDy.getLong("id"),hrBaseServiceHelper);
            }
            return Long.valueOf(signatureid);
        }
    }

    /**
     * When the subject has exactly one isdefault row with a non-blank signatureid, that id is
     * returned. More than one default row throws sign_17. A single blank one throws sign_15.
     */
    private static Long getDefaultSignatureId(Long subjectId,HRBaseServiceHelper hrBaseServiceHelper) {
        DynamicObject[] defaultSignature = hrBaseServiceHelper.query("signatureid", new QFilter[]{
                new QFilter("isdefault", QCP.equals, "1"),
                new QFilter("subjectid", QCP.equals, subjectId),
                new QFilter("subjecttype", QCP.equals, "1")
        });
        if(defaultSignature ==null ||defaultSignature.length==0){
            // With no default row, the cached app parameter for the current org decides. A true
            // defaultsignature returns -1, while a null map, an empty value or false all throw
            // sign_15.
            Map<String, Object> paramsMap = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("15NPDX/GJFOO",Long.valueOf(RequestContext.get().getOrgId())));
            if(paramsMap ==null){
                throw new KDBizException(ResManager.loadKDString("根据合同主体和签章类型未找到签章", "sign_15", "hrmp-hrcs-business",
                        new Object[0]));
            }
            Object defaultsignature = paramsMap.get(DEFAULTSIGNATURE);
            if(ObjectUtils.isEmpty(defaultsignature)){
                throw new KDBizException(ResManager.loadKDString("根据合同主体和签章类型未找到签章", "sign_15", "hrmp-hrcs-business",
                        new Object[0]));
            }
            boolean defaultFlag = (boolean)defaultsignature;
            if(defaultFlag){
                return -1L;
            }else{
                throw new KDBizException(ResManager.loadKDString("根据合同主体和签章类型未找到签章", "sign_15", "hrmp-hrcs-business",
                        new Object[0]));
            }
        }else{
            if (defaultSignature.length > 1) {
                throw new KDBizException(ResManager.loadKDString("找到多个默认签章", "sign_17", "hrmp-hrcs-business",
                        new Object[0]));
            }
            String defaultSignatureid = defaultSignature[0].getString("signatureid");
            if (HRStringUtils.isEmpty(defaultSignatureid)) {
                throw new KDBizException(ResManager.loadKDString("根据合同主体和签章类型未找到签章", "sign_15", "hrmp-hrcs-business",
                        new Object[0]));
            }
            return Long.valueOf(defaultSignatureid);
        }

    }

    /**
     * Null and 0 both count as empty, so 0L gives true and 5L gives false.
     */
    public static boolean longIsEmpty(Long naturalId) {

        return naturalId == null || naturalId == 0;
    }


    /**
     * Returns the hrcs_relationentity rows for the template, ordered by index ascending.
     */
    public static DynamicObject[] getRelationEntityList(Long contempid) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_relationentity");

        DynamicObject[] entityMappings = hrBaseServiceHelper.query("entity", new QFilter[]{
                new QFilter("contempid", QCP.equals, contempid)
        }, "index asc");
        return entityMappings;
    }

    /**
     * Returns the hrcs_relateentity record for the template and main entity number, with entries
     * ordered by seq.
     */
    public static DynamicObject getRelationEntityColl(Long contempid, String formNumber) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_relateentity");

        DynamicObject dynamicObject = hrBaseServiceHelper.queryOne("entryentity,entryentity.entityname,entryentity.seq", new QFilter[]{
                new QFilter("contempid", QCP.equals, contempid),
                new QFilter("mainentity.number", QCP.equals, formNumber)
        }, "entryentity.seq asc");

        return dynamicObject;
    }


    /**
     * Returns each mapping's entity, parent entity and field pairs for the template, ordered by
     * index so parents can precede children in that order.
     */
    public static DynamicObject[] getEntityMappingList(Long contempid) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_entitymapping");

        DynamicObject[] entityMappings = hrBaseServiceHelper.query("entity,index,parententity,entryentity,entryentity.entityfield,entryentity.parententityfield,entryentity.seq", new QFilter[]{
                new QFilter("contempid", QCP.equals, contempid)
        }, "index asc");

        return entityMappings;
    }

    /**
     * Works like getRelationEntityColl without the form number filter, and also loads mainentity.
     */
    public static DynamicObject getRelateEntityByContempid(Long contempid) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_relateentity");

        DynamicObject dynamicObject = hrBaseServiceHelper.queryOne("mainentity,entryentity,entryentity.entityname,entryentity.seq", new QFilter[]{
                new QFilter("contempid", QCP.equals, contempid)
        }, "entryentity.seq asc");

        return dynamicObject;
    }


}
