/*
 * Evaluates one label policy against rows of label-object data by calling the rule engine's
 * batchCallRuleEngine service, and turns each matched rule into label results. The constructor
 * loads the policy, its rule scene, the scene's input parameters mapped to label-object fields,
 * the label's value names and the display columns. For type 1 label objects it also prepares a
 * report query that maps a sub record id to its parent id. getRuleResult handles one record's
 * rows, while getRuleResultList groups many records into rule-engine batches of at most 500 rows
 * (unless one record alone is larger) and reuses earlier results through a caller-supplied cache
 * keyed by input values. finish marks the task done and stamps the policy with this run.
 */
package kd.hr.hrcs.bussiness.service.label;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HREntityHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.ruleengine.PolicyResult;
import kd.hr.hbp.common.model.ruleengine.RuleEngineResponseUtils;
import kd.hr.hbp.common.model.ruleengine.RuleResult;
import kd.hr.hbp.common.model.ruleengine.SceneResult;
import kd.hr.hrcs.bussiness.servicehelper.label.HRLabelObjectConfigServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelPolicyServiceHelper;

/**
 * 执行标签规则任务计算类
 */
public class LabelTaskProcessService implements ILabelTaskProcessService {


    private static final Log logger = LogFactory.getLog(LabelTaskProcessService.class);

    /**
     * Id of the label policy this instance evaluates; init loads the policy by it and finish
     * writes the last-run data back to it.
     */
    private final Long policyId;


    /**
     * Values of the label object's type property: type 0 results use their own record id as top
     * business id, type 1 results look up the parent record's id through the query context.
     */
    private static final String LABELOBJECT_TYPE_MAIN = "0";
    private static final String LABELOBJECT_TYPE_SUB = "1";

    /**
     * Task number passed to the task status update and stored on the policy in finish.
     */
    private final String taskNumber;


    /**
     * Policy record loaded in init; when it or brmRuleScene is null, getRuleResult returns null
     * and the batch path never calls the rule engine.
     */
    private DynamicObject labelPolicy;

    /**
     * Rule scene found for the policy's label and label object; it supplies the input parameters,
     * the business app and scene numbers sent to the rule engine, and the dimension and label
     * object ids stored on each result.
     */
    private DynamicObject brmRuleScene;

    /**
     * 输入参数与字段对应关系
     */
    private final Map<String, DynamicObject> paramsMap = new LinkedHashMap<>(16);

    /**
     * 基础数据对应关系
     */
    private final Map<String, String> baseDataEntityMap = new LinkedHashMap<>(16);

    /**
     * 枚举对应关系
     */
    private final Map<String, java.util.List<ValueMapItem>> comboMap = new LinkedHashMap<>(16);

    /**
     * 标签值名称与id对应关系
     */
    private final Map<Long, String> labelValueMap = new LinkedHashMap<>(16);

    /**
     * 标签对象字段与输入参数对应关系，用于定位字段id
     */
    private final Map<Long, String> inputNumberMapping = new LinkedHashMap<>(16);
    /**
     * 标签表达式字段与输入参数对应关系，用于定位字段id
     */
    private final Map<Long, String> lableInputNumberMapping = new LinkedHashMap<>(16);

    /**
     * 展示字段
     */
    private final List<DynamicObject> displayFields = new ArrayList<>(16);

    /**
     * Label object record of the policy; its type decides how top business ids are resolved, and
     * while it is null no top business id is set.
     */
    private DynamicObject labelObject;

    /**
     * 一对一/一对多报表对象属性
     */
    private HRComplexObjContext context;
    /**
     * Query column for the sub entity's id, built as the sub entity alias plus .id; it is both a
     * selected column and the filter column when looking up parent ids.
     */
    private String subIdKey;

    /**
     * Organisation number sent as buNumber in every rule-engine request; fetched once at the end
     * of init for a fixed org id, even when no policy was found.
     */
    private String rootOrgNumber;

    /**
     * init must run first because the type check reads labelObject, which init sets; only a type 1
     * object gets the parent id query prepared.
     */
    public LabelTaskProcessService(Long policyId,String taskNumber) {
        this.policyId = policyId;
        this.taskNumber = taskNumber;
        this.init();
        if(labelObject!=null && LABELOBJECT_TYPE_SUB.equals(labelObject.getString("type"))){
            this.initParentIdQuery();
        }
    }

    /**
     * Builds the report query context that joins the parent main entity of a sub label object to
     * its related entities, selecting the parent id and the sub id so that a sub record id can be
     * traced to its parent. If no parent entity is found the context stays null and type 1 results
     * get no top business id. The context is kept on the instance and reused; each top-id lookup
     * replaces its filter list.
     */
    private void initParentIdQuery(){

        DynamicObject parentMainEntity = LabelPolicyServiceHelper.getParentByObjectId(labelObject.getLong("id"));
        DynamicObject mainEntity = LabelPolicyServiceHelper.getEntryByObjectId(labelObject.getLong("id"));
        if(parentMainEntity!=null){

            // Example: an entity alias of sub gives the key sub.id, which is the selected column,
            // the filter column and the key read back from each result row.
            subIdKey = mainEntity.getString("entityalias") + "." + "id";

            String mainEntityNumber = parentMainEntity.getString("entitynumber");
            String mainEntityAlias = parentMainEntity.getString("entityalias");

            this.context = new HRComplexObjContext();
            context.setEntityNumber(mainEntityNumber);
            context.setEntityTable(HREntityHelper.getTableName(mainEntityNumber));
            //复杂报表对象字段
            List<HRComplexObjFieldInfo> queryFieldsInfoList = Lists.newArrayListWithExpectedSize(10);

            // Both selected columns are typed LONG, so the values read back in the batch
            // setTopBizId can be cast to Long.
            HRComplexObjFieldInfo parentFieldInfo = new HRComplexObjFieldInfo("id","1","id");
            parentFieldInfo.setDataType(DataTypeEnum.LONG);
            queryFieldsInfoList.add(parentFieldInfo);

            HRComplexObjFieldInfo fieldInfo = new HRComplexObjFieldInfo(subIdKey,"1",subIdKey);
            fieldInfo.setDataType(DataTypeEnum.LONG);
            queryFieldsInfoList.add(fieldInfo);

            context.setComplexObjFieldInfoList(queryFieldsInfoList);

            //复杂报表对象表关联关系
            List<HRComplexObjJoinRelation> joinRelationList = Lists.newArrayListWithExpectedSize(10);

            // Each stored relation becomes one join from the parent entity to its join entity,
            // carrying the join type and its list of conditions.
            DynamicObject[] entityRelations = LabelPolicyServiceHelper.getMainEntityRelation(labelObject.getLong("id"),mainEntityNumber);
            for(DynamicObject entityRelation: entityRelations){
                HRComplexObjJoinRelation relationInfo = new HRComplexObjJoinRelation(mainEntityNumber,mainEntityAlias,
                        entityRelation.getString("joinentityid.entitynumber"),
                        entityRelation.getString("joinentityid.entityalias"),
                        entityRelation.getString("jointype"));

                DynamicObjectCollection joinConditions = entityRelation.getDynamicObjectCollection("joinconditions");
                List<HRComplexObjConditionRow> joinConditionBoList = Lists.newArrayListWithExpectedSize(joinConditions.size());
                for (DynamicObject joinCondition : joinConditions) {
                    HRComplexObjConditionRow condition = new HRComplexObjConditionRow(joinCondition.getString("leftprop"),joinCondition.getString("rightprop"));
                    condition.setCompareOp(joinCondition.getString("comparetype"));
                    condition.setLogicOp(joinCondition.getString("logictype"));
                    // The right side is marked as a field reference only when rightproptype is
                    // field; any other type leaves it unflagged.
                    condition.setRightFieldItem("field".equals(joinCondition.getString("rightproptype")));
                    joinConditionBoList.add(condition);
                }

                relationInfo.setCondition(joinConditionBoList);

                joinRelationList.add(relationInfo);

            }

            context.setJoinRelationList(joinRelationList);

        }

    }

    /**
     * Loads all per-policy data once so every later call reuses it. Scene input parameters named
     * pl or p followed by a field id are resolved to field records in paramsMap, whose insertion
     * order also fixes the order of values in cache keys. Label value names and the non-default
     * display columns are loaded as well.
     */
    private void init(){
        this.labelPolicy = LabelPolicyServiceHelper.getPolicyDy(policyId);
        if(this.labelPolicy!=null){
            this.brmRuleScene = LblStrategyServiceHelper.getRuleScene(this.labelPolicy.getLong("label.id"),this.labelPolicy.getLong("labelobject.id"));

            DynamicObject[] labelObjects = LabelObjectServiceHelper.getLabelObjectsByFilter(new QFilter("id","=",this.labelPolicy.getLong("labelobject.id")));
            if(labelObjects!=null && labelObjects.length>0){
                labelObject = labelObjects[0];
            }
        }
        if(this.labelPolicy!=null && this.brmRuleScene!=null){
            DynamicObjectCollection paramDynCol = this.brmRuleScene.getDynamicObjectCollection("brmscene.sceneinputparams");
            if(paramDynCol!=null && paramDynCol.size()>0){
                for (DynamicObject dynamicObject : paramDynCol) {
                    // The pl test must come first because every pl name also starts with p.
                    // Example: pl25 gives field id 25 in lableInputNumberMapping and p25 gives 25
                    // in inputNumberMapping; a remainder that is not a number makes parseLong
                    // throw.
                    if (dynamicObject.getString("inputnumber").startsWith("pl")) {
                        Long tempInputNumber = Long.parseLong(dynamicObject.getString("inputnumber").replace("pl", ""));
                        this.lableInputNumberMapping.put(tempInputNumber, dynamicObject.getString("inputnumber"));
                    } else if (dynamicObject.getString("inputnumber").startsWith("p")) {
                        Long tempInputNumber = Long.parseLong(dynamicObject.getString("inputnumber").replace("p", ""));
                        this.inputNumberMapping.put(tempInputNumber, dynamicObject.getString("inputnumber"));
                    }
                }
                // One query fetches the fields for both kinds of parameter; a field id used by
                // both a p and a pl name is stored under both names.
                Set<Long> tempSet = new HashSet<>(16);
                tempSet.addAll(this.inputNumberMapping.keySet());
                tempSet.addAll(this.lableInputNumberMapping.keySet());
                DynamicObject[] dynFields = this.getFields(tempSet);
                for (DynamicObject field : dynFields) {
                    if (this.inputNumberMapping.containsKey(field.getLong("id"))) {
                        this.paramsMap.put(this.inputNumberMapping.get(field.getLong("id")), field);
                    }
                    if (this.lableInputNumberMapping.containsKey(field.getLong("id"))) {
                        this.paramsMap.put(this.lableInputNumberMapping.get(field.getLong("id")), field);

                    }
                }
            }
            // Maps each label value id to its value text, used to name the value a matched rule
            // returns; an id missing here gives a null name.
            DynamicObject[] labelValues = LblStrategyServiceHelper.getLabelValues(this.labelPolicy.getLong("label.id"));
            for (DynamicObject dynamicObject : labelValues) {
                this.labelValueMap.put(dynamicObject.getLong("id"), dynamicObject.getString("value"));
            }

            DynamicObject labelObjectConfig = HRLabelObjectConfigServiceHelper.getDisplayFields(this.brmRuleScene.getLong("labelobject.id"));
            if(labelObjectConfig!=null){
                DynamicObjectCollection displayFieldCol = labelObjectConfig.getDynamicObjectCollection("displayentryentity");
                if(displayFieldCol!=null && displayFieldCol.size()>0){
                    for (DynamicObject dynamicObject : displayFieldCol) {
                        // Columns flagged isdefault equal to 1 are skipped; the others are copied
                        // from the first input row into every result.
                        if(dynamicObject.getInt("isdefault")!=1){
                            this.displayFields.add(dynamicObject.getDynamicObject("dispcolumnid"));
                        }
                    }
                }
            }


        }
        this.rootOrgNumber = HRLabelObjectConfigServiceHelper.getOrgNumber(100000L);
    }

    /**
     * Evaluates one record given as a list of rows and returns a single result holding every
     * matched label value. It returns null when the policy or scene is missing, the list is null
     * or empty, or the rule engine returns nothing. All rows go out as one batch call, one request
     * per row. For a one-row list, the raw scene results are looked up in cacheMap under the row's
     * input values, and fetched results are stored there.
     */
    @Override
    public LabelResultInfo getRuleResult(List<Map<String, Object>> paramsList, Map<String,Object> cacheMap){

        if(this.brmRuleScene!=null && this.labelPolicy!=null && paramsList!=null && paramsList.size()>0){

            LabelResultInfo resultInfo = new LabelResultInfo();

            resultInfo.setCreateTime(new Date());
            resultInfo.setDimensionId(this.brmRuleScene.getLong("labeldimension.id"));
            resultInfo.setLabelObjectId(this.brmRuleScene.getLong("labelobject.id"));
            resultInfo.setPolicyId(this.policyId);


            List<Map<String, Object>> reqParamsList = new ArrayList<>(8);
            // Filled only for a one-row list, by appending each parameter's value and a semicolon
            // in paramsMap order, e.g. values A and 10 give A;10;.
            StringBuilder cacheKey = new StringBuilder();
            for (Map<String, Object> row : paramsList) {
                Map<String, Object> reqParamMap = new HashMap<>(8);

                Object pkid = row.get("id");
                if(pkid!=null){
                    // The result takes its id from the row's id column, so if rows carry different
                    // ids the last non-null one wins; the same value becomes the request's
                    // serialNumber.
                    resultInfo.setId(pkid);
                    reqParamMap.put("serialNumber", String.valueOf(pkid));
                }

                reqParamMap.put("bizApp", this.brmRuleScene.getString("brmscene.bizappid.number"));
                reqParamMap.put("sceneNumber", this.brmRuleScene.getString("brmscene.number"));
                reqParamMap.put("buNumber", this.rootOrgNumber);
                if (this.paramsMap.size() > 0) {
                    Map<String, Object> inputParams = new HashMap<>(this.paramsMap.size());

                    for (Map.Entry<String, DynamicObject> param : this.paramsMap.entrySet()) {
                        DynamicObject dynField = param.getValue();

                        if(paramsList.size()==1){
                            cacheKey.append(row.get(dynField.getString("fieldalias"))).append(';');
                        }

                        // Base-data parameters whose alias ends with .id are sent as a stub object
                        // holding only that id, with the entity type resolved by getBaseDataDyn.
                        if (AnalyseObjectUtil.isBaseDataType(dynField.getString("complextype")) && dynField.getString("fieldalias").endsWith(".id")) {
                            DynamicObject baseDataDyn = this.getBaseDataDyn(dynField.getString("entitynumber"), dynField.getString("fieldpath"), dynField.getString("fieldalias"), row.get(dynField.getString("fieldalias")));
                            inputParams.put(param.getKey(), baseDataDyn);
                        } else {
                            // Checkbox values given as the strings 1, true, 0 or false become
                            // booleans, with 1 and true giving true; any other value, such as a
                            // Boolean object, is passed unchanged.
                            if (FieldControlType.CHECKBOX.getValue().equals(dynField.getString("controltype"))) {
                                if ("1".equals(row.get(dynField.getString("fieldalias"))) || "0".equals(row.get(dynField.getString("fieldalias")))
                                        || "true".equals(row.get(dynField.getString("fieldalias"))) || "false".equals(row.get(dynField.getString("fieldalias")))) {
                                    inputParams.put(param.getKey(), "1".equals(row.get(dynField.getString("fieldalias"))) || "true".equals(row.get(dynField.getString("fieldalias"))));
                                } else {
                                    inputParams.put(param.getKey(), row.get(dynField.getString("fieldalias")));
                                }
                            } else {
                                inputParams.put(param.getKey(), row.get(dynField.getString("fieldalias")));
                            }
                        }
                    }

                    reqParamMap.put("inputParams", inputParams);
                }

                reqParamsList.add(reqParamMap);

            }
            // Resolved only after the rows are read, because it depends on the id set from them.
            this.setTopBizId(resultInfo);

            List<Map<String, Object>> sceneResultList;
            // A cached list is reused only for a one-row call; otherwise the rule engine is called
            // and its scene results are stored under the current key, replacing any earlier entry.
            Object cacheObject = cacheMap.get(cacheKey.toString());
            if(paramsList.size() == 1 && cacheObject != null){
                sceneResultList = (List<Map<String, Object>>)cacheObject;
            }else{
                sceneResultList = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("brm", "IBRMRuleService",
                        "batchCallRuleEngine", new Object[]{reqParamsList});
                cacheMap.put(cacheKey.toString(), sceneResultList);
            }

            if(sceneResultList!=null){
                for (Map<String, Object> resultMap : sceneResultList) {
                    SceneResult sceneResult = RuleEngineResponseUtils.transferToSceneResult(resultMap);

                    // Any non-200 scene aborts the whole call with that scene's error message,
                    // discarding results already gathered.
                    if ("200".equals(sceneResult.getResponseCode())) {
                        for (PolicyResult policyResult : sceneResult.getPolicyResults()) {

                            for (RuleResult ruleResult : policyResult.getRuleResults()) {

                                Map<String, Object> matchResults = ruleResult.getMatchResults();
                                DynamicObject labelValue = (DynamicObject) matchResults.get("labelValue");
                                String bizLabelValue = null;
                                Object lvalue = matchResults.get("bizLabelValue");
                                if(lvalue!=null){
                                    bizLabelValue = (String)lvalue;
                                }
                                // Every matched rule adds one label result under the policy's
                                // label; the matched value must be a DynamicObject under
                                // labelValue, and bizLabelValue, when present, must be a String.
                                resultInfo.addLabelResult(this.labelPolicy.getLong("label.id"), labelValue.getLong("id"), this.labelValueMap.get(labelValue.getLong("id")),bizLabelValue);
                            }
                        }
                    }else{
                        throw new KDBizException(sceneResult.getErrorMsg());
                    }
                }

                // Display values come from the first row only.
                this.setDisplayField(resultInfo,paramsList);

                return resultInfo;
            }



        }

        return null;
    }

    /**
     * Copies each display column's value from the first row into the result under the column's
     * alias; an alias absent from the row stores null.
     */
    private void setDisplayField(LabelResultInfo resultInfo,List<Map<String, Object>> paramsList){
        if(this.displayFields!=null && this.displayFields.size()>0 && paramsList!=null && paramsList.size()>0){
            Map<String, Object> params = paramsList.get(0);
            for (DynamicObject field : this.displayFields) {
                resultInfo.putDisplayField(field.getString("fieldalias"),params.get(field.getString("fieldalias")));
            }

        }
    }

    /**
     * Sets the top business id of one result. A type 0 object uses the result's own id; a type 1
     * object with a query context runs the parent query filtered to this id and takes the first
     * row's parent id, leaving the top id unset when no row comes back. Any other type, or a null
     * labelObject, leaves it unset.
     */
    private void setTopBizId(LabelResultInfo resultInfo){
        if(labelObject!=null){
            if(LABELOBJECT_TYPE_MAIN.equals(labelObject.getString("type"))){
                resultInfo.setTopBizId(resultInfo.getId());
            }else if(context!=null && LABELOBJECT_TYPE_SUB.equals(labelObject.getString("type"))){
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter(subIdKey,"=",resultInfo.getId()));
                context.setQfilterList(qFilters);
                ReportQueryService reportQueryService = new ReportQueryService(context);
                // All matching rows are requested, but only the first is used.
                List<Map<String, Object>> dataList = reportQueryService.queryMap(0, Integer.MAX_VALUE);
                if(dataList!=null && dataList.size()>0){
                    resultInfo.setTopBizId(dataList.get(0).get("id"));
                }
            }
        }
    }


    /**
     * Sets the task to status code 2 through updatePolicyTask, then reloads the policy and records
     * this task number and the current time as its last run and modify time. The policy must still
     * exist here, since the reloaded record is written to directly.
     */
    @Override
    public void finish(){

        Date nowDate = new Date();

        LabelPolicyServiceHelper.updatePolicyTask(policyId,this.taskNumber,"2",null);
        HRBaseServiceHelper labelPolicyHelper = new HRBaseServiceHelper("hrcs_lblstrategy");

        DynamicObject tempLabelPolicy = LabelPolicyServiceHelper.getPolicyDy(policyId);
        tempLabelPolicy.set("lasttasknumber",this.taskNumber);
        tempLabelPolicy.set("lasttasktime",nowDate);
        tempLabelPolicy.set("modifytime",nowDate);
        labelPolicyHelper.updateOne(tempLabelPolicy);

    }

    /**
     * Fetches the label-object field records for the given ids with the properties the request
     * builders read: alias, path, entity number, complex, control and value types.
     */
    private DynamicObject[] getFields(Set<Long> ids){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblobjectfield");
        return serviceHelper.query("id,fieldname,entitynumber,valuetype,labelobjectid,fieldalias,fieldpath,complextype,controltype",new QFilter[]{new QFilter("id","in",ids)});
    }

    /**
     * Returns a stub object for the base data a field refers to, holding only pkid. The target
     * entity comes from the field's property metadata: for a base-data property its base entity id
     * is cached per field alias so later rows skip the lookup; otherwise baseDataNumber itself is
     * used and nothing is cached, so the lookup repeats on each call.
     */
    private DynamicObject getBaseDataDyn(String baseDataNumber, String fieldPath,String fieldAlias, Object pkid) {

        if (!this.baseDataEntityMap.containsKey(fieldAlias)) {
            LabelService labelService = new LabelService();
            DynamicProperty dynamicProperty = labelService.getFieldDynamicProperty(baseDataNumber, fieldPath);
            if (dynamicProperty instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) dynamicProperty;
                this.baseDataEntityMap.put(fieldAlias,basedataProp.getBaseEntityId());
                return this.getDynamicObject(this.baseDataEntityMap.get(fieldAlias), pkid);
            } else {
                return this.getDynamicObject(baseDataNumber, pkid);
            }
        }else{
            return this.getDynamicObject(this.baseDataEntityMap.get(fieldAlias), pkid);
        }

    }

    /**
     * Turns a combo value into its display name for the field. A null key gives null. The combo
     * items are read from the field's property metadata once per field alias and cached in
     * comboMap; when the property is not a combo, the key's string form is returned and nothing is
     * cached.
     */
    private String getComboName(String entityNumber,String fieldPath,String fieldAlias, Object key){

        if(key==null){
            return null;
        }

        if(!this.comboMap.containsKey(fieldAlias)){
            LabelService labelService = new LabelService();
            DynamicProperty dynamicProperty = labelService.getFieldDynamicProperty(entityNumber, fieldPath);
            if(dynamicProperty instanceof ComboProp){
                ComboProp comboProp = (ComboProp)dynamicProperty;
                java.util.List<ValueMapItem> itemList = comboProp.getComboItems();
                this.comboMap.put(fieldAlias,itemList);
                return this.getComboName(key,this.comboMap.get(fieldAlias));

            }else{
                return key==null?null:String.valueOf(key);
            }
        }else{
            return this.getComboName(key,this.comboMap.get(fieldAlias));
        }

    }

    /**
     * Compares with key.equals against each item value and returns the first matching item's name
     * in the current locale; when no item matches, the key's string form is returned. The key must
     * not be null here, which the caller checks.
     */
    private String getComboName(Object key,java.util.List<ValueMapItem> itemList){
        for (ValueMapItem item : itemList) {
            if(key.equals(item.getValue())){
                return item.getName().getLocaleValue();
            }
        }
        return key==null?null:String.valueOf(key);
    }

    /**
     * Builds a new, unsaved instance of the entity type with only its primary key and id property
     * set to pkid; nothing is loaded, so only the reference is carried.
     */
    private DynamicObject getDynamicObject(String baseDataNumber, Object pkid) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(baseDataNumber);
        DynamicObject dynamicObject = new DynamicObject(entityType);
        dynamicObject.getDataEntityType().getPrimaryKey().setValueFast(dynamicObject, pkid);
        dynamicObject.set("id", pkid);
        return dynamicObject;
    }

    /**
     * Sends all rows of the given records to the rule engine in one batch call and groups the
     * scene results back by record. Each scene's serialNumber, taken from the row's id column, is
     * parsed as a Long and must equal the paramMap key, since it is used to find the record's
     * rows; several rows of one record thus merge into one result. Results with no label values
     * are dropped, and top business ids are resolved together at the end.
     */
    private List<LabelResultInfo> getRuleResultListFromBrm(Map<Long, List<Map<String, Object>>> paramMap, Map<String, List<PolicyResult>> lruCacheMap){
        List<LabelResultInfo> resultList = new ArrayList<>(10);
        Map<Long,LabelResultInfo> resultInfoMap = new HashMap<>(16);
        if(this.brmRuleScene!=null && this.labelPolicy!=null && paramMap!=null && paramMap.size()>0){

            List<Map<String, Object>> reqParamsList = this.getBrmReqParamsList(paramMap);

            logger.info("executeLabelPolicyTask getRuleResultListFromBrm size:{}",reqParamsList.size());

            List<Map<String, Object>> sceneResultList =  (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("brm", "IBRMRuleService",
                    "batchCallRuleEngine", new Object[]{reqParamsList});

            if(sceneResultList!=null){
                for (Map<String, Object> resultMap : sceneResultList) {
                    SceneResult sceneResult = RuleEngineResponseUtils.transferToSceneResult(resultMap);

                    if ("200".equals(sceneResult.getResponseCode())) {

                        LabelResultInfo resultInfo;
                        if(resultInfoMap.containsKey(Long.valueOf(sceneResult.getSerialNumber()))){
                            resultInfo = resultInfoMap.get(Long.valueOf(sceneResult.getSerialNumber()));
                        }else{
                            resultInfo = this.createLabelResultInfo(Long.valueOf(sceneResult.getSerialNumber()),paramMap.get(Long.valueOf(sceneResult.getSerialNumber())));
                            resultInfoMap.put(Long.valueOf(sceneResult.getSerialNumber()),resultInfo);
                        }

                        // Each successful scene refreshes the cache before its values are added,
                        // so later one-row records with the same input values skip the rule
                        // engine.
                        this.setResultCache(sceneResult,paramMap,lruCacheMap);
                        this.setLabelResultValues(resultInfo,sceneResult.getPolicyResults());

                    }else{
                        // A failing scene is logged and aborts the whole batch, so no result of
                        // this chunk is returned.
                        logger.error("executeLabelPolicyTask getRuleResultListFromBrm error:{}",sceneResult);
                        throw new KDBizException(sceneResult.getErrorMsg());
                    }
                }
            }
        }

        // Keys are record ids whose parent ids the batch setTopBizId fills in; ids of results
        // dropped on the next line are still queried.
        Map<Long,Long> parentIdMap = new HashMap<>(16);

        for (Map.Entry<Long, LabelResultInfo> entry : resultInfoMap.entrySet()) {
            parentIdMap.put((Long)entry.getValue().getId(),null);
            this.addResult2List(entry.getValue(),resultList);
        }

        this.setTopBizId(parentIdMap, resultList);

        return resultList;
    }

    /**
     * Batch form of top-id setting. Type 0 results take their own id; for type 1, one report query
     * with an in filter over all collected ids maps each sub id to its parent id, and a result
     * whose id matches no row gets a null top id.
     */
    private void setTopBizId(Map<Long,Long> parentIdMap,List<LabelResultInfo> resultList){
        if(labelObject!=null && LABELOBJECT_TYPE_MAIN.equals(labelObject.getString("type"))){
            for (LabelResultInfo labelResultInfo : resultList) {
                labelResultInfo.setTopBizId(labelResultInfo.getId());
            }
        }
        if(labelObject!=null && this.context!=null && LABELOBJECT_TYPE_SUB.equals(labelObject.getString("type")) && parentIdMap.size()>0){
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter(this.subIdKey,"in", Arrays.asList(parentIdMap.keySet().toArray(new Long[0]))));
            this.context.setQfilterList(qFilters);
            ReportQueryService reportQueryService = new ReportQueryService(context);
            List<Map<String, Object>> dataList = reportQueryService.queryMap(0, Integer.MAX_VALUE);
            if(dataList!=null && dataList.size()>0){
                for (Map<String, Object> row : dataList) {
                    // Values are cast to Long because both columns were declared LONG; a later row
                    // for the same sub id replaces an earlier one.
                    parentIdMap.put((Long) row.get(this.subIdKey),(Long)row.get("id"));
                }
            }

            for (LabelResultInfo labelResultInfo : resultList) {
                labelResultInfo.setTopBizId(parentIdMap.get(labelResultInfo.getId()));
            }
        }
    }

    /**
     * Only results with at least one label value are kept; a null or empty result is skipped
     * without notice.
     */
    private void addResult2List(LabelResultInfo resultInfo,List<LabelResultInfo> resultList){
        if(resultInfo!=null && resultInfo.getLabelResult()!=null && resultInfo.getLabelResult().size()>0){
            resultList.add(resultInfo);
        }
    }

    /**
     * Adds one label result per matched rule across all policy results, under the policy's label
     * id, naming the value through labelValueMap.
     */
    private void setLabelResultValues(LabelResultInfo resultInfo,List<PolicyResult> policyResultList){
        for (PolicyResult policyResult : policyResultList) {
            for (RuleResult ruleResult : policyResult.getRuleResults()) {
                Map<String, Object> matchResults = ruleResult.getMatchResults();
                DynamicObject labelValue = (DynamicObject) matchResults.get("labelValue");
                String bizLabelValue = null;
                Object lvalue = matchResults.get("bizLabelValue");
                if(lvalue!=null){
                    bizLabelValue = (String)lvalue;
                }
                resultInfo.addLabelResult(this.labelPolicy.getLong("label.id"), labelValue.getLong("id"), this.labelValueMap.get(labelValue.getLong("id")),bizLabelValue);
            }
        }
    }

    /**
     * Caches the scene's policy results under the record's input-value key, but only when the
     * record has exactly one row, matching the one-row lookup in getRuleResultList. Records with
     * different ids but equal input values share an entry, e.g. two ids whose rows both give A;10;
     * reuse one result.
     */
    private void setResultCache(SceneResult sceneResult,Map<Long, List<Map<String, Object>>> paramMap,Map<String, List<PolicyResult>> lruCacheMap){
        Long pkId = Long.valueOf(sceneResult.getSerialNumber());

        if(paramMap.containsKey(pkId)){
            if(paramMap.get(pkId).size()==1){
                String cacheKey = this.getCacheKey(paramMap.get(pkId).get(0));

                lruCacheMap.put(cacheKey, sceneResult.getPolicyResults());
            }
        }
    }

    /**
     * Creates an empty result for a record, copying dimension and label object ids from the scene
     * and display values from the record's first row; label values are added afterwards.
     */
    private LabelResultInfo createLabelResultInfo(Long id, List<Map<String, Object>> paramsList){
        LabelResultInfo resultInfo = new LabelResultInfo();

        resultInfo.setId(id);
        resultInfo.setCreateTime(new Date());
        resultInfo.setDimensionId(this.brmRuleScene.getLong("labeldimension.id"));
        resultInfo.setLabelObjectId(this.brmRuleScene.getLong("labelobject.id"));
        resultInfo.setPolicyId(this.policyId);

        this.setDisplayField(resultInfo,paramsList);

        return resultInfo;
    }

    /**
     * Builds one rule-engine request per row across all records, tagged with the row's id as
     * serialNumber and carrying the scene and org numbers. Each scene parameter's value is
     * converted from the row according to the field kind: base data, combo, checkbox or plain
     * value.
     */
    private List<Map<String, Object>> getBrmReqParamsList(Map<Long, List<Map<String, Object>>> paramMap){

        List<Map<String, Object>> reqParamsList = new ArrayList<>(10);

        for (Map.Entry<Long, List<Map<String, Object>>> entry : paramMap.entrySet()) {

            for (Map<String, Object> row : entry.getValue()) {
                Map<String, Object> reqParamMap = new HashMap<>(16);

                reqParamMap.put("serialNumber", String.valueOf(row.get("id")));
                reqParamMap.put("bizApp", this.brmRuleScene.getString("brmscene.bizappid.number"));
                reqParamMap.put("sceneNumber", this.brmRuleScene.getString("brmscene.number"));
                reqParamMap.put("buNumber", this.rootOrgNumber);
                if (this.paramsMap.size() > 0) {
                    Map<String, Object> inputParams = new HashMap<>(this.paramsMap.size());

                    for (Map.Entry<String, DynamicObject> param : this.paramsMap.entrySet()) {
                        DynamicObject dynField = param.getValue();
                        // Base-data fields are recognised by complex type and an alias ending in
                        // .id, .name or .number. pl parameters get the row's raw value for that
                        // alias; p parameters get a stub object built from the matching id column.
                        if (AnalyseObjectUtil.isBaseDataType(dynField.getString("complextype")) && (dynField.getString("fieldalias").endsWith(".id") || dynField.getString("fieldalias").endsWith(".name") || dynField.getString("fieldalias").endsWith(".number"))){
                            if(param.getKey().startsWith("pl")){
                                inputParams.put(param.getKey(),row.get(dynField.getString("fieldalias")));
                            }else{
                                Object tempPKid = null;
                                if(dynField.getString("fieldalias").endsWith(".id")){
                                    tempPKid = row.get(dynField.getString("fieldalias"));
                                }else if(dynField.getString("fieldalias").endsWith(".name")){
                                    // Drops the suffix and appends id to reach the id column:
                                    // dept.name loses its last 4 characters to give dept. and then
                                    // dept.id; dept.number loses 6 to give the same.
                                    tempPKid = row.get(dynField.getString("fieldalias").substring(0,dynField.getString("fieldalias").length()-4) + "id");
                                }else if(dynField.getString("fieldalias").endsWith(".number")){
                                    tempPKid = row.get(dynField.getString("fieldalias").substring(0,dynField.getString("fieldalias").length()-6) + "id");
                                }

                                DynamicObject baseDataDyn = this.getBaseDataDyn(dynField.getString("entitynumber"), dynField.getString("fieldpath"), dynField.getString("fieldalias"), tempPKid);
                                inputParams.put(param.getKey(), baseDataDyn);
                            }
                        } else {
                            // Combo values are sent as their display name for pl parameters and as
                            // the raw stored value for p parameters.
                            if (FieldControlType.COMBO.getValue().equals(dynField.getString("controltype"))) {
                                if(param.getKey().startsWith("pl")) {
                                    inputParams.put(param.getKey(), this.getComboName(dynField.getString("entitynumber"), dynField.getString("fieldpath"), dynField.getString("fieldalias"),row.get(dynField.getString("fieldalias"))));
                                }else{
                                    inputParams.put(param.getKey(), row.get(dynField.getString("fieldalias")));
                                }
                            } else if (FieldControlType.CHECKBOX.getValue().equals(dynField.getString("controltype"))) {
                                // Same checkbox conversion as in getRuleResult.
                                if ("1".equals(row.get(dynField.getString("fieldalias"))) || "0".equals(row.get(dynField.getString("fieldalias")))
                                        || "true".equals(row.get(dynField.getString("fieldalias"))) || "false".equals(row.get(dynField.getString("fieldalias")))) {
                                    inputParams.put(param.getKey(), "1".equals(row.get(dynField.getString("fieldalias"))) || "true".equals(row.get(dynField.getString("fieldalias"))));
                                } else {
                                    inputParams.put(param.getKey(), row.get(dynField.getString("fieldalias")));
                                }
                            } else {
                                // For a field whose valuetype is not string, a String value that
                                // is empty or equals null in any letter case is sent as null, e.g.
                                // NULL for a number field becomes null; string fields keep such
                                // text.
                                if (!"string".equals(dynField.getString("valuetype")) && row.get(dynField.getString("fieldalias")) instanceof String && ("".equals(row.get(dynField.getString("fieldalias"))) || "null".equalsIgnoreCase((String)row.get(dynField.getString("fieldalias"))))) {
                                    inputParams.put(param.getKey(), null);
                                } else {
                                    inputParams.put(param.getKey(), row.get(dynField.getString("fieldalias")));
                                }
                            }
                        }
                    }

                    reqParamMap.put("inputParams", inputParams);
                }

                reqParamsList.add(reqParamMap);
            }

        }
        return reqParamsList;
    }

    /**
     * Joins each parameter's value from the row in paramsMap order, each followed by a semicolon;
     * a missing value appends the text null. Example: values A, 10 and a missing one give
     * A;10;null;. getRuleResult builds its key the same way.
     */
    private String getCacheKey(Map<String, Object> row){
        StringBuilder cacheKey = new StringBuilder();
        for (Map.Entry<String, DynamicObject> param : this.paramsMap.entrySet()) {
            DynamicObject dynField = param.getValue();
                cacheKey.append(row.get(dynField.getString("fieldalias"))).append(';');
        }
        return cacheKey.toString();
    }

    /**
     * Rebuilds a record's result from cached policy results without calling the rule engine.
     */
    private LabelResultInfo getLabelResultInfo(Long pkId,List<Map<String, Object>> paramList, List<PolicyResult> policyResultList){
        LabelResultInfo labelResultInfo = this.createLabelResultInfo(pkId,paramList);
        this.setLabelResultValues(labelResultInfo,policyResultList);
        return labelResultInfo;
    }

    /**
     * Evaluates many records keyed by id. A record with exactly one row whose input-value key is
     * in lruCacheMap is answered at once from the cache; the others are grouped and flushed to the
     * rule engine whenever the next record would push the batch past 500 rows, and once more after
     * the last record. Result order follows when each record is answered, not paramMap order.
     */
    @Override
    public List<LabelResultInfo> getRuleResultList(Map<Long, List<Map<String, Object>>> paramMap, Map<String, List<PolicyResult>> lruCacheMap){

        int totalIdCount = paramMap.size();

        int rowCount = 0;
        int idx = 0;

        int brmMaxRowCount = 500;

        Map<Long, List<Map<String, Object>>> tempParamMap = new HashMap<>(16);
        List<LabelResultInfo> resultList = new ArrayList<>(10);
        for (Map.Entry<Long, List<Map<String, Object>>> entry : paramMap.entrySet()) {
            idx++;

            boolean needQueryFromBrm = true;
            if(entry.getValue()!=null && entry.getValue().size()==1){
                String cacheKey = this.getCacheKey(entry.getValue().get(0));
                if(lruCacheMap.containsKey(cacheKey)){
                    LabelResultInfo cachedResultInfo = this.getLabelResultInfo(entry.getKey(),entry.getValue(),lruCacheMap.get(cacheKey));
                    // Cached results resolve their top id one at a time, which for a type 1 object
                    // runs one parent query per record.
                    this.setTopBizId(cachedResultInfo);
                    this.addResult2List(cachedResultInfo,resultList);
                    needQueryFromBrm = false;
                }
            }

            if(needQueryFromBrm){
                // Example: with 300 rows pending, a 250-row record would make 550, so the 300 are
                // sent first and the 250 start a new batch. A single record over 500 rows still
                // goes out as one batch of its own, after an empty flush that calls nothing.
                if((rowCount + entry.getValue().size()) > brmMaxRowCount){

                    List<LabelResultInfo> tempResultList = this.getRuleResultListFromBrm(tempParamMap, lruCacheMap);
                    resultList.addAll(tempResultList);

                    tempParamMap.clear();
                    rowCount = 0;
                }
                tempParamMap.put(entry.getKey(), entry.getValue());
                rowCount += entry.getValue().size();
            }

            // The final flush is tied to the last entry, so pending rows are sent even when the
            // last record itself came from the cache.
            if(idx==totalIdCount && tempParamMap.size()>0){
                List<LabelResultInfo> tempResultList = this.getRuleResultListFromBrm(tempParamMap, lruCacheMap);
                resultList.addAll(tempResultList);
            }

        }

        // An empty paramMap gives an empty list.
        return resultList;
    }

}
