/*
 * Builds the record queries behind one label policy's batch task: which records of the label
 * object's main entity the policy covers, and which field values to read for chosen records. The
 * constructor reads the policy once and builds two filter lists. One list may reach joined
 * entities and becomes the filter of a report query context. The other only covers main-entity
 * fields and drives the id count and paging. The constructor must run its steps in order, because
 * each later step reads fields set by earlier ones. getLabel then swaps the context's final id
 * filter for the requested ids and runs the report query.
 */
package kd.hr.hrcs.bussiness.service.label;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.hr.ruleengine.infos.ConditionExpressInfo;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.business.service.labelandreport.HRFilterUtil;
import kd.hr.hbp.business.servicehelper.HREntityHelper;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelPolicyServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelServiceHelper;

/**
 * @desc 标签业务模型
 */
public class LabelTaskQueryService implements ILabelTaskQueryService{

    /** 标签策略id **/
    private Long policyId;

    /** 批处理任务编号 **/
    private String taskNumber;

    /** 标签业务对象id **/
    private Long objectId;

    /** 业务对象主实体的number/alias */
    private String mainEntityNumber;
    /**
     * Alias of the main entity, passed into every join relation built in getContext as the left
     * side.
     */
    private String mainEntityAlias;

    /** 查询上下文 */
    private HRComplexObjContext context;

    /** log */
    private static final Log logger = LogFactory.getLog(LabelTaskQueryService.class);

    /** labelService */
    private static final LabelService labelService = new LabelService();

    /**
     * Filters used for counting and paging ids; built only from conditions on main-entity fields,
     * so they can run against the main entity alone with no joins.
     */
    private QFilter[] idFilters;

    /**
     * Filters for the report query; they may refer to joined entities and always end with an id
     * placeholder filter that getLabel replaces.
     */
    private List<QFilter> paramsListQfliter;

    /**
     * Aliases of joined entities that the object condition or the range factor refer to;
     * getContext uses them to decide which joins to keep even if no queried field needs them.
     */
    private Set<String> filterEntityNumber = new HashSet<>(16);

    /**
     * Order matters: objectId must be set before initFilterList, whose addFilterEntityNumber reads
     * it. initFilterList must also run before getContext, which reads both filterEntityNumber and
     * paramsListQfliter. A policy that cannot be found gives objectId 0.
     */
    public LabelTaskQueryService(Long policyId, String taskNumber) {
        this.policyId = policyId;
        this.taskNumber = taskNumber;
        this.objectId = getObject();

        Map<String, String> mainEntityInfo = getMainEntityInfo(objectId);
        this.mainEntityNumber = mainEntityInfo.get("number");
        this.mainEntityAlias = mainEntityInfo.get("alias");
        this.paramsListQfliter = initFilterList();
        this.context = getContext(mainEntityNumber, mainEntityAlias, objectId, policyId);
        this.idFilters = getFilterList4Id(mainEntityNumber).toArray(new QFilter[]{});
    }

    /**
     * Counts the main-entity records that idFilters match. It loads the policy and its main entity
     * again instead of reusing the fields set in the constructor.
     */
    @Override
    public int getBizIdCount() {

        // 查询标签策略
        DynamicObject policyDy = LabelPolicyServiceHelper.getPolicyDy(policyId);

        // 查询业务对象
        Long objectId = policyDy.getLong("labelobject.id");
        DynamicObject mainEntity = LabelPolicyServiceHelper.getEntryByObjectId(objectId);
        String mainEntityNumber =  mainEntity.getString("entitynumber");

        // id 模式下查询主实体id
        QFilter[] qFilters = idFilters;
        ORM orm = ORM.create();
        return orm.count("LabelTaskQueryService." + mainEntityNumber,mainEntityNumber, qFilters);
    }

    /**
     * Returns one page of main-entity ids, newest id first, each wrapped as a map with the key
     * "id" and a string value. start and limit go to load as page index and page size, so a
     * negative start or a limit of zero or less yields an empty list.
     */
    @Override
    public List<Map<String, Object>> getBizIds(int start, int limit){

        List<Map<String, Object>> idList = new ArrayList<>();

        QFilter[] qFilters = idFilters;

        DynamicObject[] ids = load(mainEntityNumber, "id", qFilters, "id desc", start,  limit, false);
        if (ids == null || ids.length == 0) {
            return idList;
        }


        Arrays.stream(ids).forEach(id -> {
            Map<String, Object> idMap = new HashMap<>();
            idMap.put("id", id.getString("id"));
            idList.add(idMap);
        });

        return idList;
    }

    /**
     * 在过滤的时候的 如果过滤字段是关联实体时需添加
     */
    private void addFilterEntityNumber(String objectFilterCondition, String conditionFieldAlias) {
        // Matching is by substring: an alias counts as used if it appears anywhere in the
        // condition JSON or in the range factor's field alias. A short alias that is part of a
        // longer name can therefore match too.
        DynamicObject[] entityRelations = LabelPolicyServiceHelper.getEntityRelation(objectId);
        for (DynamicObject entityRelation : entityRelations) {
            String entityAlias = entityRelation.getString("joinentityid.entityalias");
            if ( objectFilterCondition != null && objectFilterCondition.contains(entityAlias)
                    || (conditionFieldAlias != null && conditionFieldAlias.contains(entityAlias))) {
                this.filterEntityNumber.add(entityAlias);
            }
        }
    }

    /**
     * 查询生成条件 存储过滤条件  Qfliters 对象集合
     * @return QFilter 集合
     */
    private List<QFilter> initFilterList(){

        // 查询标签策略
        DynamicObject policyDy = LabelPolicyServiceHelper.getPolicyDy(policyId);

        // 查询业务对象
        Long objectId = policyDy.getLong("labelobject.id");
        // The object's filter condition is JSON that HRFilterUtil turns into a QFilter, using
        // every queryable field of the object, including fields of joined entities.
        LabelServiceHelper labelServiceHelper = new LabelServiceHelper();
        DynamicObject objectDy = labelServiceHelper.loadObject(objectId);
        String objectFilterCondition = objectDy.getString("condition");

        List<QFilter> filterList = new ArrayList<>();

        // 查询业务对象查询所有字段
        String queryFieldBoJson = SerializationUtils.toJsonString(labelService.getQueryFieldCommonBoList(objectId));
        logger.info("labelTask-queryFieldBoJson:{}", queryFieldBoJson);

        // 获取业务对象的过滤条件  生成 qFilter
        if (!HRStringUtils.isEmpty(objectFilterCondition)) {
            // 转换成 qfilter
            QFilter objectFilter = HRFilterUtil.condition2QFilter4HRReport(objectFilterCondition, queryFieldBoJson);
            logger.info("labelTask-objectFilter:{}", objectFilter);
            if (objectFilter != null) {
                filterList.add(objectFilter);
            }
        }

        // 查看当前策略实现了哪种过滤条件 并必选项只有一个 生成过滤qfliter
        String conditionFieldAlias = null;
        // A range filter is only added when hasfilter is the string "false" and the policy has
        // exactly one range row; with zero or several rows no range filter is applied.
        if ("false".equals(policyDy.getString("hasfilter"))) {

            DynamicObject[] rangeDy = LabelObjectServiceHelper.getFilters(policyId);
            if (rangeDy != null && rangeDy.length == 1) {
                String value = rangeDy[0].getString("value");
                long paramId = rangeDy[0].getLong("lblfactor.id");
                // 根据参数查询实体id
                DynamicObject param = labelServiceHelper.loadParamDy(paramId);
                String controlType = param.getString("controltype");
                conditionFieldAlias = param.getString("fieldalias");

                // 下拉框
                if ("ComboField".equals(controlType) && !HRStringUtils.isEmpty(value)) {
                    // String.split drops trailing empty strings, so a value made only of commas,
                    // such as ",", gives zero parts and adds no filter.
                    if (value.split(",").length == 0) {
                        //数据处理异常，将规则配置为不筛选
                    } else{
                        String[] split = value.split(",");
                        // Combo values stay strings. For example, "A,B" becomes the filter
                        // fieldalias in ["A","B"].
                        QFilter rangeFilter = new QFilter(conditionFieldAlias, "in", Arrays.asList(split));
                        filterList.add(rangeFilter);
                    }
                }

                // 基础资料
                if ("BasedataField".equals(controlType) && !HRStringUtils.isEmpty(value)) {
                    if (value.split(",").length == 0) {
                        //数据处理异常，将规则配置为不筛选
                    } else{
                        String[] split = value.split(",");

                        // Basedata values are ids and are parsed to Long. For example, "3,5"
                        // becomes [3, 5]; a part that is not a number makes Long.parseLong throw,
                        // and the constructor fails.
                        List<Long> selectIdList = Arrays.stream(split).map(Long::parseLong).collect(Collectors.toList());

                        QFilter rangeFilter = new QFilter(conditionFieldAlias, "in", selectIdList);
                        filterList.add(rangeFilter);
                    }
                }
            }
        }

        // Runs after the range step so the factor's field alias can be checked too; it is null
        // when no range filter applied.
        addFilterEntityNumber(objectFilterCondition, conditionFieldAlias);

        // Placeholder that must stay the last entry: getLabel removes the last filter before
        // adding the real id filter.
        filterList.add(new QFilter("id","in",0));

        return filterList;
    }

    /**
     * 查询生成条件 存储过滤条件  Qfliters 对象集合 针对id查询
     * @return QFilter 集合
     */
    private List<QFilter> getFilterList4Id(String mainEntityNumber) {

        // 查询标签策略
        DynamicObject policyDy = LabelPolicyServiceHelper.getPolicyDy(policyId);

        // 查询业务对象
        Long objectId = policyDy.getLong("labelobject.id");
        // Same steps as initFilterList, but it keeps only main-entity conditions so the filters
        // work on the main entity without joins.
        LabelServiceHelper labelServiceHelper = new LabelServiceHelper();
        DynamicObject objectDy = labelServiceHelper.loadObject(objectId);
        String objectFilterCondition = objectDy.getString("condition");

        List<QFilter> filterList = new ArrayList<>();

        // 业务对象查询所有字段
        List<QueryFieldCommonBo> queryFieldCommonBoList = labelService.getQueryFieldCommonBoList(objectId);
        if (queryFieldCommonBoList == null || queryFieldCommonBoList.isEmpty()) {
            // With no queryable fields there is nothing to convert, so no filter applies and
            // counting and paging cover every main-entity record.
            return new ArrayList<>();
        }
        logger.info("labelTask-mainEntityNumber:{}", mainEntityNumber);
        // Keeps only fields whose entity number equals the main entity, so
        // condition2QFilter4HRReport cannot resolve fields from joined entities.
        List<QueryFieldCommonBo> mainEntityQueryFieldList = queryFieldCommonBoList.stream().filter(queryFieldCommonBo -> mainEntityNumber.equals(queryFieldCommonBo.getEntityNumber())).collect(Collectors.toList());
        logger.info("labelTask-mainEntityQueryFieldList:{}", mainEntityQueryFieldList);
        String queryFieldBoJson = SerializationUtils.toJsonString(mainEntityQueryFieldList);
        logger.info("labelTask-queryFieldBoJson:{}", queryFieldBoJson);
        // 获取业务对象的过滤条件  生成 qFilter
        if (!HRStringUtils.isEmpty(objectFilterCondition)) {

            // 重新构建过滤条件转换成 qFilter
            RuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(objectFilterCondition, RuleConditionInfo.class);
            logger.info("labelTask-objectFilterCondition:{}", objectFilterCondition);

            // 通过主实体名称重新组织过滤条件
            RuleConditionInfo ruleConditionInfoRebuild = new RuleConditionInfo();
            // A condition that fails to rebuild or convert is logged and left out. The ids are
            // then filtered only by the range filter, if any.
            try {
                ruleConditionInfoRebuild = rebuildCondition(ruleConditionInfo, mainEntityNumber);
                logger.info("labelTask-ruleConditionInfoRebuild:{}",SerializationUtils.toJsonString(ruleConditionInfoRebuild));
                QFilter objectFilter = HRFilterUtil.condition2QFilter4HRReport(SerializationUtils.toJsonString(ruleConditionInfoRebuild), queryFieldBoJson);
                logger.info("labelTask-objectFilter:{}", objectFilter);
                filterList.add(objectFilter);
            }catch (Exception e){
                logger.error("labelTask-e",e);
            }

        }

        // 查看当前策略实现了哪种过滤条件 并必选项只有一个 生成过滤qfliter
        if ("false".equals(policyDy.getString("hasfilter"))) {

            DynamicObject[] rangeDy = LabelObjectServiceHelper.getFilters(policyId);
            if (rangeDy != null && rangeDy.length == 1) {
                String value = rangeDy[0].getString("value");
                long paramId = rangeDy[0].getLong("lblfactor.id");
                // 根据参数查询实体id
                DynamicObject param = labelServiceHelper.loadParamDy(paramId);

                //如果对应不上主实体 则不生效
                if (!mainEntityNumber.equals(param.getString("entitynumber"))){
                    return filterList;
                }

                String controlType = param.getString("controltype");
                // 下拉框
                if ("ComboField".equals(controlType) && !HRStringUtils.isEmpty(value)) {
                    if (value.split(",").length == 0) {
                        //数据处理异常，将规则配置为不筛选
                    } else{
                        String[] split = value.split(",");
                        QFilter rangeFilter = new QFilter(param.getString("fieldalias"), "in", Arrays.asList(split));
                        filterList.add(rangeFilter);
                        logger.info("labelTask-ComboField rangeFilter:{}", rangeFilter);
                    }
                }

                // 基础资料  需要拆成long
                if ("BasedataField".equals(controlType) && !HRStringUtils.isEmpty(value)) {
                    if (value.split(",").length == 0) {
                        //数据处理异常，将规则配置为不筛选
                    } else{
                        String[] split = value.split(",");

                        // Parsed to Long the same way as in initFilterList; for example, "7,9"
                        // becomes [7, 9].
                        List<Long> selectIdList = Arrays.stream(split).map(Long::parseLong).collect(Collectors.toList());

                        QFilter rangeFilter = new QFilter(param.getString("fieldalias"), "in", selectIdList);
                        filterList.add(rangeFilter);
                        logger.info("labelTask-BasedataField rangeFilter:{}", rangeFilter);
                    }
                }
            }
        }

        return filterList;
    }


    /**
     * 按主实体筛选并重建conditionInfo
     * @param ruleConditionInfo 原规则的保存模型
     * @param mainEntityNumber 主实体的number
     * @return conditionInfo
     */
    private RuleConditionInfo rebuildCondition(RuleConditionInfo ruleConditionInfo, String mainEntityNumber) {

        // Keeps only the conditions whose param path has a dot-separated part equal to the main
        // entity number. If none match, an empty RuleConditionInfo is returned; a null input or an
        // empty condition list is returned unchanged.
        RuleConditionInfo ruleConditionInfoNew = new RuleConditionInfo();
        if (ruleConditionInfo == null) {
            return ruleConditionInfo;
        }

        // 首先判断conditionList
        if (ruleConditionInfo.getConditionList() == null || ruleConditionInfo.getConditionList().isEmpty()) {
            return ruleConditionInfo;
        }

        // 循环处理口径为单位的筛选
        List<ConditionInfo> conditionInfoListNew = new ArrayList<>(10);

        for (ConditionInfo conditionInfo : ruleConditionInfo.getConditionList()) {

            // Splits the path on dots and compares whole parts. For example, "hrpi_person.name"
            // gives {hrpi_person, name}, which matches main entity hrpi_person but not hrpi.
            String[] paramArr = conditionInfo.getParam().split("\\.");
            Set<String> paramSet = Arrays.stream(paramArr).collect(Collectors.toSet());
            // 如果paramArr 包含当前entitynumber 可以进入规则集合
            if (paramSet.contains(mainEntityNumber)) {
                conditionInfoListNew.add(conditionInfo);
            }
        }

        if (conditionInfoListNew.isEmpty()) {
            return ruleConditionInfoNew;
        }
        ruleConditionInfoNew.setConditionList(conditionInfoListNew);
        // Names of the kept conditions; expression entries are kept only if their name is in this
        // list.
        List<String> newNameList = conditionInfoListNew.stream().map(ConditionInfo::getName).collect(Collectors.toList());

        // 处理规则的组合判断
        if (ruleConditionInfo.getConditionExpressList() == null || ruleConditionInfo.getConditionExpressList().isEmpty()) {
            return ruleConditionInfoNew;
        }

        List<ConditionExpressInfo> conditionExpressInfoListNew = new ArrayList<>(10);
        for (ConditionExpressInfo conditionExpressInfo : ruleConditionInfo.getConditionExpressList()) {
            if (newNameList.contains(conditionExpressInfo.getName())) {
                conditionExpressInfoListNew.add(conditionExpressInfo);
            }
        }
        ruleConditionInfoNew.setConditionExpressList(conditionExpressInfoListNew);
        // The expression type is copied as is, though the expression string below is rebuilt from
        // the kept entries only.
        ruleConditionInfoNew.setConditionExpressType(ruleConditionInfo.getConditionExpressType());

        // Joins the kept entries as "name logical name …". The logical of the last entry is
        // skipped, and so are null, empty or "null" logicals. For example, kept A(and), B(or)
        // gives "A and B ", with a trailing space.
        StringBuilder conditionExpressStrNew = new StringBuilder();
        if (!conditionExpressInfoListNew.isEmpty()) {
            for (int idx = 0; idx < conditionExpressInfoListNew.size(); idx++) {
                ConditionExpressInfo con = conditionExpressInfoListNew.get(idx);
                conditionExpressStrNew.append(con.getName()).append(' ');

                if (con.getLogical() != null
                        && con.getLogical().length() != 0
                        && !"null".equals(con.getLogical()) && idx != conditionExpressInfoListNew.size() -1){
                    conditionExpressStrNew.append(con.getLogical()).append(' ');
                }
            }
        }
        ruleConditionInfoNew.setConditionExpressStr(conditionExpressStrNew.toString());
        return ruleConditionInfoNew;
    }


    /**
     * Single-id form; wraps the id in a one-element list for getLabel.
     */
    @Override
    public List<Map<String, Object>> getLabelObjectFieldParams(Long pkId) {

        return getLabel(Collections.singletonList(pkId));
    }

    @Override
    public List<Map<String, Object>> getLabelObjectFieldParams(List<Long> pkIds) {

        return getLabel(pkIds);
    }



    /**
     * Each call changes the context's filter list. It drops the last filter (the placeholder at
     * first, later the previous call's id filter), removes any null entries, then adds an id
     * filter for pkIds. It relies on that list ending with an id filter, as initFilterList
     * ensures.
     */
    public List<Map<String, Object>> getLabel(List<Long> pkIds) {

        List<QFilter> qFilters = this.context.getQfilterList();

        qFilters.remove(qFilters.size() -1);
        qFilters.removeAll(Collections.singleton(null));
        qFilters.add(new QFilter("id", "in", pkIds));
        this.context.setQfilterList(qFilters);

        return getData(context);
    }

    /**
     * @desc 查询标签业务对象id
     * @return Long objectId
     */
    private Long getObject() {
        // A missing policy gives objectId 0 instead of an exception, so later lookups run with 0.
        DynamicObject policyDy = LabelPolicyServiceHelper.getPolicyDy(policyId);
        if (policyDy == null) {
            return 0L;
        }
        return policyDy.getLong("labelobject.id");
    }

    /**
     * 查询业务对象主实体number
     * @param objectId 对象id
     * @return 主实体number
     */
    private Map<String, String> getMainEntityInfo(Long objectId) {

        // Returns a map with the keys "number" and "alias", which the constructor reads.
        DynamicObject mainEntity = LabelPolicyServiceHelper.getEntryByObjectId(objectId);
        Map<String, String> map = new HashMap<>();
        map.put("number", mainEntity.getString("entitynumber"));
        map.put("alias", mainEntity.getString("entityalias"));
        return map;
    }

    /**
     *@desc 查询上下文
     * @param mainEntityNumber number
     * @param objectId 对象id
     * @return context
     */
    private HRComplexObjContext getContext(String mainEntityNumber, String mainEntityAlias, Long objectId, Long policyId) {

        // Query fields come first from the policy's parameters, then from the object's label
        // display settings. Each alias is also added, followed by a semicolon, to
        // fieldAliasString. That string decides which joined entities the query needs.
        HRComplexObjContext context = new HRComplexObjContext();
        StringBuilder fieldAliasString = new StringBuilder();

        context.setEntityNumber(mainEntityNumber);
        context.setEntityTable(HREntityHelper.getTableName(mainEntityNumber));

        // 查询参数配置 并组装查询字段集合
        List<HRComplexObjFieldInfo> queryFieldsInfoList = Lists.newArrayListWithExpectedSize(10);

        DynamicObject[] paramDyList = LabelPolicyServiceHelper.listParamByPolicyId(policyId);
        for (DynamicObject param : paramDyList) {
            HRComplexObjFieldInfo fieldInfo = new HRComplexObjFieldInfo(param.getString("param.fieldpath"), "1", param.getString("param.fieldalias"));
            fieldInfo.setDataType(DataTypeEnum.of(param.getString("param.valuetype")));
            queryFieldsInfoList.add(fieldInfo);
            fieldAliasString.append(param.getString("param.fieldalias")).append(";");
        }

        // 查询标签配置 并组装查询字段集合
        List<DynamicObject> showParamList = LabelServiceHelper.listLabelShowParamDy(objectId);

        List<String> pathList = new ArrayList<>();
        if (!queryFieldsInfoList.isEmpty()) {
            // Full paths of the parameter fields. Display settings with the same path are skipped
            // below, so each field is queried once.
            pathList = queryFieldsInfoList.stream().map(HRComplexObjFieldInfo::getFullPath).collect(Collectors.toList());
        }

        logger.info("label->context,policyId:{},paramList:{}", policyId, pathList);
        logger.info("label->context,policyId:{},showParamList:{}", policyId, showParamList);

        if (showParamList != null && !showParamList.isEmpty()) {
            for (DynamicObject showParam : showParamList) {
                // 如果参数已经查询可以跳题查询环节
                String fieldPath = showParam.getString("fieldpath");
                if (pathList.contains(fieldPath)) {
                    continue;
                }

                HRComplexObjFieldInfo fieldInfo = new HRComplexObjFieldInfo(fieldPath, "1", showParam.getString("fieldalias"));
                fieldInfo.setDataType(DataTypeEnum.of(showParam.getString("valuetype")));
                queryFieldsInfoList.add(fieldInfo);
                fieldAliasString.append(showParam.getString("fieldalias")).append(";");
            }
        }

        // 此处强行添加对id的查询
        queryFieldsInfoList.add(extAddId());

        logger.info("label->context,policyId:{},queryFieldsInfoList:{}", policyId, queryFieldsInfoList);
        context.setComplexObjFieldInfoList(queryFieldsInfoList);

        // 查询查询实体配置 并组装joinRelationList集合
        List<HRComplexObjJoinRelation> joinRelationList = Lists.newArrayListWithExpectedSize(10);
        DynamicObject[] entityRelations = LabelPolicyServiceHelper.getEntityRelation(objectId);
        for (DynamicObject entityRelation : entityRelations) {
            // 如果是主实体就过滤掉
            if ("main".equalsIgnoreCase(entityRelation.getString("joinentityid.type"))) {
                continue;
            }
            // 判断JoinRelationList 是否需要
            // 看查询字段和 联合查询的那个条件里边是否用到 没用到的话 不加到 joinRelationList 中
            if (fieldAliasString.indexOf(entityRelation.getString("joinentityid.entityalias")) >= 0 ||
                    filterEntityNumber.contains(entityRelation.getString("joinentityid.entityalias"))) {
                HRComplexObjJoinRelation relationInfo = new HRComplexObjJoinRelation(mainEntityNumber, mainEntityAlias,
                        entityRelation.getString("joinentityid.entitynumber"), entityRelation.getString("joinentityid.entityalias"),
                        entityRelation.getString("jointype"));
                DynamicObjectCollection joinConditions = entityRelation.getDynamicObjectCollection("joinconditions");
                List<HRComplexObjConditionRow> joinConditionBoList = Lists.newArrayListWithExpectedSize(joinConditions.size());
                for (DynamicObject joinCondition : joinConditions) {
                    HRComplexObjConditionRow condition;
                    // A rightproptype of "field" makes the right side another field (rightprop);
                    // any other value compares against the literal rightpropval.
                    if ("field".equals(joinCondition.getString("rightproptype"))) {
                        condition = new HRComplexObjConditionRow(joinCondition.getString("leftprop"), joinCondition.getString("rightprop"));
                        condition.setRightFieldItem(true);
                    } else {
                        condition = new HRComplexObjConditionRow(joinCondition.getString("leftprop"), joinCondition.getString("rightpropval"));
                        condition.setRightFieldItem(false);
                    }
                    condition.setCompareOp(joinCondition.getString("comparetype"));
                    condition.setLogicOp(joinCondition.getString("logictype"));
                    joinConditionBoList.add(condition);
                }
                relationInfo.setCondition(joinConditionBoList);
                joinRelationList.add(relationInfo);
            }
        }
        context.setJoinRelationList(joinRelationList);

        // The context gets the paramsListQfliter list itself, not a copy. The id placeholder at
        // its end is what getLabel replaces later.
        context.setQfilterList(this.paramsListQfliter);

        logger.info("label->context,policyId:{},context.setEntityNumber:{},context.setJoinRelationList:{},context.setComplexObjFieldInfoList:{},context.setQfilterList:{}",
                policyId, context.getEntityNumber(), context.getJoinRelationList(),
                context.getComplexObjFieldInfoList(), context.getQfilterList());
        return context;
    }

    /**
     * Id field with path "id", type LONG and alias "id".
     */
    private HRComplexObjFieldInfo extAddId() {
        HRComplexObjFieldInfo fieldInfo = new HRComplexObjFieldInfo("id", "1", "id");
        fieldInfo.setDataType(DataTypeEnum.LONG);
        return fieldInfo;
    }

    /**
     * 按上下文查询数据，空值替换为空字符串
     */
    private List<Map<String, Object>> getData(HRComplexObjContext context) {
        // 查询
        ReportQueryService reportQueryService;
        // If the report query service cannot be built, for example because the context is invalid,
        // the error is logged and an empty list is returned instead of throwing.
        try {
            reportQueryService = new ReportQueryService(context);
        } catch (Exception e) {
            logger.error("label->context new ReportQueryService(context) error", e);
            logger.error("label->context new ReportQueryService(context) error context", context);
            return new ArrayList<>();
        }
        // Reads every row in one call (start 0, length Integer.MAX_VALUE); paging is left to the
        // ids passed to getLabel.
        List<Map<String, Object>> dataList = reportQueryService.queryMap(0, Integer.MAX_VALUE);
        logger.info("label->context dataList :{}", dataList);

        // 将空值替换为空字符串
        List<Map<String, Object>> resultList = Lists.newArrayListWithExpectedSize(dataList.size());
        dataList.forEach(data -> {
            Map<String, Object> previewDataMap = Maps.newHashMapWithExpectedSize(data.size());
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Object value = entry.getValue();
                // Null values become "", so callers get no null values; keys stay as given.
                previewDataMap.put(entry.getKey(), value == null ? "" : value);
            }
            resultList.add(previewDataMap);
        });
        logger.info("label->context resultList :{}", resultList);
        return resultList;
    }


    /**
     * @desc : 读取数据集中的id并加载对应实体数据，读取后关闭数据集
     */
    public static DynamicObject[] loadData(DynamicObjectType type, List<Object> idList, DataSet ds, Boolean loadReferenceData) {
        // Takes the first column of each row as an id and adds it to the caller's idList. The
        // finally block closes the data set even when reading fails, and the error is rethrown.
        try {
            ds.forEach((row)->{
                idList.add(row.get(0));
            });
        } catch (Throwable exp) {
            throw exp;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        // Loads the full objects for the collected ids, with only the properties in the given
        // type.
        return BusinessDataReader.load(idList.toArray(), type, loadReferenceData);
    }

    /**
     * Pages with the ORM: the query selects only "id", with the given filters, order and paging,
     * then loads those ids as objects of the type built from selectProperties. A negative
     * pageIndex or a pageSize of zero or less returns an empty array without querying.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pageSize, Boolean loadReferenceData) {
        if (pageIndex < 0 || pageSize <= 0) {
            return new DynamicObject[0];
        }
        DynamicObjectType type = getSubEntityType(entityName, selectProperties);
        List<Object> idList = new ArrayList<>();

        // WithEntityEntryDistinctable is passed so that a record matched through several entry
        // rows is meant to appear once in the page.
        DataSet ds = ORM.create().queryDataSet("LabelTaskQueryService.load", entityName, "id", filters, orderBy, pageIndex, pageSize, WithEntityEntryDistinctable.get());
        return loadData(type, idList, ds, loadReferenceData);
    }

    private static DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
        // Splits on commas and trims each name, so "id, name" gives {id, name}; the metadata cache
        // then returns a type with only those properties.
        String[] properties = selectProperties.split(",");
        Set<String> select = new HashSet<>(properties.length);

        for (String prop : properties) {
            select.add(prop.trim());
        }

        return EntityMetadataCache.getSubDataEntityType(entityName, select);
    }

    protected <R> R query(String sql, ResultSetHandler<R> resultHandler, Object... params) {
        // Runs raw SQL against the "hmp" database route, with params bound in order, and maps the
        // result with resultHandler.
        return HRDBUtil.query(new DBRoute("hmp"), sql, params, resultHandler);
    }

}
