/*
 * Keeps label definitions stored in the hrcs label entities in step with the scenes and targets
 * held by the remote brm service, which is reached through HRMServiceHelper.invokeHRMPService and
 * reports success as resultCode "200". Each label value gets one brm target per range row,
 * recorded as a hrcs_labelvaluerule row. The object fields its expression references are recorded
 * as hrcs_labelparam rows with source "10", each pointing at the scene input param numbered "pl"
 * plus the field id. handleScene adds missing scene inputs and collects unused ones; it has to
 * read the param rows before addLabelValueRule or updateLabelValueRule rewrites them, and
 * fullLabelParam needs the inputs it adds. deleteSceneParam later removes the collected inputs.
 * getGroupExprMap rebuilds the per-value expression map from the stored targets, and
 * getLabelHitResult and countResult read tagging results through LabelTaskStorageService.
 */
package kd.hr.hrcs.bussiness.servicehelper.label;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.function.FunctionSubPageService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hrcs.bussiness.service.label.LabelObjectServiceHelper;
import kd.hr.hrcs.bussiness.service.label.LabelService;
import kd.hr.hrcs.bussiness.service.label.LabelTaskStorageService;
import kd.hr.hrcs.common.constants.label.LabelManageConstants;
import kd.hr.hrcs.common.constants.label.LabelRuleEngineConstants;

/**
 * Holds no state of its own beyond the labelService field; the entity helpers below are static, so
 * every instance shares them.
 */
public class LabelServiceHelper implements LabelRuleEngineConstants, LabelManageConstants {

    private static final Log LOGGER = LogFactory.getLog(LabelServiceHelper.class);
    /**
     * 打标签entity
     */
    private static final String LABEL_ENTITY = "hrcs_label";

    private static final String LABEL_OBJECT_ENTITY = "hrcs_labelobject";

    private static final String LABEL_OBJECT_REL_ENTITY = "hrcs_labelobjectrel";

    private static final String LABEL_VALUE_ENTITY = "hrcs_labelvalue";

    private static final String LABEL_VALUE_RULE_ENTITY = "hrcs_labelvaluerule";

    private static final String LABEL_PARAM_ENTITY = "hrcs_labelparam";

    private static final String OBJECT_FIELD_ENTRY = "hrcs_lblobjectfield";

    private static final String STRATEGY_ENTRY = "hrcs_lblstrategy";

    private static final String POLICY_TASK_ENTRY = "hrcs_labelpolicytask";

    private static final String OBJECT_CONFIG_ENTRY = "hrcs_lblobjconfig";

    /**
     * Starts every generated brm scene name, scene number, target name and target number; for
     * example, label 12 on object 34 gives the scene number Label_12_34.
     */
    private static final String LABEL_PREFIX = "Label_";


    /**
     * One helper per entity, created when the class loads; each reads and writes only the entity
     * named in its constant.
     */
    private static final HRBaseServiceHelper labelEntryServiceHelper = new HRBaseServiceHelper(LABEL_ENTITY);

    private static final HRBaseServiceHelper labelObjectEntryServiceHelper = new HRBaseServiceHelper(LABEL_OBJECT_ENTITY);

    private static final HRBaseServiceHelper labelObjectRelServiceHelper = new HRBaseServiceHelper(LABEL_OBJECT_REL_ENTITY);

    private static final HRBaseServiceHelper labelValueServiceHelper = new HRBaseServiceHelper(LABEL_VALUE_ENTITY);

    private static final HRBaseServiceHelper labelValueRuleServiceHelper = new HRBaseServiceHelper(LABEL_VALUE_RULE_ENTITY);

    private static final HRBaseServiceHelper labelParamServiceHelper = new HRBaseServiceHelper(LABEL_PARAM_ENTITY);

    private static final HRBaseServiceHelper objectFiledServiceHelper = new HRBaseServiceHelper(OBJECT_FIELD_ENTRY);

    private static final HRBaseServiceHelper strategyServiceHelper = new HRBaseServiceHelper(STRATEGY_ENTRY);

    private static final HRBaseServiceHelper policyTaskServiceHelper = new HRBaseServiceHelper(POLICY_TASK_ENTRY);

    private static final HRBaseServiceHelper objectConfigServiceHelper = new HRBaseServiceHelper(OBJECT_CONFIG_ENTRY);

    /**
     * Sent unchanged as bizappid in scene requests and as bizapp in target requests, so every
     * scene and target created here is filed under the same application.
     */
    private static final String HRCS_BIZAPP = "15NPDX/GJFOO";


    /**
     * Used only by fullLabelParam, to read a scene's sceneinputparams entries and resolve each
     * field to its brm input param id.
     */
    private static final HRBaseServiceHelper sceneServiceHelper = new HRBaseServiceHelper("brm_scene");

    private static final Log logger = LogFactory.getLog(LabelServiceHelper.class);

    /**
     * Instance-level helper that getInputParamMaps uses to build the input param map for each
     * field newly added to a scene.
     */
    LabelService labelService = new LabelService();

    /**
     * idList must not be null, because it is turned into an array before loading; the result is
     * whatever the helper loads for those ids.
     */
    public DynamicObject[] getLabels(List<Long> idList) {
        return labelEntryServiceHelper.loadDynamicObjectArray(idList.toArray());
    }

    public DynamicObject loadObject(long objectId) {
        return labelObjectEntryServiceHelper.loadSingle(objectId);
    }

    /**
     * 保存打标签范围的明细和目标对象字段打标签值的表达式
     *
     * @param dynamicObjectCollection 打标签范围
     * @param label                   打标签单据体
     * @param exprMap                 打标签值事实
     */
    public void addLabelValueFact(DynamicObjectCollection dynamicObjectCollection, DynamicObject label, Map<Integer, Map<String, Map<String, Object>>> exprMap) {
        // An empty range writes nothing and makes no remote call; otherwise all work is done by
        // addLabelValueRule.
        if (dynamicObjectCollection.isEmpty()) {
            return;
        }
        addLabelValueRule(dynamicObjectCollection, label, exprMap);
    }


    /**
     * 更新打标签范围的明细和目标对象字段打标签值的表达式
     *
     * @param dynamicObjectCollection 打标签范围
     * @param label                   打标签单据体
     * @param exprMap                 打标签值事实
     */
    public void updateLabelValueFact(DynamicObjectCollection dynamicObjectCollection, DynamicObject label, Map<Integer, Map<String, Map<String, Object>>> exprMap) {
        // Same guard as addLabelValueFact, but existing targets are updated in place by
        // updateLabelValueRule instead of always being created.
        if (dynamicObjectCollection.isEmpty()) {
            return;
        }
        updateLabelValueRule(dynamicObjectCollection, label, exprMap);
    }


    /**
     * 删除标签值及标签值事实(表达式)
     *
     * @param delLabelValueIdList
     */
    public void deleteLabelValue(List<Long> delLabelValueIdList, Long lblId) {
        if (CollectionUtils.isEmpty(delLabelValueIdList)) {
            return;
        }

        // Deletion runs in a fixed order: remote targets first, then the scene inputs that no
        // surviving value still uses, and only after every scene call has succeeded the local rule
        // and param rows.
        DynamicObject[] rulesByLabelValue = getRulesByLabelValue(delLabelValueIdList);
        List<Long> targetIdList = Lists.newArrayListWithExpectedSize(rulesByLabelValue.length);
        List<Long> labelVRIdList = Lists.newArrayListWithExpectedSize(rulesByLabelValue.length);
        for (DynamicObject labelVR : rulesByLabelValue) {
            // 标签值事实
            targetIdList.add(labelVR.getLong("brmtarget.id"));
            labelVRIdList.add(labelVR.getLong("id"));
        }

        // 删除标签值事实
        deleteBrmTarget(targetIdList);

        // Loads all source "10" param rows of the whole label, not just those of the deleted
        // values, so the loop can tell whether a kept value still uses the same scene input.
        DynamicObject[] paramsByLabelValue = getParamsByLabel(lblId);
        //字段中间不能有删除的
        DynamicObjectCollection filterParams = new DynamicObjectCollection();

        // duplicateParam records every brm input param id seen so far, whichever value it belongs
        // to; filterParams holds the inputs that are still candidates for removal from their
        // scene.
        Set<Long> duplicateParam = Sets.newHashSetWithExpectedSize(paramsByLabelValue.length);
        List<Long> paramIdList = Lists.newArrayListWithExpectedSize(paramsByLabelValue.length);

        // Worked case: values A (deleted) and B (kept) both use input 7, and A alone uses input 9.
        // If A's row for 7 comes first it is added and then removed when B's row arrives; if B's
        // row comes first, A's row is never added. Either way only input 9 is removed from the
        // scene.
        for (DynamicObject param : paramsByLabelValue) {
            long labelValueId = param.getLong("labelvalue.id");
            long brmInputParamId = param.getLong("brmiputparam.id");
            if (delLabelValueIdList.contains(labelValueId)) {
                // Every param row of a deleted value is deleted locally, even when its scene input
                // stays because another value still uses it.
                paramIdList.add(param.getLong("id"));
                if (duplicateParam.add(brmInputParamId)) {
                    filterParams.add(param);
                }
            } else {
                // A kept value's row that repeats a seen input removes that input from the
                // candidates; a kept value's first sighting only marks the id as seen.
                if (!duplicateParam.add(brmInputParamId)) {
                    // 不是要删除的标签值, 且包含该字段,就将它从删除的集合中排除
                    filterParams.removeIf(filterParam -> Objects.equals(brmInputParamId, filterParam.getLong("brmiputparam.id")));
                }
            }
        }

        // 对每一个场景分别删除入参
        Map<Long, List<DynamicObject>> groupParams = Maps.newHashMapWithExpectedSize(paramsByLabelValue.length);
        // Groups the remaining candidates by scene, because modifyScene works on one scene at a
        // time.
        for (DynamicObject param : filterParams) {
            long sceneId = param.getLong("brmscene.id");
            // getOrDefault hands back a new list for a new scene, which put then stores; for a
            // known scene put stores the same list again.
            List<DynamicObject> groupList = groupParams.getOrDefault(sceneId, Lists.newArrayListWithExpectedSize(paramsByLabelValue.length));
            groupList.add(param);
            groupParams.put(sceneId, groupList);
        }

        // The scene name is taken from the first param of each group, and every entry carries
        // modifystatus "delete" so only those inputs change. A non-"200" result throws before any
        // local row is deleted, though targets and scenes handled earlier stay changed.
        groupParams.forEach((key, value) -> {
            Map<String, Object> requestMap = new HashMap<>();
            String sceneName = value.get(0).getString("brmscene.name");
            requestMap.put("name", sceneName);
            requestMap.put("bizappid", HRCS_BIZAPP);
            requestMap.put("status", "C");
            requestMap.put("id", key);
            List<Map<String, Object>> inputList = Lists.newArrayListWithExpectedSize(value.size());
            value.forEach(param -> {
                Map<String, Object> map = new HashMap<>();
                map.put("id", param.get("brmiputparam.id"));
                map.put("inputnumber", param.get("brmiputparam.number"));
                map.put("modifystatus", "delete");
                inputList.add(map);
            });

            requestMap.put("inputparams", inputList);
            Map<String, Object> brmSceneResult = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("brm", "IBRMSceneService", "modifyScene", new Object[]{requestMap});
            if (!"200".equals(brmSceneResult.get("resultCode").toString())) {
                throw new KDBizException(brmSceneResult.get("errorMsg").toString());
            }
        });
        // 删除标签值规则
        labelValueRuleServiceHelper.delete(labelVRIdList.toArray());
        // 删除标签值入参
        labelParamServiceHelper.delete(paramIdList.toArray());
    }


    /**
     * 查询标签值集合
     *
     * @param labelId
     * @return
     */
    public DynamicObject[] getLabelValueCollection(long labelId) {
        QFilter qFilter = new QFilter("label", "=", labelId);
        return labelValueServiceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * Uses an "in" filter, so labelId must be a non-null list; the single-id overload above uses
     * "=".
     */
    public DynamicObject[] getLabelValueCollection(List<Long> labelId) {
        QFilter qFilter = new QFilter("label", "in", labelId);
        return labelValueServiceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
    }


    /**
     * 查询打标签对象集合
     *
     * @param labelId
     * @return
     */
    public DynamicObject[] getLabelObjectRelCollection(long labelId) {
        QFilter qFilter = new QFilter("label", "=", labelId);
        return labelObjectRelServiceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * Same list-based "in" lookup as above, but on the object relation entity, whose rows carry
     * the brmscene of each label and object pair.
     */
    public DynamicObject[] getLabelObjectRelCollection(List<Long> labelId) {
        QFilter qFilter = new QFilter("label", "in", labelId);
        return labelObjectRelServiceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});
    }


    /**
     * 获取label单据
     *
     * @param labelId
     * @return
     */
    public DynamicObject getLabel(long labelId) {
        return labelEntryServiceHelper.loadSingle(labelId);
    }


    /**
     * The task number to read is resolved from the policy before querying. Results come back one
     * page at a time from LabelTaskStorageService, keyed by the selected field names.
     */
    public List<Map<String, Object>> getLabelHitResult(Long policyId, String[] selects, List<QFilter> qFilters, int pageIndex, int pageSize) {
        List<Map<String, Object>> resultList = new ArrayList<>(10);
        String taskNumber = LabelPolicyServiceHelper.getViewTaskNumber(policyId);
        try {
            logger.info("label result->policy:{},tasknumber:{},selects:{},qfilter:{}", policyId, taskNumber, selects, qFilters);
            // Flattening has to come first: once clearNests runs, the nested chain it walks is
            // gone. Clearing also changes the caller's QFilter objects, which then each hold only
            // their own condition.
            List<QFilter> qFilterList = qFilterTrans(qFilters);
            for (QFilter filter : qFilterList) {
                filter.clearNests();
            }
            LabelTaskStorageService labelTaskStorageService = new LabelTaskStorageService(policyId, taskNumber);
            resultList = labelTaskStorageService.getResultList(selects, qFilterList, pageIndex, pageSize);
            logger.info("label result->resultList:{}", resultList);
            return resultList;
        } catch (Exception exception) {
            logger.error(exception);
        }

        return resultList;
    }

    /**
     * Turns a nested filter chain into a flat list. Only qFilters.get(0) is read, and at each
     * level only the first nest is followed; for A nesting B nesting C the result is [A, B, C]. A
     * null or empty input gives an empty list.
     */
    private List<QFilter> qFilterTrans(List<QFilter> qFilters) {
        List<QFilter> list = new ArrayList<>();
        if (qFilters != null && !qFilters.isEmpty()) {
            QFilter qFilter = qFilters.get(0);
            // 外层
            list.add(qFilter);
            qFilters.get(0).getNests(false);
            // 逐层取第一个嵌套条件平铺到列表中
            while (!qFilter.getNests(true).isEmpty()) {
                // Each nest wraps its filter in a QFilterNest, so the cast unwraps the next level
                // down; the loop ends at the first filter without nests.
                qFilter = ((QFilter.QFilterNest) qFilter.getNests(true).get(0)).getFilter();
                list.add(qFilter);
            }
            return list;
        }
        return list;
    }

    /**
     * Unlike getLabelHitResult, the filters are passed on without flattening. Any exception is
     * logged and gives 0, the same value as an empty result.
     */
    public int countResult(long policyId, List<QFilter> qFilters) {
        int result = 0;
        String taskNumber = LabelPolicyServiceHelper.getViewTaskNumber(policyId);
        try {
            LabelTaskStorageService labelTaskStorageService = new LabelTaskStorageService(policyId, taskNumber);
            result = labelTaskStorageService.getCount(qFilters);
        } catch (Exception exception) {
            logger.error(exception);
        }

        return result;
    }

    /**
     * 查询标签值集合
     *
     * @param labelIdList
     * @return
     */
    public List<Long> listLabelValueByLabelIdList(List<Long> labelIdList) {
        // Returns only the ids of the value rows, in query order, for every label in the list; an
        // empty label list gives whatever the "in" query returns for it.
        return Arrays.stream(labelValueServiceHelper.query(
                new QFilter[]{new QFilter("label", "in", labelIdList)}))
                .map(dynamicObject -> dynamicObject.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * 获取能打标签对象的所有字段和对应的对象分录
     *
     * @param objectId 对象id
     * @return 字段和对应分录
     */
    public DynamicObject[] getFiledAndGroupByObjectId(long objectId) {
        // Projects only the columns needed to offer fields for expressions: type, name, entity,
        // value type, alias and path.
        return objectFiledServiceHelper.query("fieldtypeid,fieldtypeid.name,fieldname,entitynumber," +
                        "valuetype,fieldalias,fieldpath",
                new QFilter[]{new QFilter("labelobjectid", "=", objectId)});
    }

    public DynamicObject loadParamDy(long paramId) {
        return objectFiledServiceHelper.loadSingle(paramId);
    }


    /**
     * 创建场景
     *
     * @param label      标签
     * @param objectId   对象id
     * @param inputMaps  入参参数
     * @param outputMaps 出参参数
     * @return 场景创建结果
     */
    public Map<String, Object> createBrmScene(DynamicObject label, long objectId, String objectName, List<Map<String, Object>> inputMaps, List<Map<String, Object>> outputMaps) {
        // The returned map is the raw brm result and is not checked here, so the caller must test
        // resultCode itself. The scene is created with no output change flags set to true.
        Map<String, Object> requestMap = new HashMap<>();
        long labelId = label.getLong("id");
        String sceneName = geneSceneName(label.getString("name"), objectName);
        requestMap.put("name", sceneName);
        // The number ties the scene to one label and one object, e.g. label 12 and object 34 give
        // Label_12_34. The name is only a truncated display string.
        requestMap.put("number", LABEL_PREFIX + labelId + "_" + objectId);
        requestMap.put("bizappid", HRCS_BIZAPP);
        requestMap.put("description", "");
        requestMap.put("status", "C");
        requestMap.put("inputparams", inputMaps);
        requestMap.put("outputparams", outputMaps);
        requestMap.put("iseditscene", Boolean.FALSE.toString());
        requestMap.put("iseditrule", Boolean.FALSE.toString());
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("brm", "IBRMSceneService", "addScene", new Object[]{requestMap});
    }


    /**
     * Keeps target names within 50 characters while keeping the label value name whole.
     * "Label_Pay_Emp_High" is short and is returned as is; for a long name with a 10-character
     * value, the prefix is cut to 39 characters, so 39 + 1 + 10 = 50.
     */
    public String geneTargetName(String labelName, String objectName, String labelValueName) {
        String targetName = LABEL_PREFIX + labelName + "_" + objectName + "_" + labelValueName;
        if (targetName.length() > 50) {
            String targetPrefix = LABEL_PREFIX + labelName + "_" + objectName;
            // The cut end is 50 - labelValueName.length() - 1, so a value name of 50 characters or
            // more makes substring throw StringIndexOutOfBoundsException.
            targetPrefix = targetPrefix.substring(0, 50 - labelValueName.length() - 1);
            targetName = targetPrefix + "_" + labelValueName;
        }
        return targetName;
    }

    /**
     * Unlike geneTargetName, this keeps the first 50 characters and drops whatever follows,
     * including part of the object name.
     */
    private String geneSceneName(String labelName, String objectName) {
        String sceneName = LABEL_PREFIX + labelName + "_" + objectName;
        if (sceneName.length() > 50) {
            sceneName = sceneName.substring(0, 50);
        }
        return sceneName;
    }

    /**
     * 更新场景
     *
     * @param sceneId    场景id
     * @param objectName 对象名称
     * @param inputMaps  入参参数
     * @param outputMaps 出参参数
     */
    public Map<String, Object> updateBrmScene(Long sceneId, String objectName, DynamicObject label, List<Map<String, Object>> inputMaps, List<Map<String, Object>> outputMaps) {
        // Sends the full inputparams and outputparams lists given by the caller under the existing
        // scene id. The name is regenerated, so a renamed label or object renames the scene.
        Map<String, Object> requestMap = new HashMap<>();
        String sceneName = geneSceneName(label.getString("name"), objectName);
        requestMap.put("name", sceneName);
        requestMap.put("bizappid", HRCS_BIZAPP);
        requestMap.put("description", "");
        requestMap.put("id", sceneId);
        requestMap.put("status", "C");
        requestMap.put("inputparams", inputMaps);
        requestMap.put("outputparams", outputMaps);

        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("brm", "IBRMSceneService", "modifyScene", new Object[]{requestMap});
    }

    /**
     * 删除场景
     *
     * @param sceneIds
     * @return
     */
    public Map<String, Object> deleteBrmScene(List<Long> sceneIds) {
        // Returns the raw brm result without checking it; callers such as deleteTargetAndScene
        // test resultCode themselves.
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("brm", "IBRMSceneService", "deleteScene", new Object[]{sceneIds});
    }

    /**
     * 创建标签事实
     *
     * @param name               名称
     * @param number             编码
     * @param expression         表达式
     * @param analysisExpression 表达式逆解析
     * @param brmSceneId         所在场景id
     * @return 标签事实
     */
    private Map<String, Object> createBrmTarget(String name, String number, String expression, String analysisExpression, Long brmSceneId) {
        // The target's expression is sent twice: the display text as displayfunctiontext and the
        // parsed form as conditions. getGroupExprMap later reads conditions back to rebuild the
        // expression. The status is fixed here, while updateBrmTarget takes it as a parameter.
        Map<String, Object> requestMap = new HashMap();
        requestMap.put("bu", Long.parseLong("100000"));
        requestMap.put("name", name);
        requestMap.put("number", number);
        requestMap.put("bizapp", HRCS_BIZAPP);
        requestMap.put("scene", brmSceneId);
        requestMap.put("returntype", "string");
        requestMap.put("status", "C");
        requestMap.put("enable", "1");
        requestMap.put("targettypegroup", "function");
        requestMap.put("displayfunctiontext", expression);
        requestMap.put("conditions", analysisExpression);
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("brm", "IBRMTargetService", "addTarget", new Object[]{requestMap});
    }


    /**
     * Same request shape as createBrmTarget plus the target id. The status comes from the caller;
     * updateLabelValueRule passes the label's own status.
     */
    public Map<String, Object> updateBrmTarget(long targetId, String name, String number, String expression, String analysisExpression, Long brmSceneId, String status) {
        Map<String, Object> requestMap = new HashMap();
        requestMap.put("id", targetId);
        requestMap.put("bu", Long.parseLong("100000"));
        requestMap.put("name", name);
        requestMap.put("number", number);
        requestMap.put("bizapp", HRCS_BIZAPP);
        requestMap.put("scene", brmSceneId);
        requestMap.put("returntype", "string");
        requestMap.put("enable", "1");
        requestMap.put("status", status);
        requestMap.put("targettypegroup", "function");
        requestMap.put("displayfunctiontext", expression);
        requestMap.put("conditions", analysisExpression);

        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("brm", "IBRMTargetService", "modifyTarget", new Object[]{requestMap});
    }

    /**
     * 删除标签事实
     *
     * @param targetIdList 标签事实id
     * @return 删除标签事实结果
     */
    private Map<String, Object> deleteBrmTarget(List<Long> targetIdList) {
        // The result is returned unchecked; deleteLabelValue ignores it, while
        // deleteTargetAndScene throws on failure.
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("brm", "IBRMTargetService", "deleteTarget", new Object[]{targetIdList});
    }

    /**
     * 添加打标签值规则和入参
     *
     * @param labelValueCol 标签值单据体
     * @param label         打标签单据体
     * @param groupExprMap  各分组范围表达式
     */
    public void addLabelValueRule(DynamicObjectCollection labelValueCol, DynamicObject label, Map<Integer, Map<String, Map<String, Object>>> groupExprMap) {
        // Creates one brm target per label value and range row, then records a rule row for each
        // target and a param row for each field its expression uses.
        long labelId = label.getLong("id");
        //保存标签值规则
        DynamicObjectCollection labelValueRuleCollection = new DynamicObjectCollection();
        DynamicObjectCollection labelParamCollection = new DynamicObjectCollection();
        DynamicObjectCollection range = label.getDynamicObjectCollection("entryentityrange");
        for (int i = 0; i < labelValueCol.size(); i++) {
            DynamicObject newLabelValue = (DynamicObject) labelValueCol.get(i);
            long labelValueId = newLabelValue.getLong("id");
            // groupExprMap is keyed by the position of the value in labelValueCol, so entry i must
            // describe the i-th value; inside it the key is the object id as a string.
            Map<String, Map<String, Object>> exprMap = groupExprMap.get(i);
            for (DynamicObject row : range) {
                DynamicObject object = row.getDynamicObject("labelobject");
                String objectName = object.getString("name");
                long objectId = object.getLong("id");

                // The scene must already exist for the row, because its inputs are resolved by
                // fullLabelParam right after the target is created.
                long brmSceneId = getSceneId(row);

                // A missing entry for this object gives null and fails on the next access, so
                // every range object needs an expression for every value.
                Map<String, Object> value = exprMap.get(objectId + "");
                // 标签事实
                Map<String, Object> brmTargetResult = createBrmTarget(
                        geneTargetName(label.getString("name"), objectName, newLabelValue.getString("labelvalue")),
                        LABEL_PREFIX + brmSceneId + "_" + labelValueId,
                        (String) value.get("displayfunctiontext"), (String) value.get("expr"), brmSceneId);
                // Rule and param rows are only queued here; they are saved after both loops, so a
                // failure anywhere leaves no rule or param rows from this call.
                if ("200".equals(brmTargetResult.get("resultCode").toString())) {
                    DynamicObject labelValueRule = labelValueRuleServiceHelper.generateEmptyDynamicObject();
                    labelValueRule.set("brmtarget", brmTargetResult.get("targetId"));
                    labelValueRule.set("labelvalue", newLabelValue.getLong("id"));
                    labelValueRule.set("labelobject", objectId);
                    labelValueRuleCollection.add(labelValueRule);
                    // 存入标签值入参表
                    Set<Long> selectField = getSelectField(value);
                    labelParamCollection.addAll(fullLabelParam(labelId, labelValueId, objectId, brmSceneId, selectField));
                } else {
                    // On failure the row's brm scene is deleted before the error is raised;
                    // targets created in earlier passes are not removed here.
                    deleteBrmScene(Collections.singletonList(brmSceneId));
                    //事实未成功,回滚
                    throw new KDBizException(brmTargetResult.get("errorMsg").toString());
                }
            }
        }
        // Both saves run only after every target was created; rules go first, then the param rows
        // that reference the same scenes.
        labelValueRuleServiceHelper.save(labelValueRuleCollection);
        labelParamServiceHelper.save(labelParamCollection);
    }


    /**
     * Updates each value's existing targets, or creates targets for objects without one, and
     * rebuilds that value's source "10" param rows from its current expression.
     */
    public void updateLabelValueRule(DynamicObjectCollection updateLabelValueCol, DynamicObject label, Map<Integer, Map<String, Map<String, Object>>> groupExprMap) {
        long labelId = label.getLong("id");
        DynamicObjectCollection range = label.getDynamicObjectCollection("entryentityrange");

        //保存标签值入参
        DynamicObjectCollection labelParamCollection = new DynamicObjectCollection();
        //保存新增的标签值规则
        DynamicObjectCollection labelValueRuleCollection = new DynamicObjectCollection();

        for (int i = 0; i < updateLabelValueCol.size(); i++) {
            DynamicObject updateLabelValue = (DynamicObject) updateLabelValueCol.get(i);
            String labelValueStr = updateLabelValue.getString("labelvalue");
            // Existing targets are mapped by object id next; toMap throws IllegalStateException if
            // two rule rows of this value share the same object.
            long labelValueId = updateLabelValue.getLong("id");
            //特定标签值事实
            DynamicObject[] targetByLabelValueId = getTargetByLabelValueId(labelValueId);
            //映射对象id,和标签事实id
            Map<Long, Long> targetIdMap = Arrays.stream(targetByLabelValueId).collect(Collectors.toMap(target -> target.getLong("labelobject.id"), target -> target.getLong("brmtarget.id")));

            // As in addLabelValueRule, entry i of groupExprMap must belong to the i-th value in
            // updateLabelValueCol.
            Map<String, Map<String, Object>> exprMap = groupExprMap.get(i);
            for (DynamicObject row : range) {
                DynamicObject object = row.getDynamicObject("labelobject");
                long objectId = object.getLong("id");
                String objectName = object.getString("name");
                long brmSceneId = getSceneId(row);
                Map<String, Object> resultMap = exprMap.get(objectId + "");

                String displayExpr = (String) resultMap.get("displayfunctiontext");
                String expr = (String) resultMap.get("expr");

                Map<String, Object> brmTargetResult;
                Long targetId = targetIdMap.get(objectId);

                // A null or 0 target id means no target is recorded for this object yet, so a new
                // target and rule row are created instead of an update.
                if (targetId != null && targetId != 0) {
                    //更新标签事实
                    brmTargetResult = updateBrmTarget(targetId, geneTargetName(label.getString("name"), objectName, labelValueStr), LABEL_PREFIX + brmSceneId + "_" + labelValueId, displayExpr, expr, brmSceneId, label.getString("status"));
                } else {
                    //新增标签事实
                    brmTargetResult = createBrmTarget(geneTargetName(label.getString("name"), objectName, updateLabelValue.getString("labelvalue")), LABEL_PREFIX + brmSceneId + "_" + labelValueId, displayExpr, expr, brmSceneId);
                    // The rule row is queued before resultCode is checked; on failure the throw
                    // below happens before any save, so the queued row is never written.
                    targetId = (Long) brmTargetResult.get("targetId");
                    DynamicObject labelValueRule = labelValueRuleServiceHelper.generateEmptyDynamicObject();
                    labelValueRule.set("brmtarget", targetId);
                    labelValueRule.set("labelvalue", labelValueId);
                    labelValueRule.set("labelobject", objectId);
                    labelValueRuleCollection.add(labelValueRule);
                }

                if (!"200".equals(brmTargetResult.get("resultCode").toString())) {
                    throw new KDBizException(brmTargetResult.get("errorMsg").toString());
                }

                // 根据labelId,labelValueId,objectId, 删除对应数字段来源标签值入参表
                QFilter labelFilter = new QFilter("label", "=", labelId);
                // Old param rows for this label, value and object are deleted at once, while their
                // replacements are saved only at the end of the method.
                QFilter labelValueFilter = new QFilter("labelvalue", "=", labelValueId);
                QFilter objectFilter = new QFilter("labelobject", "=", objectId);
                QFilter sourceFilter = new QFilter("source", "=", "10");
                LblHelperConstants.labelParamServiceHelper.deleteByFilter(new QFilter[]{labelFilter, labelValueFilter, objectFilter, sourceFilter});
                Set<Long> selectField = getSelectField(resultMap);

                // fullLabelParam needs each referenced field to exist as a "pl" input of the scene
                // already.
                labelParamCollection.addAll(fullLabelParam(labelId, labelValueId, objectId, brmSceneId, selectField));

            }
        }
        labelValueRuleServiceHelper.save(labelValueRuleCollection);
        labelParamServiceHelper.save(labelParamCollection);
    }

    /**
     * 获取表达式方法中用到的参数名称(paramName) 和参数id(number) 并构造参数结构
     * [基本工资] --> [175209008918520835];
     * 表达式中用到的字段参数  在这个对象中存在 且本次未被标签值删除表达式中用到的字段  在这个对象中未维护过的
     *
     * @param paramSetFromDB 本次未被标签值删除表达式中用到的字段id
     * @return 表达式中用到的字段  在这个对象中未维护过的
     */
    private List<Map<String, Object>> getInputParamMaps(Set<Long> SelectedParam, Set<Long> paramSetFromDB) {

        //计算新增的字段
        List<Long> newFieldIdList = Lists.newArrayListWithExpectedSize(SelectedParam.size());
        // Keeps only the referenced fields with no stored param row yet; for example, selected {5,
        // 8} and stored {5} give an input entry for field 8 only.
        for (Long fieldId : SelectedParam) {
            if (!paramSetFromDB.contains(fieldId)) {
                newFieldIdList.add(fieldId);
            }
        }

        //参数id(number) 为 pl+字段id (脚本字段id,无须用eid)
        DynamicObject[] fields = objectFiledServiceHelper.loadDynamicObjectArray(newFieldIdList.toArray());

        List<Map<String, Object>> inputList = Lists.newArrayListWithExpectedSize(fields.length);
        for (DynamicObject field : fields) {
            // Each new field becomes one scene input map built by LabelService, with the boolean
            // passed as true.
            inputList.add(labelService.buildBrmSceneParamMap(field, true));
        }
        return inputList;
    }

    /**
     * Works out which referenced fields still lack a scene input for this label and object, judged
     * by the stored source "10" param rows.
     */
    private List<Map<String, Object>> geneAddBrmSceneInputParam(long labelId, long objectId, Set<Long> selectFieldSet) {
        //标签值入参表中对来源于数字段的字段的记录 从而确定哪个字段是新的
        DynamicObject[] paramsByUniqueIds = getParamsByUniqueIds(labelId, objectId, "10");
        //保存未被标签值删除表达式中用到的字段号
        Set<Long> paramSetFromDb = new HashSet<>(16);
        // The set merges rows from every value of the label, so a field used by any value counts
        // as present.
        for (DynamicObject params : paramsByUniqueIds) {
            paramSetFromDb.add(params.getLong("param.id"));
        }
        return getInputParamMaps(selectFieldSet, paramSetFromDb);
    }

    /**
     * Builds "delete" entries for scene inputs whose field no value of the label references any
     * more. selectFieldSet must not be null, or contains throws.
     */
    private List<Map<String, Object>> geneDelBrmSceneInputParam(long labelId, long objectId, Set<Long> selectFieldSet) {
        List<Map<String, Object>> inputList = new ArrayList<>();
        //标签值入参表中对来源于数字段的字段的记录 从而确定哪个字段已不再使用
        DynamicObject[] paramsByUniqueIds = getParamsByUniqueIds(labelId, objectId, "10");
        for (DynamicObject params : paramsByUniqueIds) {
            long fieldId = params.getLong("param.id");
            // The check runs per stored row, so a field recorded by several values gives one
            // delete entry per row.
            if (!selectFieldSet.contains(fieldId)) {
                //拼接id(number),字段id转中间编码
                DynamicObject paramDy = objectFiledServiceHelper.loadSingle(fieldId);
                String paramId = paramDy.getString("id");
                Map<String, Object> map = new HashMap<>();
                map.put("id", params.getLong("brmiputparam.id"));
                // The input number is rebuilt as "pl" plus the field's id, the same scheme
                // fullLabelParam uses to look inputs up.
                map.put("inputnumber", "pl" + paramId);
                map.put("modifystatus", "delete");
                inputList.add(map);
            }
        }
        return inputList;
    }

    /**
     * 保存标签值使用到的字段入参
     * 为  标签值事实,规则和脚本 联合生成对象
     *
     * @param labelId       打标签id
     * @param labelValueId  标签值id
     * @param labelObjectId 目标对象id
     * @param selectField   使用到的字段集合
     */
    private DynamicObjectCollection fullLabelParam(Long labelId, Long labelValueId, Long labelObjectId, long brmSceneId, Set<Long> selectField) {
        // Builds unsaved param rows, one per referenced field, each pointing at the scene input
        // numbered "pl" plus that field id; for field 42 that is input "pl42".
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        DynamicObject brmScene = sceneServiceHelper.loadSingle(brmSceneId);
        // self_defined 自定义字段,number以pl开头
        DynamicObjectCollection sceneInputParams = brmScene.getDynamicObjectCollection("sceneinputparams");
        // toMap throws if the scene has two inputs with the same number.
        Map<String, DynamicObject> inputParamMap = sceneInputParams.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("inputnumber"), dy -> dy));

        for (Long fieldId : selectField) {
            DynamicObject labelParam = labelParamServiceHelper.generateEmptyDynamicObject();
            labelParam.set("param", fieldId);
            labelParam.set("label", labelId);
            labelParam.set("labelvalue", labelValueId);
            labelParam.set("labelobject", labelObjectId);
            labelParam.set("brmscene", brmSceneId);
            // A field with no matching scene input gets null here and fails with
            // NullPointerException, so the scene must already hold every referenced field.
            labelParam.set("brmiputparam", inputParamMap.get("pl" + fieldId).getLong("id"));
            labelParam.set("source", "10");
            dynamicObjectCollection.add(labelParam);
        }
        return dynamicObjectCollection;
    }

    /**
     * 生成标签ID
     */
    public Long getLabelId() {
        // Draws a new id from the ORM sequence of the label entity without saving anything.
        return ORM.create().genLongId(LABEL_ENTITY);
    }

    /**
     * 查询打标签策略
     */
    public DynamicObject[] listLabelStrategyList(Long labelId) {
        QFilter qFilter = new QFilter("label", "=", labelId);
        return strategyServiceHelper.query(new QFilter[]{qFilter});
    }

    /**
     * 根据标签值id 获取所有规则集合
     *
     * @param labelValueId
     * @return List<DynamicObject>
     */
    public List<DynamicObject> listLabelValueRuleByLabelValueId(Long labelValueId) {
        // Loads whole rule rows for one value; getGroupExprMap reads brmtarget.conditions and
        // labelobject.id from them.
        return Arrays.asList(labelValueRuleServiceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("labelvalue", "=", labelValueId)}));
    }


    /**
     * 删除对应标签id的数字段来源标签值入参信息
     *
     * @param labelIdList
     */
    public void deleteLabelParam(List<Long> labelIdList) {
        // Deletes only source "10" param rows; rows with any other source remain.
        QFilter qFilter = new QFilter("label", "in", labelIdList);
        QFilter sourceFilter = new QFilter("source", "=", "10");
        labelParamServiceHelper.deleteByFilter(new QFilter[]{qFilter, sourceFilter});
    }

    /**
     * 删除标签事实和场景
     *
     * @param deleteInfoList
     */
    public void deleteTargetAndScene(List<Map<String, Long>> deleteInfoList) {
        // Each map supplies "label", "labelobject" and "scene" ids. Targets are looked up across
        // all listed labels and objects together, not pair by pair.
        if (deleteInfoList.isEmpty()) {
            return;
        }
        Map<String, Object> map;
        List<Long> targetIdList = Lists.newArrayListWithExpectedSize(10);
        List<Long> deleteSceneList = Lists.newArrayListWithExpectedSize(deleteInfoList.size());
        List<Long> labelObjectIdList = Lists.newArrayListWithExpectedSize(deleteInfoList.size());
        List<Long> labelIdList = Lists.newArrayListWithExpectedSize(deleteInfoList.size());
        if (!CollectionUtils.isEmpty(deleteInfoList)) {
            // The three lists stay aligned by position, one entry per map, but are used as
            // separate id sets below.
            deleteInfoList.forEach(deleteInfo -> {
                labelIdList.add(deleteInfo.get("label"));
                labelObjectIdList.add(deleteInfo.get("labelobject"));
                deleteSceneList.add(deleteInfo.get("scene"));
            });
            //获取标签值规则对象中的标签事实id
            targetIdList.addAll(listTargetByLabelIdAndObjectId(labelIdList, labelObjectIdList));
        }

        // With no targets found only the scenes are deleted, and rules and params stay. Otherwise
        // targets go first, then scenes, then local rules and params; each failed remote call
        // throws and stops the sequence.
        if (targetIdList.isEmpty()) {
            //删除场景
            Map<String, Object> sceneMap = deleteBrmScene(deleteSceneList);
            if (!"200".equals(sceneMap.get("resultCode").toString())) {
                throw new KDBizException(sceneMap.get("errorMsg").toString());
            }
        } else {
            //删除标签事实
            map = deleteBrmTarget(targetIdList);
            if (!"200".equals(map.get("resultCode").toString())) {
                throw new KDBizException(map.get("errorMsg").toString());
            }
            //删除场景
            Map<String, Object> sceneMap = deleteBrmScene(deleteSceneList);
            if (!"200".equals(sceneMap.get("resultCode").toString())) {
                throw new KDBizException(sceneMap.get("errorMsg").toString());
            }

            //删除规则和标签值入参
            deleteRuleAndParam(labelObjectIdList, labelIdList);
        }
    }

    /**
     * 根据标签id删除对应的标签值和标签规则
     *
     * @param labelIdList
     */
    public void deleteLabelValueAndRule(List<Long> labelIdList) {
        // Both lookups must run before the value rows are deleted, since they find targets and
        // rules through those rows.
        QFilter qFilter = new QFilter("label", "in", labelIdList);
        //根据标签id,获取目标对象集合中的标签事实id
        List<Long> targetList = listTargetByLabelIdList(labelIdList);
        //根据标签id,获取标签值集合中的标签值
        List<Long> labelValueIdList = listLabelValueByLabelIdList(labelIdList);
        //删除标签值
        labelValueServiceHelper.deleteByFilter(new QFilter[]{qFilter});
        // Rules are deleted by the value ids collected before deletion; targets are deleted
        // remotely last, and a null result map is accepted without error.
        QFilter labelValueIdFilter = new QFilter("labelvalue", "in", labelValueIdList);
        //删除标签值规则
        labelValueRuleServiceHelper.deleteByFilter(new QFilter[]{labelValueIdFilter});

        //删除标签事实
        if (!CollectionUtils.isEmpty(targetList)) {
            Map<String, Object> map;
            map = deleteBrmTarget(targetList);
            if (map != null) {
                if (!"200".equals(map.get("resultCode").toString())) {
                    throw new KDBizException(map.get("errorMsg").toString());
                }
            }
        }
    }


    /**
     * 根据标签对象id查询标签值规则
     */
    private DynamicObject[] getRules(List<Long> lblObjIdList) {
        // Selects only id and labelvalue, enough for deleteRuleAndParam to filter rules by label
        // value.
        return labelValueRuleServiceHelper.query("id,labelvalue", new QFilter[]{
                new QFilter("labelobject", "in", lblObjIdList)
        });
    }

    private DynamicObject[] getRulesByLabelValue(List<Long> lblValueIdList) {
        return labelValueRuleServiceHelper.query("id,labelvalue,brmtarget", new QFilter[]{
                new QFilter("labelvalue", "in", lblValueIdList)
        });
    }

    private DynamicObject[] getParams(List<Long> lblObjIdList) {
        return labelParamServiceHelper.query("id,labelvalue", new QFilter[]{
                new QFilter("labelobject", "in", lblObjIdList), new QFilter("source", "=", "10")
        });
    }

    private DynamicObject[] getParamsByLabelValue(List<Long> lblValueIdList) {
        return labelParamServiceHelper.query("id,labelvalue,brmscene,brmscene.name,brmiputparam,brmiputparam.number", new QFilter[]{
                new QFilter("labelvalue", "in", lblValueIdList), new QFilter("source", "=", "10")
        });
    }

    /**
     * Selects the scene and input param columns that deleteLabelValue needs to build its
     * modifyScene requests.
     */
    private DynamicObject[] getParamsByLabel(Long lblId) {
        return labelParamServiceHelper.query("id,labelvalue,brmscene,brmscene.name,brmiputparam,brmiputparam.number", new QFilter[]{

                new QFilter("label", "=", lblId), new QFilter("source", "=", "10")
        });
    }

    /**
     * Static so the static getTypeMap can use it; it also pulls each field's value type for field
     * maps.
     */
    private static DynamicObject[] getParamsByScene(Long sceneId) {
        return labelParamServiceHelper.query("id,labelvalue,labelobject,param,param.valuetype,brmscene", new QFilter[]{
                new QFilter("brmscene", "=", sceneId), new QFilter("source", "=", "10")
        });
    }

    /**
     * Deletes the rules and source "10" params of the given objects whose label value belongs to
     * one of the given labels; the two lists are used as sets, not as pairs.
     */
    private void deleteRuleAndParam(List<Long> labelObjectIdList, List<Long> labelIdList) {

        DynamicObject[] rules = getRules(labelObjectIdList);
        DynamicObject[] params = getParams(labelObjectIdList);
        //根据标签id,获取标签值集合中的标签值
        List<Long> labelValueIdList = listLabelValueByLabelIdList(labelIdList);

        // Rules and params are filtered in memory against the label's value ids; an empty result
        // gives empty id arrays for the deletes.
        Object[] ruleIds = Arrays.stream(rules).filter(rule -> labelValueIdList.contains(rule.getLong("labelvalue.id"))).map(rule -> rule.getLong("id")).toArray();
        Object[] paramIds = Arrays.stream(params).filter(param -> labelValueIdList.contains(param.getLong("labelvalue.id"))).map(param -> param.getLong("id")).toArray();
        labelValueRuleServiceHelper.delete(ruleIds);
        labelParamServiceHelper.delete(paramIds);
    }


    /**
     * 根据标签值id和目标对象id获取关联的标签事实
     *
     * @param labelValueIdList
     * @return 标签值规则
     */
    public DynamicObject[] listTargetByLabelValueIdListAndObjectId(List<Long> labelValueIdList, List<Long> objectIdList) {
        QFilter qFilter = new QFilter("labelvalue", "in", labelValueIdList);
        QFilter qFilterObject = new QFilter("labelobject", "in", objectIdList);
        return labelValueRuleServiceHelper.query("brmtarget", new QFilter[]{qFilter, qFilterObject});
    }

    /**
     * 根据标签值id和目标对象id获取关联的目标对象
     *
     * @param labelValueId
     * @param objectIdList
     * @return 标签值规则
     */
    public DynamicObject[] listVRByLabelValueIdAndObjectIdList(Long labelValueId, List<Long> objectIdList) {
        QFilter qFilter = new QFilter("labelvalue", "=", labelValueId);
        QFilter qFilterObject = new QFilter("labelobject", "in", objectIdList);
        return labelValueRuleServiceHelper.query("brmtarget,labelobject,labelvalue", new QFilter[]{qFilter, qFilterObject});
    }

    /**
     * 根据标签id和目标对象id获取关联的标签事实
     *
     * @param labelIdList
     * @param objectIdList
     * @return 标签事实id
     */
    public List<Long> listTargetByLabelIdAndObjectId(List<Long> labelIdList, List<Long> objectIdList) {
        // Two-step lookup: label ids to value ids, then rule rows restricted to the given objects,
        // mapped to their target ids.
        List<Long> labelValueIdList = listLabelValueByLabelIdList(labelIdList);
        DynamicObject[] targetDyArr = listTargetByLabelValueIdListAndObjectId(labelValueIdList, objectIdList);
        return Arrays.stream(targetDyArr).map(dynamicObject -> dynamicObject.getLong("brmtarget.id")).collect(Collectors.toList());
    }


    /**
     * 根据标签值id获取关联的标签事实
     *
     * @param labelValueId
     * @return 标签值规则
     */
    private DynamicObject[] getTargetByLabelValueId(Long labelValueId) {
        QFilter qFilter = new QFilter("labelvalue", "=", labelValueId);
        return labelValueRuleServiceHelper.query("brmtarget,labelobject", new QFilter[]{qFilter});
    }


    /**
     * 根据标签id获取关联的标签事实
     *
     * @param labelIdList
     * @return 标签事实id
     */
    public List<Long> listTargetByLabelIdList(List<Long> labelIdList) {
        // Returns an empty list when the labels have no values or the values have no rules, so
        // callers can skip the remote delete.
        List<Long> targetList = new ArrayList<>();
        QFilter qFilter = new QFilter("label", "in", labelIdList);
        DynamicObject[] labelValueArr = labelValueServiceHelper.query(new QFilter[]{qFilter});
        if (labelValueArr == null || labelValueArr.length == 0) {
            return targetList;
        }
        List<Long> labelValueIdList = Arrays.stream(labelValueArr).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        QFilter qFilterRule = new QFilter("labelvalue", "in", labelValueIdList);
        DynamicObject[] brmTargets = labelValueRuleServiceHelper.query("brmtarget", new QFilter[]{qFilterRule});
        if (brmTargets == null || brmTargets.length == 0) {
            return targetList;
        }
        return Arrays.stream(brmTargets).map(dynamicObject -> dynamicObject.getLong("brmtarget_id")).collect(Collectors.toList());
    }

    /**
     * 根据打标签id获取关联的场景id
     *
     * @param labelIdList
     * @return
     */
    public List<Long> listBrmSceneByLabelIdList(List<Long> labelIdList) {
        QFilter labelFilter = new QFilter("label", "in", labelIdList);
        DynamicObject[] brmSceneArr = labelObjectRelServiceHelper.query("brmscene", new QFilter[]{labelFilter});
        if (brmSceneArr == null || brmSceneArr.length == 0) {
            return new ArrayList<>();
        }
        return Arrays.stream(brmSceneArr).map(dynamicObject -> dynamicObject.getLong("brmscene_id")).collect(Collectors.toList());
    }

    /**
     * 根据打标签id判断是否存在已经被任务结果引用的策略
     *
     * @param labelId
     * @return
     */
    public boolean labelHaveFinishPolicyTask(Long labelId) {
        // The ids of the strategy rows are matched against the labelpolicy column of policy tasks;
        // any task row makes the result true.
        DynamicObject[] strategyList = listLabelStrategyList(labelId);
        if (strategyList == null || strategyList.length == 0) {
            return false;
        }
        List<Long> policyIdList = Arrays.stream(strategyList).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        QFilter policy = new QFilter("labelpolicy", "in", policyIdList);
        DynamicObject[] result = policyTaskServiceHelper.query("id", new QFilter[]{policy});
        return result != null && result.length != 0;
    }

    /**
     * 判断对象下是否有关联的打标签策略
     *
     * @param labelId
     * @param lblObjId
     * @return
     */
    public boolean isExistStrategy(Long labelId, Long lblObjId) {
        // True only if some strategy row links this exact label and object.
        QFilter label = new QFilter("label", "=", labelId);
        QFilter lblObj = new QFilter("labelobject", "=", lblObjId);
        return strategyServiceHelper.isExists(new QFilter[]{label, lblObj});
    }

    /**
     * Returns the ids of the fields recorded with source "10" for this label and object; several
     * values using one field give one entry.
     */
    public Set<Long> getParamSetByLabelIdAndObjectId(long labelId, long objectId) {
        QFilter labelFilter = new QFilter("label", "=", labelId);
        QFilter objectFilter = new QFilter("labelobject", "=", objectId);
        QFilter sourceFilter = new QFilter("source", "=", "10");
        DynamicObject[] params = labelParamServiceHelper.query("param", new QFilter[]{labelFilter, objectFilter, sourceFilter});
        Set<Long> paramSet = new HashSet<>(16);
        if (params == null || params.length == 0) {
            return paramSet;
        }
        return Arrays.stream(params).map(dynamicObject -> dynamicObject.getLong("param.id")).collect(Collectors.toSet());
    }

    /**
     * 获取字段信息
     * 根据标签id,对象id,来源字符串,唯一确定一组字段
     *
     * @param labelId
     * @param objectId
     * @param sourceCode
     * @return
     */
    public DynamicObject[] getParamsByUniqueIds(long labelId, long objectId, String sourceCode) {
        // Rows are selected by label, object and source only, so rows from every value of the
        // label are returned.
        QFilter labelFilter = new QFilter("label", "=", labelId);
        QFilter objectFilter = new QFilter("labelobject", "=", objectId);
        QFilter sourceFilter = new QFilter("source", "=", sourceCode);
        return labelParamServiceHelper.query("param.fieldname,brmiputparam", new QFilter[]{labelFilter, objectFilter, sourceFilter});
    }

    /**
     * 获取标签指派信息
     *
     * @param objectId
     * @return
     */
    public DynamicObjectCollection listLabelShowDy(Long objectId) {
        // An object without a config row gives an empty collection, not null.
        DynamicObject dynamicObject = objectConfigServiceHelper.loadDynamicObject(new QFilter[]{new QFilter("labelobjectid", "=", objectId)});
        if (dynamicObject == null) {
            return new DynamicObjectCollection();
        }
        return dynamicObject.getDynamicObjectCollection("displayentryentity");
    }


    /**
     * 根据对象id获取指派的字段
     *
     * @param objectId
     * @return
     */
    public static List<DynamicObject> listLabelShowParamDy(Long objectId) {
        // Returns the field object behind each display entry; without a config or entries the list
        // is empty.
        DynamicObject dynamicObject = objectConfigServiceHelper.loadDynamicObject(new QFilter[]{new QFilter("labelobjectid", "=", objectId)});
        if (dynamicObject == null) {
            return new ArrayList<>();
        }
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("displayentryentity");
        if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
            return new ArrayList<>();
        }
        // Entries with field ids 1 and 2 are left out.
        return dynamicObjectCollection.stream()
                // 获取所有被指派的字段dy
                .map(dynamicObjectIn -> dynamicObjectIn.getDynamicObject("dispcolumnid"))
                // 不要基础项(eid,变更次数)
                .filter(paramDy -> paramDy.getLong("id") != 1 && paramDy.getLong("id") != 2)
                .collect(Collectors.toList());
    }

    /**
     * 根据打标签id获取分组后的标签值规则
     *
     * @param labelId labelId
     * @return groupExprMap
     */
    public Map<String, Map<String, Map<String, Object>>> getGroupExprMap(Long labelId) {
        // Rebuilds the same shape handleScene and the rule methods take: value index as a string,
        // then object id as a string, then the parsed expression map. toMap throws if an object
        // appears in two relation rows of the label.
        DynamicObject[] labelRel = getLabelObjectRelCollection(labelId);
        Map<Long, Long> sceneIdMap = Arrays.stream(labelRel).collect(Collectors.
                toMap(rel -> rel.getLong("labelobject.id"), rel -> rel.getLong("brmscene.id")));
        Map<String, Map<String, Map<String, Object>>> groupExprMap = Maps.newHashMapWithExpectedSize(labelRel.length);

        DynamicObject[] labelValues = getLabelValueCollection(labelId);
        // Keys are "0" to "n-1" in the order the value rows are loaded, so a collection paired
        // with this map by index must be in the same order.
        for (int i = 0; i < labelValues.length; i++) {
            DynamicObject labelValue = labelValues[i];
            List<DynamicObject> lblVRList = listLabelValueRuleByLabelValueId(labelValue.getLong("id"));
            FunctionSubPageService functionSubPageService = new FunctionSubPageService();
            Map<String, Map<String, Object>> exprMap = Maps.newHashMapWithExpectedSize(labelValues.length);
            for (DynamicObject lblVR : lblVRList) {
                long lblObjId = lblVR.getLong("labelobject.id");
                Long sceneId = sceneIdMap.get(lblObjId);

                StringBuilder errMsg = new StringBuilder();
                // Starts from the target's stored conditions, the parsed form sent when the target
                // was created or updated.
                String exprParsed = lblVR.getString("brmtarget.conditions");
                List<Map<String, Object>> fieldList = getFieldList(lblObjId, sceneId);
                exprParsed = functionSubPageService.replaceFieldName(exprParsed, fieldList);
                Map<String, Object> resultMap = functionSubPageService.parseFunctionExpr(errMsg, exprParsed, SerializationUtils.toJsonString(getFieldMap(fieldList)));
                // A parse error is logged and the object is left out of this value's map, so
                // callers looking it up later get null.
                if (errMsg.length() != 0) {
                    LOGGER.error("parseFunctionExpr_error:{}", errMsg.toString());
                    continue;
                }
                // Removes every square bracket for display; for example "[Pay] > 1000" becomes
                // "Pay > 1000".
                exprParsed = exprParsed.replaceAll("\\[", "").replaceAll("]", "");
                resultMap.put("displayfunctiontext", exprParsed);
                //范围-->表达式
                exprMap.put(lblObjId + "", resultMap);

            }
            //标签值-->范围表达式
            groupExprMap.put(i + "", exprMap);
        }
        return groupExprMap;
    }


    /**
     * @param lblObjId lblObjId
     * @param sceneId  sceneId
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> getFieldList(Long lblObjId, Long sceneId) {
        // Lists the fields usable in this object's expressions, each as number, name and value
        // type. Inputs already in the scene come first, then fields without a scene input.
        DynamicObject[] fields = LabelObjectServiceHelper.getFields(lblObjId);
        List<Map<String, Object>> fieldMapList = Lists.newArrayListWithExpectedSize(fields.length);
        Set<String> inputParamSet = Sets.newHashSetWithExpectedSize(fields.length);

        // With no scene, a null or 0 id, the scene step is skipped and every field is listed under
        // its own name and type.
        if (sceneId != null && sceneId != 0) {
            Map<Long, String> typeMap = getTypeMap(sceneId);

            List<Map<String, String>> inputParamData = ParamsUtil.getInputParamData(sceneId);

            // 场景中的出入参名称与字段名称不同，需要规则一致
            inputParamData.forEach(ip1 -> {
                String number1 = ip1.get("number");
                // A field id is matched if its digits occur anywhere in the input number; the
                // first match found sets the type, and only numbers starting with "pl" are used.
                Optional<Long> first = typeMap.keySet().stream().filter(fieldId -> number1.contains(fieldId.toString())).findFirst();
                if (number1.startsWith("pl") && first.isPresent()) {
                    String type1 = typeMap.get(first.get());
                    fieldMapList.add(buildFieldMap(ip1.get("number"), new LocaleString(ip1.get("name")), type1));
                    inputParamSet.add(ip1.get("number"));
                }
            });
        }

        // 记录没有加到入参中的字段
        for (DynamicObject field : fields) {
            // Matched by substring against the numbers added above, so a field already present as
            // a scene input is not listed again.
            String number = "pl" + field.getLong("id");
            boolean hasAdd = false;
            for (String ip : inputParamSet) {
                if (ip.contains(number)) {
                    hasAdd = true;
                    break;
                }
            }
            if (!hasAdd) {
                ILocaleString name = field.getLocaleString("fieldname");
                String type = field.getString("valuetype");
                fieldMapList.add(buildFieldMap(number, name, type));
            }
        }
        return fieldMapList;
    }

    /**
     * Maps each field id to its value type, using the source "10" param rows of the scene; a field
     * recorded several times keeps the last type read.
     */
    private static Map<Long, String> getTypeMap(Long sceneId) {
        DynamicObject[] paramsByScene = getParamsByScene(sceneId);
        Map<Long, String> typeMap = Maps.newHashMapWithExpectedSize(paramsByScene.length);
        for (DynamicObject param : paramsByScene) {
            typeMap.put(param.getLong("param.id"), param.getString("param.valuetype"));
        }
        return typeMap;
    }

    /**
     * Keys are the locale name in square brackets, e.g. "[Pay]" to "pl42"; two fields with the
     * same name keep the last one.
     */
    private static Map<String, String> getFieldMap(List<Map<String, Object>> fieldList) {
        Map<String, String> fieldsMap = Maps.newHashMapWithExpectedSize(fieldList.size());
        for (Map<String, Object> map : fieldList) {
            String name = ((ILocaleString) map.get("fieldName")).getLocaleValue();
            String number = (String) map.get("fieldNumber");
            fieldsMap.put("[" + name + "]", number);
        }
        return fieldsMap;
    }

    /**
     * The keys fieldNumber, fieldName and valueType are the ones getFieldMap reads and the list
     * passed to replaceFieldName carries.
     */
    private static Map<String, Object> buildFieldMap(String number, ILocaleString name, String type) {
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        map.put("fieldNumber", number);
        map.put("fieldName", name);
        map.put("valueType", type);
        return map;
    }


    /**
     * Turns the parser's referenced numbers into field ids by dropping the two-character prefix;
     * "pl42.name" gives 42 and "pl42" gives 42. A number whose remainder is not a long throws
     * NumberFormatException.
     */
    private Set<Long> getSelectField(Map<String, Object> resultMap) {
        List<String> refFieldNumSet = (List<String>) resultMap.get("refFieldNums");
        Set<Long> selectFieldSet = Sets.newHashSetWithExpectedSize(refFieldNumSet.size());
        for (String fieldNum : refFieldNumSet) {
            String id;
            // Anything after the first dot is ignored, so several references to one field collapse
            // into one id in the set.
            int index = fieldNum.indexOf('.');
            if (index != -1) {
                id = fieldNum.substring(2, index);
            } else {
                id = fieldNum.substring(2);
            }
            selectFieldSet.add(Long.parseLong(id));
        }
        return selectFieldSet;
    }


    /**
     * Merges the referenced fields of all values per object; for example, value 0 using {3} and
     * value 1 using {4} on object 10 give {10: {3, 4}}.
     */
    private Map<Long, Set<Long>> getSelectField(DynamicObjectCollection labelValueCol, Map<String, Map<String, Map<String, Object>>> groupExprMap) {
        Map<Long, Set<Long>> selectFieldMap = Maps.newHashMapWithExpectedSize(16);
        for (int i = 0; i < labelValueCol.size(); i++) {
            Map<String, Map<String, Object>> exprMap = groupExprMap.get(i + "");
            // groupExprMap must hold key "i" for every index of labelValueCol, or forEach is
            // called on null.
            exprMap.forEach((key, value) -> {
                Long lblObjId = Long.parseLong(key);
                Set<Long> selectFieldSet = selectFieldMap.get(lblObjId);
                Set<Long> selectField = getSelectField(value);
                if (selectFieldSet == null) {
                    selectFieldMap.put(lblObjId, selectField);
                } else {
                    selectFieldSet.addAll(selectField);
                }
            });
        }
        return selectFieldMap;
    }


    /**
     * Sends only the given inputs with an empty output list and throws on any non-"200" result;
     * handleScene and deleteSceneParam use it for adds and deletes.
     */
    private void updateBrmScene(Long brmSceneId, String objectName, DynamicObject label, List<Map<String, Object>> inputMaps) {
        //更新场景入参
        Map<String, Object> brmSceneResult = updateBrmScene(brmSceneId, objectName, label, inputMaps, new ArrayList<>());
        if (!"200".equals(brmSceneResult.get("resultCode").toString())) {
            throw new KDBizException(brmSceneResult.get("errorMsg").toString());
        }
    }

    /**
     * Reads brmscene.id first and falls back to the brmscene value itself; 0 means neither holds
     * an id.
     */
    private long getSceneId(DynamicObject row) {
        long brmSceneId = row.getLong("brmscene.id");
        if (brmSceneId == 0) {
            brmSceneId = row.getLong("brmscene");
        }
        return brmSceneId;
    }

    /**
     * @param label                条目值规则实体
     * @param entryEntityLabelValue 条目值实体
     * @param groupExprMap          条目值范围
     * @return {根据标签id,获取所有标签值,的所有范围,对应的表达式,包含信息(范围id-->字段id)}
     */
    public Map<Long, List<Map<String, Object>>> handleScene(DynamicObject label, DynamicObjectCollection entryEntityLabelValue, Map<String, Map<String, Map<String, Object>>> groupExprMap) {
        // Per range object, adds scene inputs for newly referenced fields at once and returns the
        // inputs to delete, keyed by object id, for deleteSceneParam.
        long labelId = label.getLong("id");
        DynamicObjectCollection range = label.getDynamicObjectCollection("entryentityrange");
        Map<Long, Set<Long>> selectFieldMap = getSelectField(entryEntityLabelValue, groupExprMap);

        Map<Long, List<Map<String, Object>>> delParamMap = Maps.newHashMapWithExpectedSize(range.size());

        for (DynamicObject row : range) {
            DynamicObject object = row.getDynamicObject("labelobject");
            // A range row without an object stops the whole run with a localized error before any
            // later row is handled.
            if (object == null) {
                throw new KDBizException(ResManager.loadKDString("打标对象不存在", "LabelServiceHelper_0", "hrmp-hrcs-business", new Object[0]));
            }
            String objectName = object.getString("name");
            long objectId = object.getLong("id");

            long brmSceneId = getSceneId(row);
            //场景需要增加的入参
            List<Map<String, Object>> addParamList = Lists.newArrayListWithExpectedSize(entryEntityLabelValue.size());
            List<Map<String, Object>> delParamList = Lists.newArrayListWithExpectedSize(entryEntityLabelValue.size());
            //获取所有标签值使用的数字段
            Set<Long> selectField = selectFieldMap.get(objectId);
            //确定新增和删除
            addParamList.addAll(geneAddBrmSceneInputParam(labelId, objectId, selectField));
            // Both lists come from the stored param rows, so they are correct only while those
            // rows still match the previous expressions.
            delParamList.addAll(geneDelBrmSceneInputParam(labelId, objectId, selectField));
            // Only additions are sent here; deletions wait in the returned map for
            // deleteSceneParam.
            if (!addParamList.isEmpty()) {
                // 场景维护入参
                updateBrmScene(brmSceneId, objectName, label, addParamList);
            }

            // Every range object gets an entry, even with an empty list.
            delParamMap.put(objectId, delParamList);
        }
        return delParamMap;
    }


    /**
     * 删除删除字段对应的标签事实场景的入参
     *
     * @param label         单据实体
     */
    public void deleteSceneParam(Map<Long, List<Map<String, Object>>> delParamMap, DynamicObject label){
        // Walks the same range rows as handleScene and sends each object's delete list as one
        // modifyScene call.
        DynamicObjectCollection range = label.getDynamicObjectCollection("entryentityrange");
        for (DynamicObject row : range){
            DynamicObject object = row.getDynamicObject("labelobject");
            long objectId = object.getLong("id");
            String objectName = object.getString("name");

            List<Map<String, Object>> delList = delParamMap.get(objectId);

            long brmSceneId = getSceneId(row);
            // Objects with no collected deletes, or no map entry, cause no remote call.
            if (!CollectionUtils.isEmpty(delList)) {
                updateBrmScene(brmSceneId, objectName, label, delList);
            }
        }
    }

}
