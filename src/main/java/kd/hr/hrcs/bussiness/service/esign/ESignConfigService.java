/*
 * Looks up data that electronic signing needs: whether a contract number already exists among sign
 * records, the one legal entity linked to an admin org, and the contract template a sign request
 * points to. The two instance helpers each read one entity. The static getDynamiTplDyo finds the
 * template either directly by template id or through the sign configuration's "template"
 * reference.
 */
package kd.hr.hrcs.bussiness.service.esign;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hrcs.bussiness.service.econtract.EContemplateService;
import kd.hr.hrcs.bussiness.service.econtract.EContractServiceHelper;

public class ESignConfigService {

    private HRBaseServiceHelper econtService = new HRBaseServiceHelper("hrcs_signrecord");
    private HRBaseServiceHelper lawHelper = new HRBaseServiceHelper("hbss_lawentity");

    public boolean isKDCloudContractNo(String contractNo) {
        QFilter qFilter = new QFilter("econnumber", "=", contractNo);
        return econtService.isExists(qFilter);
    }

    public Long getLawEntityId(Long fiorg) {
        // Both filters must match: the admin org id equals fiorg, and propctl contains ",2,"
        // between commas.
        QFilter[] qFilters = {new QFilter("adminorg.id", "=", fiorg),new QFilter("propctl", "like", "%,2,%")};
        DynamicObject[] lawDyns = lawHelper.query("id", qFilters);
        // An id is returned only for exactly one match; zero or several matching entities give
        // null, so with two matches the caller still gets null.
        if(lawDyns != null && lawDyns.length==1){
            return lawDyns[0].getLong("id");
        }
        return null;
    }

    public static DynamicObject getDynamiTplDyo(SignReqParam signReqParam) {
        // The request must carry a non-empty template type id or template id; both null or 0 ends
        // in KDBizException.
        if (longIsEmpty(signReqParam.getTemplateTypeId()) && longIsEmpty(signReqParam.getTemplateId())) {
            throw new KDBizException(ResManager.loadKDString("签署配置和签署类型都为空", "EContractSignApiService_7", "hrmp-hrcs-business",
                new Object[0]));
        }
        DynamicObject contTplDyo;
        // When both ids are set, the type id wins: type id 5 with template id 7 loads the template
        // referenced by type 5's configuration and ignores 7.
        if (longIsEmpty(signReqParam.getTemplateTypeId())) {
            //模板
            contTplDyo = EContemplateService.queryEContplInfo(signReqParam.getTemplateId());
        }else {
            //类型
            DynamicObject econtemplatetype = EContractServiceHelper.getSignConfig(signReqParam.getTemplateTypeId());
            // The configuration found for the type id and its "template" reference are
            // dereferenced directly, so both must be present.
            contTplDyo = EContemplateService.queryEContplInfo(econtemplatetype.getDynamicObject("template").getLong("id"));
        }
        return contTplDyo;
    }

    private static boolean longIsEmpty(Long naturalId) {
        // Null and 0 both count as absent.
        return naturalId==null || naturalId.longValue() == 0L;
    }
}
