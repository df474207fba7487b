/*
 * Maintains sign-flow records in hrcs_signflow, each tied by billno to the sign file that has the
 * same contract number. saveSignFlow requires that file to exist, reuses or creates the flow,
 * copies the file's id and configuration into it and appends signer rows for the person, candidate
 * and org the request names. The status updaters mark as signed those person, org and flow
 * statuses that are neither signed nor sign_rejected, and they persist only when something
 * changed. Extension key/value rows are handled as in SignFileService.
 */
package kd.hr.hrcs.bussiness.service.esign;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;

/**
 * description: 电子签章服务
 */
public class SignFlowService {

    private static final Log logger = LogFactory.getLog(SignFlowService.class);

    public static final String FIELD_SIGNFLOW_ENTRY = "entryentity";
    public static final String FIELD_SIGNFLOW_ENTRY_KEY = "KEY";
    public static final String FIELD_SIGNFLOW_ENTRY_VALUE = "VALUE";
    /**
     * Used only by saveSignFlow, to confirm that the sign file exists and to copy its id and
     * signconfig.
     */
    private final SignFileService signFileService = new SignFileService();
    private final HRBaseServiceHelper signFlowServiceHelper = new HRBaseServiceHelper("hrcs_signflow");
    /**
     * The status updaters and getExtMap read the person, org and extension entry fields from
     * objects loaded with this list, so those fields must stay in it.
     */
    private static final String QUERY_SIGNFLOW_SELECT_PROPERTIES =
            "id,billno,billstatus,signfile,signstatus,"
                    + "entryentityorg.signorg,entryentityorg.orgsignstatus,entryentityorg.orgmsg,"
                    + "signconfig.id,entryentity.key,entryentity.value,"
                    + "entryentityperson.naturalid,entryentityperson.candidateid,entryentityperson.personsignstatus,entryentityperson.personmsg";


    /**
     * Same merge rules as the sign-file version: new values override stored keys, all rows are
     * rewritten, and a missing record means nothing is saved.
     */
    public void saveExtMap(String billNo, Map<String, String> params) {
        DynamicObject dyn = queryOneByNo(billNo);
        if (dyn != null) {
            Map<String, String> preParams = getExtMap(dyn);
            preParams.putAll(params);

            DynamicObjectCollection entry = dyn.getDynamicObjectCollection(FIELD_SIGNFLOW_ENTRY);
            entry.clear();
            for (Map.Entry<String, String> mapEntry : preParams.entrySet()) {
                DynamicObject row = entry.addNew();
                row.set(FIELD_SIGNFLOW_ENTRY_KEY, mapEntry.getKey());
                row.set(FIELD_SIGNFLOW_ENTRY_VALUE, mapEntry.getValue());
            }
            signFlowServiceHelper.saveOne(dyn);
        }
    }


    /**
     * Nothing happens when signStatus is false. Only person rows change; org rows and the flow's
     * own signstatus stay as they are. Rows [wait_sign, sign_rejected, null] become [signed,
     * sign_rejected, signed], and the flow is then written once.
     */
    public void updatePerosnSignStatus(String contractNo, boolean signStatus) {
        if(signStatus) {
            boolean updateFlag = false;
            DynamicObject flowSignDyn = queryOneByNo(contractNo);
            for (DynamicObject person : flowSignDyn.getDynamicObjectCollection("entryentityperson")) {
                if (!ESignConstants.SIGN_STATUS_SIGNED.equals(person.getString("personsignstatus"))
                    && !ESignConstants.SIGN_STATUS_SIGN_REJECTED.equals(person.getString("personsignstatus"))) {
                    person.set("personsignstatus", ESignConstants.SIGN_STATUS_SIGNED);
                    updateFlag = true;
                }
            }
            // The update goes to the database only when at least one row changed.
            if(updateFlag){
                updateOrgSignStatus(flowSignDyn);
            }
        }
    }

    /**
     * 保存合同签署状态：未签署且未拒签的法人实体、员工及签署流程均置为已签署
     */
    public void updateContractSignStatus(String contractNo, boolean signStatus) {
        if(signStatus) {
            boolean updateFlag = false;
            DynamicObject flowSignDyn = queryOneByNo(contractNo);
            // Org rows follow the same rule as person rows: any status other than signed or
            // sign_rejected, null included, becomes signed.
            for (DynamicObject org : flowSignDyn.getDynamicObjectCollection("entryentityorg")) {
                if (!ESignConstants.SIGN_STATUS_SIGNED.equals(org.getString("orgsignstatus"))
                        && !ESignConstants.SIGN_STATUS_SIGN_REJECTED.equals(org.getString("orgsignstatus"))) {
                    org.set("orgsignstatus", ESignConstants.SIGN_STATUS_SIGNED);
                    updateFlag = true;
                }
            }
            for (DynamicObject person : flowSignDyn.getDynamicObjectCollection("entryentityperson")) {
                if (!ESignConstants.SIGN_STATUS_SIGNED.equals(person.getString("personsignstatus"))
                        && !ESignConstants.SIGN_STATUS_SIGN_REJECTED.equals(person.getString("personsignstatus"))) {
                    person.set("personsignstatus", ESignConstants.SIGN_STATUS_SIGNED);
                    updateFlag = true;
                }
            }
            // The flow's header status is checked on its own: a flow already sign_rejected stays
            // rejected while its pending rows still become signed.
            if(!ESignConstants.SIGN_STATUS_SIGNED.equals(flowSignDyn.getString("signstatus"))
                    && !ESignConstants.SIGN_STATUS_SIGN_REJECTED.equals(flowSignDyn.getString("signstatus"))){
                flowSignDyn.set("signstatus",ESignConstants.SIGN_STATUS_SIGNED);
                updateFlag = true;
            }
            if(updateFlag){
                updateOrgSignStatus(flowSignDyn);
            }
        }
    }

    /**
     * Writes the whole flow object, with its person and org rows and header status, through
     * updateOne on a helper for hrcs_signflow.
     */
    private void updateOrgSignStatus(DynamicObject flowSignDyn){
        HRBaseServiceHelper signFlowServiceHelper = new HRBaseServiceHelper(ESignConstants.ENTITY_NAME_SIGNFLOW);
        signFlowServiceHelper.updateOne(flowSignDyn);
    }


    /**
     * Throws when no sign file has this billno. Only a newly created flow gets wait_sign; a reused
     * flow keeps its current status.
     */
    public void saveSignFlow(SignReqParam signReqParam, String billNo) {
        DynamicObject signFile = signFileService.queryOneByNo(billNo);
        if(signFile == null) {
            throw new KDBizException("contract No is not exists, please check.");
        }
        DynamicObject dyo = queryOneByNo(billNo);
        if(dyo == null) {
            dyo = signFlowServiceHelper.generateEmptyDynamicObject();
            dyo.set("signstatus", ESignConstants.SIGN_STATUS_WAIT_SIGN);
        }
        dyo.set("billno", billNo);
        dyo.set("signfile", signFile.getLong("id"));
        dyo.set("signconfig", signFile.get("signconfig"));
        dyo.set("templatetypeid", signReqParam.getTemplateTypeId());
        dyo.set("econttmp", signReqParam.getTemplateId());
        // Signer rows are appended to the existing ones, never replaced, so saving the same
        // request twice leaves two rows for the same natural id.
        DynamicObjectCollection doc = dyo.getDynamicObjectCollection("entryentityperson");

        // A natural id and a candidate id each add a separate row, so a request that carries both
        // gives two person rows.
        if(signReqParam.getNaturalId() != null) {
            DynamicObject signPerosnRow = doc.addNew();
            signPerosnRow.set("naturalid", signReqParam.getNaturalId());
        }
        if(signReqParam.getCandidateId() != null) {
            DynamicObject signPerosnRow = doc.addNew();
            signPerosnRow.set("candidateid", signReqParam.getCandidateId());
        }
        // The org row is added when fiorg is set, but its signorg value comes from the law entity
        // id.
        if(signReqParam.getFiorg() != null) {
            DynamicObjectCollection docOrg = dyo.getDynamicObjectCollection("entryentityorg");

            DynamicObject signOrgRow = docOrg.addNew();
            signOrgRow.set("signorg", signReqParam.getLawEntityId());
        }

        signFlowServiceHelper.saveOne(dyo);

    }

    public DynamicObject queryOneById(Object pkId) {
        return signFlowServiceHelper.queryOne(QUERY_SIGNFLOW_SELECT_PROPERTIES, pkId);
    }

    public DynamicObject queryOneByNo(String billNo) {
        QFilter filter = new QFilter("billno", "=", billNo);
        return signFlowServiceHelper.queryOne(QUERY_SIGNFLOW_SELECT_PROPERTIES, filter);
    }

    public Object save(DynamicObject dyn) {
        return signFlowServiceHelper.saveOne(dyn);
    }

    public Map<String, String> getExtMap(DynamicObject signFlow) {
        Map<String, String> resultMap = new HashMap<>(16);
        // A null object or an object of another entity type gives an empty map; when two rows
        // share a key, the later row wins.
        if ((signFlow != null) && ESignConstants.ENTITY_NAME_SIGNFLOW.equalsIgnoreCase(signFlow.getDataEntityType().getName())) {
            DynamicObjectCollection entry = signFlow.getDynamicObjectCollection(FIELD_SIGNFLOW_ENTRY);
            for (DynamicObject row : entry) {
                resultMap.put(row.getString(FIELD_SIGNFLOW_ENTRY_KEY), row.getString(FIELD_SIGNFLOW_ENTRY_VALUE));
            }
        }
        return resultMap;
    }

}
