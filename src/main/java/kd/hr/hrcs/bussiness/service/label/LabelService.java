/*
 * Backs a three-step label-object wizard: it moves between the wizard tabs, writes the joined
 * entities, entity relations and selected query fields of one label object, and reads them back
 * into BOs and a parameter map for the front end. getControlData is the read side of
 * saveEntityAndField and saveMainLblObjRel; all of them load stored rows through
 * LabelObjectServiceHelper and match rows to BOs by id, entity alias or field alias.
 * convertToRuleCondition and buildBrmSceneParamMap turn stored field rows into parameter ids built
 * from "p" or "pl" plus the field id, resolving base-data and combo properties through
 * getFieldDynamicProperty. getDisplayList groups filter parameters by the field type of the stored
 * rows. The only instance state is the FieldDefineService used for field trees and data-source
 * lists.
 */
package kd.hr.hrcs.bussiness.service.label;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.hr.filter.control.HRFilter;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.form.container.Tab;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.label.LabelJoinEntityCommonBo;

/**
 * Apart from the static tab keys and doStepAction, every method works on label-object rows or BOs,
 * so the wizard's tab navigation needs no instance.
 */
public class LabelService {
    /**
     * 日志
     */
    private static final Log LOGGER = LogFactory.getLog(LabelService.class);

    /**
     * 字段定义服务
     */
    private final FieldDefineService fieldDefineService = new FieldDefineService();

    /**
     * 向导步骤面板中标签页的key
     */
    public static final String TAB_PAGE_AP = "tabpageap";
    /**
     * Together with TAB_PAGE_AP these keys give the fixed step order AP, AP1, AP2 that
     * doStepAction walks one step at a time.
     */
    public static final String TAB_PAGE_AP1 = "tabpageap1";
    public static final String TAB_PAGE_AP2 = "tabpageap2";

    /**
     * 标签向导步骤切换处理
     *
     * @param tab       标签页容器
     * @param isForward 是否向前切换
     * @return 切换后的标签页key
     */
    public static String doStepAction(Tab tab, boolean isForward) {
        String currentTab = tab.getCurrentTab();

        String nextTab;
        // Forward: the first page leads to the second, and any other key, including the last page
        // itself or an unknown key, leads to the last page, so moving forward from the last page
        // keeps it active.
        if (isForward) {
            if (TAB_PAGE_AP.equals(currentTab)) {
                nextTab = TAB_PAGE_AP1;
            } else {
                nextTab = TAB_PAGE_AP2;
            }
        } else {
            // Backward mirrors this: the last page leads to the middle one and every other key
            // leads to the first page, so going back from the first page keeps it active.
            if (TAB_PAGE_AP2.equals(currentTab)) {
                nextTab = TAB_PAGE_AP1;
            } else {
                nextTab = TAB_PAGE_AP;
            }
        }
        // The tab is activated before the key is returned, so the returned key always names the
        // page now shown.
        tab.activeTab(nextTab);
        return nextTab;
    }

    /**
     * 校验标签策略是否已经存在
     *
     * @param lblId    标签ID
     * @param lblObjId 标签对象ID
     * @return result: true 已存在, false 不存在
     */
    public boolean validateDuplicate(Long lblId, Long lblObjId) {
        // True means a strategy row already binds this label to this label object; both conditions
        // are passed as the filters of one existence query.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_lblstrategy");
        return serviceHelper.isExists(new QFilter[]{
                new QFilter("label.id", "=", lblId),
                new QFilter("labelobject.id", "=", lblObjId)});
    }

    /**
     * 根据实体标识符和字段路径返回字段动态属性
     *
     * @param entityNumber 实体标识符
     * @param fieldPath    字段路径
     * @return 字段属性
     */
    public DynamicProperty getFieldDynamicProperty(String entityNumber, String fieldPath) {
        // A path without a dot names a field directly on the entity, which is where the recursion
        // ends.
        int index = fieldPath.indexOf(".");
        if (index == -1) {
            return LabelObjectServiceHelper.getProperty(entityNumber, fieldPath);
        }

        int entityNumIndex = fieldPath.indexOf(entityNumber);
        if (entityNumIndex != -1) {
            fieldPath = fieldPath.substring(entityNumIndex + 1);
        }
        // Otherwise the first segment is resolved on the current entity and the rest of the path
        // goes into the recursive call below; e.g. with an entity number that does not occur in
        // the path, "dept.org.name", where dept is a base-data property, switches to dept's base
        // entity and recurses with "org.name".
        int dotIndex = fieldPath.indexOf(".");
        if (dotIndex != -1) {
            DynamicProperty fieldDynamicProperty =
                    LabelObjectServiceHelper.getProperty(entityNumber, fieldPath.substring(0, dotIndex));
            fieldPath = fieldPath.substring(dotIndex + 1);
            // Only base-data segments move the lookup to another entity; for any other property
            // the remaining path is looked up on the same entity.
            if (fieldDynamicProperty instanceof BasedataProp) {
                entityNumber = ((BasedataProp) fieldDynamicProperty).getBaseEntityId();
                int restDotIndex = fieldPath.indexOf(".");
                // A single trailing id, number or name after a base-data segment returns the
                // base-data property itself rather than the inner field, so "dept.name" yields
                // dept; convertToRuleCondition and buildBrmSceneParamMap cast this result to
                // BasedataProp to read its base entity.
                if (restDotIndex == -1 && (("id".equals(fieldPath)) || "number".equals(fieldPath) || "name".equals(fieldPath))) {
                    return fieldDynamicProperty;
                }
            }
        }

        // Each pass either drops at least the leading segment or leaves a dot-free path, so the
        // recursion always reaches the direct lookup above.
        return getFieldDynamicProperty(entityNumber, fieldPath);
    }

    /**
     * 基础资料ID处理
     *
     * @param ids          基础资料ID值
     * @param entityNumber 实体编码
     * @return 转换后的基础资料ID
     */
    public List<Object> getBaseDataIds(String[] ids, String entityNumber) {
        List<Object> idList = Lists.newArrayListWithExpectedSize(10);
        // The entity's primary-key type decides the element type: for a long key each string is
        // parsed, so ["12","34"] becomes [12L, 34L] and a non-numeric string throws
        // NumberFormatException; for any other key type the strings are added unchanged.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        String name = dataEntityType.getPrimaryKey().getPropertyType().getName();
        // The type name is compared, so both the boxed and the primitive long key count as
        // numeric.
        if ("java.lang.Long".equals(name) || "long".equals(name)) {
            for (String baseDataId : ids) {
                idList.add(Long.parseLong(baseDataId));
            }
        } else {
            idList.addAll(Arrays.asList(ids));
        }
        return idList;
    }

    /**
     * 实体和字段管理信息的维护
     *
     * @param lblObjId             标签对象标识符
     * @param joinEntityCommonBoList 实体管理信息
     * @param queryFieldCommonBoList 字段管理信息
     */
    public void saveEntityAndField(Long lblObjId, List<LabelJoinEntityCommonBo> joinEntityCommonBoList,
                                   List<QueryFieldCommonBo> queryFieldCommonBoList) {
        // Synchronises the stored rows of one label object with the submitted BOs: rows whose id
        // is submitted are updated, BOs without id become new rows, and stored entities, relations
        // and fields left out of the submission are deleted at the end.
        HRBaseServiceHelper joinEntityHelper = new HRBaseServiceHelper("hrcs_lbljoinentity");
        HRBaseServiceHelper relationHelper = new HRBaseServiceHelper("hrcs_lblentityrelation");

        // 需要保留的实体
        List<Long> entityIdList = joinEntityCommonBoList.stream()
                .filter(joinEntityCommonBo -> !HRStringUtils.isEmpty(joinEntityCommonBo.getId()))
                .map(joinEntityCommonBo -> Long.parseLong(joinEntityCommonBo.getId()))
                .collect(Collectors.toList());
        // Existing join-entity rows keyed by id; a stored entity whose id is not among the
        // submitted non-empty ids is queued for deletion below.
        DynamicObject[] entityData = LabelObjectServiceHelper.getJoinEntities(lblObjId);
        Map<Long, DynamicObject> entityDataMap = Arrays.stream(entityData)
                .collect(Collectors.toMap(data -> data.getLong("id"), data -> data));

        // 需要删除的实体
        List<Long> deleteEntityIdList = Lists.newArrayListWithExpectedSize(entityDataMap.size());
        entityDataMap.forEach((key, value) -> {
            if (!entityIdList.contains(key)) {
                deleteEntityIdList.add(key);
            }
        });

        // 需要删除的字段
        List<String> fieldAliasList = queryFieldCommonBoList.stream()
                .map(QueryFieldCommonBo::getFieldAlias)
                .collect(Collectors.toList());
        // Stored fields are matched by field alias, not id; Collectors.toMap throws
        // IllegalStateException if two stored fields of the label object share an alias, so
        // aliases must stay unique per label object.
        DynamicObject[] fieldData = LabelObjectServiceHelper.getFields(lblObjId);
        Map<String, DynamicObject> fieldDataMap = Arrays.stream(fieldData)
                .collect(Collectors.toMap(data -> data.getString("fieldalias"), data -> data));
        List<Long> deleteFieldIdList = Lists.newArrayListWithExpectedSize(entityDataMap.size());
        // A stored field is deleted when its alias is absent from the submitted list; a submitted
        // alias that matches keeps and updates that row below.
        fieldDataMap.forEach((key, value) -> {
            if (!fieldAliasList.contains(key)) {
                deleteFieldIdList.add(value.getLong("id"));
            }
        });

        // Stored relations keyed by id; the keys left after removing every submitted relation id
        // are the relations deleted at the end.
        DynamicObject[] relData = LabelObjectServiceHelper.getEntityRelation(lblObjId);
        Map<Long, DynamicObject> relDataMap = Arrays.stream(relData)
                .collect(Collectors.toMap(data -> data.getLong("id"), data -> data));

        // Existing rows go into these update collections and brand-new rows into joinDynCol and
        // relationDynCol, so the two groups are saved separately after the loop.
        DynamicObjectCollection updateJoinDynCol = new DynamicObjectCollection();
        DynamicObjectCollection updateRelationDynCol = new DynamicObjectCollection();

        // 字段存储
        List<DynamicObject> filedList = Lists.newArrayListWithExpectedSize(queryFieldCommonBoList.size());
        // 待更新的关系id
        List<Long> updateIdList = Lists.newArrayListWithExpectedSize(relDataMap.size());

        // Maps each entity alias to its row id, existing or newly generated, so relations can name
        // their entities by alias.
        Map<String, Long> entityIdMap = Maps.newHashMapWithExpectedSize(joinEntityCommonBoList.size());
        // Counting the BOs without id first lets one genLongIds call reserve exactly as many ids
        // as there are new entities.
        int emptyCount = 0;
        for (LabelJoinEntityCommonBo entityCommonBo : joinEntityCommonBoList) {
            if (HRStringUtils.isEmpty(entityCommonBo.getId())) {
                emptyCount++;
            }
        }

        // 创建添加使用集合
        DynamicObjectCollection joinDynCol = new DynamicObjectCollection();
        DynamicObjectCollection relationDynCol = new DynamicObjectCollection();
        // 获取id
        long[] ids = ORM.create().genLongIds("hrcs_lbljoinentity", emptyCount);
        // The counter is reset and reused as the cursor into ids, so the n-th new entity in list
        // order gets ids[n].
        emptyCount = 0;
        for (LabelJoinEntityCommonBo entityCommonBo : joinEntityCommonBoList) {
            // Existing rows are taken from the stored map so columns the BO does not carry are
            // kept; setEntityValueByBo then overwrites the BO-backed columns on new and existing
            // rows alike.
            DynamicObject joinDyn = HRStringUtils.isEmpty(entityCommonBo.getId()) ?
                    null : entityDataMap.get(Long.parseLong(entityCommonBo.getId()));
            long id;
            if (joinDyn == null) {
                // 如果没有数据，创建一个空对象
                joinDyn = joinEntityHelper.generateEmptyDynamicObject();
                // 获取主键id
                id = ids[emptyCount];
                // The id is set explicitly because setEntityValueByBo never writes it, and
                // relations built in this same pass need the id before anything is saved.
                joinDyn.set("id", id);
                joinDynCol.add(joinDyn);
                emptyCount++;
            } else {
                // 如果实体信息已经存在，则更新
                id = joinDyn.getLong("id");
                updateJoinDynCol.add(joinDyn);
            }
            // Registered before the relation is built, so a relation may name the current entity
            // or any entity earlier in the list; an alias not yet registered resolves to null.
            entityIdMap.put(entityCommonBo.getEntityAlias(), id);
            // 通过BO对实体数据进行赋值
            setEntityValueByBo(lblObjId, joinDyn, entityCommonBo);

            EntityRelationCommonBo entityRelation = entityCommonBo.getEntityRelation();
            // Only a BO carrying a relation gets a relation row; a stored relation whose id no BO
            // submits is deleted at the end.
            if (entityRelation != null) {
                String relIdStr = entityRelation.getId();
                DynamicObject relDyn;
                // A relation with an id reuses the stored row and records the id so the clean-up
                // below keeps it; one without id becomes a new row.
                if (!HRStringUtils.isEmpty(relIdStr)) {
                    long relId = Long.parseLong(relIdStr);
                    relDyn = relDataMap.get(relId);
                    updateRelationDynCol.add(relDyn);
                    updateIdList.add(relId);
                } else {
                    // 关系不存在，添加新关系
                    relDyn = relationHelper.generateEmptyDynamicObject();
                    relationDynCol.add(relDyn);
                }
                // Both sides are resolved by alias through entityIdMap, which is why it must
                // already hold them at this point in the list.
                Long entityId = entityIdMap.get(entityRelation.getEntityAlias());
                Long joinEntityId = entityIdMap.get(entityRelation.getJoinEntityAlias());
                // 通过bo设置关系数据
                setRelValueByBo(relDyn, lblObjId, entityId, joinEntityId, entityRelation);
            }
        }

        // 保存字段
        HRBaseServiceHelper fieldHelper = new HRBaseServiceHelper("hrcs_lblobjectfield");
        // Fields with an empty alias are skipped and neither saved nor updated.
        queryFieldCommonBoList.forEach(queryFieldCommonBo -> {
            if (!HRStringUtils.isEmpty(queryFieldCommonBo.getFieldAlias())) {
                DynamicObject field = fieldDataMap.get(queryFieldCommonBo.getFieldAlias());
                // An alias not stored yet gets a fresh row; a stored alias reuses its row, so its
                // id is kept and only the columns below change.
                if (field == null) {
                    field = fieldHelper.generateEmptyDynamicObject();
                }
                field.set("entitynumber", queryFieldCommonBo.getEntityNumber());
                field.set("fieldname", queryFieldCommonBo.getFieldName());
                field.set("valuetype", queryFieldCommonBo.getValueType());
                field.set("fieldalias", queryFieldCommonBo.getFieldAlias());
                field.set("fieldpath", queryFieldCommonBo.getFieldPath());
                field.set("complextype", queryFieldCommonBo.getComplexType());
                field.set("controltype", queryFieldCommonBo.getControlType());
                field.set("labelobjectid", lblObjId);
                filedList.add(field);
            }
        });

        // New rows are saved first, entities before relations, since new relations point at the
        // freshly generated entity ids; updated rows follow.
        joinEntityHelper.save(joinDynCol);
        relationHelper.save(relationDynCol);
        // All submitted fields, new and reused, are saved together in one batch.
        ObjectFieldServiceHelper.saveBatchFields(filedList);

        joinEntityHelper.save(updateJoinDynCol);
        relationHelper.save(updateRelationDynCol);
        // 删除多余的关系
        Set<Long> oldRelIdSet = relDataMap.keySet();
        // keySet is a live view, so removeAll also drops those entries from relDataMap; what
        // remains are stored relations no submitted BO kept, and they are deleted.
        oldRelIdSet.removeAll(updateIdList);
        relationHelper.delete(oldRelIdSet.toArray());

        // 删除多余的实体和字段
        joinEntityHelper.delete(deleteEntityIdList.toArray());
        // Both lists hold ids computed before the loop from the stored rows missing in the
        // submission, so no row saved above is among them.
        fieldHelper.delete(deleteFieldIdList.toArray());
    }

    /**
     * 存储主标签对象实体及其与主实体的关系
     *
     * @param lblObjId            标签对象id
     * @param entityCommonBo      主实体的BO
     * @param relationCommonBo    实体关系的BO
     */
    public void saveMainLblObjRel(Long lblObjId, LabelJoinEntityCommonBo entityCommonBo,
                                  EntityRelationCommonBo relationCommonBo) {
        // Ensures the label object has a join-entity row for the given BO and a relation linking
        // it to the stored entity of type "main"; an existing entity row is reused as is, and only
        // a missing one is written from the BO.
        HRBaseServiceHelper joinEntityHelper = new HRBaseServiceHelper("hrcs_lbljoinentity");
        HRBaseServiceHelper relationHelper = new HRBaseServiceHelper("hrcs_lblentityrelation");

        DynamicObject[] entityData = LabelObjectServiceHelper.getJoinEntities(lblObjId);
        DynamicObject[] relData = LabelObjectServiceHelper.getEntityRelation(lblObjId);

        DynamicObject mainLblObjEntity = null;
        Long mainEntityId = null;
        // Both checks run over every row without stopping, so if several rows share the alias or
        // the type "main", the last one found wins.
        for (DynamicObject entityDatum : entityData) {
            if (Objects.equals(entityCommonBo.getEntityAlias(), entityDatum.getString("entityalias"))) {
                mainLblObjEntity = entityDatum;
            }
            if ("main".equals(entityDatum.getString("type"))) {
                mainEntityId = entityDatum.getLong("id");
            }
        }

        long entityId;
        // A new entity row gets its id up front and is saved at once, so the relation below points
        // at an id that already exists.
        if (mainLblObjEntity == null) {
            mainLblObjEntity = joinEntityHelper.generateEmptyDynamicObject();
            // 设置id
            entityId = ORM.create().genLongId("hrcs_lbljoinentity");
            mainLblObjEntity.set("id", entityId);
            setEntityValueByBo(lblObjId, mainLblObjEntity, entityCommonBo);

            joinEntityHelper.saveOne(mainLblObjEntity);
        } else {
            // An existing row is not updated from the BO; only its id is used.
            entityId = mainLblObjEntity.getLong("id");
        }

        DynamicObject mainLblObjRel = null;
        // The relation is found by comparing the BO's entity id with the stored entityid value as
        // strings, stopping at the first match; no match creates a new relation row.
        for (DynamicObject relDatum : relData) {
            if (Objects.equals(relationCommonBo.getEntityId(), relDatum.getString("entityid"))) {
                mainLblObjRel = relDatum;
                break;
            }
        }
        if (mainLblObjRel == null) {
            mainLblObjRel = relationHelper.generateEmptyDynamicObject();
        }

        // 将bo数据设置到DynamicObject中
        setRelValueByBo(mainLblObjRel, lblObjId, entityId, mainEntityId, relationCommonBo);
        // 保存关系
        relationHelper.saveOne(mainLblObjRel);
    }

    /**
     * 传递到前台的数据
     *
     * @param lblObjId 标签对象id
     * @return 参数数据map
     */
    public Map<String, Object> getControlData(Long lblObjId, boolean isLock) {
        // Every call fills the same keys except mainBo; for a null or zero id the entity, field
        // and key lists are empty and both main entries are null, while the data-source tree and
        // entity list are still loaded.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);

        // 主实体
        JoinEntityCommonBo mainLblObj = null;
        List<JoinEntityCommonBo> joinEntityCommonBoList;
        List<FieldTreeNode> fieldTreeNodeList;
        List<String> selectedFieldKeys;
        List<QueryFieldCommonBo> queryFieldCommonBoList;

        EntityRelationCommonBo mainLblObjRel = null;
        if (lblObjId == null || 0 == lblObjId) {
            // 如果为空，说明没有数据，传空标签对象
            joinEntityCommonBoList = Collections.emptyList();
            fieldTreeNodeList = Collections.emptyList();
            selectedFieldKeys = Collections.emptyList();
            queryFieldCommonBoList = Collections.emptyList();
        } else {
            // 获取已添加的实体
            DynamicObject[] joinEntities = LabelObjectServiceHelper.getJoinEntities(lblObjId);
            // 获取已添加的实体之间关系
            DynamicObject[] entityRelations = LabelObjectServiceHelper.getEntityRelation(lblObjId);
            // Relations are keyed by the alias of their joined entity, so each entity below finds
            // the relation in which it is the joined side; if two relations join the same alias,
            // the later one replaces the earlier.
            Map<String, DynamicObject> groupMap = Maps.newHashMapWithExpectedSize(entityRelations.length);
            for (DynamicObject entityRelation : entityRelations) {
                groupMap.put(entityRelation.getString("joinentityid.entityalias"), entityRelation);
            }

            joinEntityCommonBoList = Lists.newArrayListWithExpectedSize(joinEntities.length);
            DynamicObject rel;
            for (DynamicObject joinEntity : joinEntities) {
                String entityIdStr = String.valueOf(joinEntity.getLong("id"));
                String entityNumber = joinEntity.getString("entitynumber");
                String entityAlias = joinEntity.getString("entityalias");
                String type = joinEntity.getString("type");
                // 实体构造
                JoinEntityCommonBo joinEntityCommonBo = buildEntityBo(joinEntity);
                // 构造关系
                rel = groupMap.get(entityAlias);
                // The relation BO takes its entity side from the stored relation and its joined
                // side from the current entity row.
                if (rel != null) {
                    EntityRelationCommonBo entityRelationCommonBo = new EntityRelationCommonBo();
                    // 关系的关联实体的alias，number数据和id
                    entityRelationCommonBo.setEntityAlias(rel.getString("entityid.entityalias"));
                    entityRelationCommonBo.setEntityId(String.valueOf(rel.getLong("entityid.id")));
                    entityRelationCommonBo.setEntityNumber(rel.getString("entityid.entitynumber"));
                    entityRelationCommonBo.setId(String.valueOf(rel.getLong("id")));
                    // 关联的实体的数据
                    entityRelationCommonBo.setJoinEntityAlias(entityAlias);
                    entityRelationCommonBo.setJoinEntityId(entityIdStr);
                    entityRelationCommonBo.setJoinEntityNumber(entityNumber);
                    entityRelationCommonBo.setJoinType(rel.getString("jointype"));

                    // 处理条件数据
                    DynamicObjectCollection joinConditions = rel.getDynamicObjectCollection("joinconditions");
                    List<JoinConditionBo> joinConditionBoList =
                            Lists.newArrayListWithExpectedSize(joinConditions.size());
                    JoinConditionBo joinConditionBo;
                    for (DynamicObject joinCondition : joinConditions) {
                        joinConditionBo = new JoinConditionBo();
                        joinConditionBo.setId(String.valueOf(joinCondition.getLong("id")));
                        joinConditionBo.setCompareType(joinCondition.getString("comparetype"));
                        joinConditionBo.setLeftProp(joinCondition.getString("leftprop"));
                        joinConditionBo.setLogicType(joinCondition.getString("logictype"));
                        joinConditionBo.setRightProp(joinCondition.getString("rightprop"));
                        joinConditionBo.setRightPropType(joinCondition.getString("rightproptype"));
                        joinConditionBo.setRightPropVal(joinCondition.getString("rightpropval"));
                        joinConditionBoList.add(joinConditionBo);
                    }
                    entityRelationCommonBo.setConditions(joinConditionBoList);

                    // A relation whose joined entity has type "main" is returned on its own as
                    // mainLabelObjRel instead of being attached to the entity BO; if several
                    // match, the last processed is kept.
                    if ("main".equals(type)) {
                        // 如果实体是主实体，则关系作为主标签对象的关系
                        mainLblObjRel = entityRelationCommonBo;
                    } else {
                        // 将关系数据放到子实体数据之下
                        joinEntityCommonBo.setEntityRelation(entityRelationCommonBo);
                    }
                }

                // The entity flagged ismainbo is returned separately as mainLabelObj and left out
                // of entityNodes and of the field-tree build below.
                boolean isMainObj = joinEntity.getBoolean("ismainbo");
                if (isMainObj) {
                    mainLblObj = joinEntityCommonBo;
                } else {
                    joinEntityCommonBoList.add(joinEntityCommonBo);
                }

                // 将主实体数据放到map中
                if ("main".equals(joinEntity.getString("type"))) {
                    // Entities of type "main" are also exposed under mainBo; this is independent
                    // of the ismainbo flag, so one BO can appear in two places.
                    map.put("mainBo", joinEntityCommonBo);
                }
            }

            // The field BOs are then keyed by alias for the tree walk; duplicate stored aliases
            // make Collectors.toMap throw IllegalStateException.
            queryFieldCommonBoList = getQueryFieldCommonBoList(lblObjId);
            // 已选择的字段
            Map<String, QueryFieldCommonBo> queryFieldCommonBoMap = queryFieldCommonBoList.stream()
                    .collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias, queryFieldCommonBo -> queryFieldCommonBo));

            // Entities are sorted by their stored index before the field tree is built, so the
            // tree follows the saved entity order.
            joinEntityCommonBoList.sort(Comparator.comparing(JoinEntityCommonBo::getIndex));
            fieldTreeNodeList = fieldDefineService.getEntityAllFields(joinEntityCommonBoList, queryFieldCommonBoList, isLock);
            selectedFieldKeys = Lists.newArrayListWithExpectedSize(fieldTreeNodeList.size());
            // The map holds the same BO objects as queryFieldCommonBoList, so the control types
            // copied from the tree here also show in the returned list.
            handleFieldTreeNode(selectedFieldKeys, fieldTreeNodeList, queryFieldCommonBoMap);
        }

        List<DataSourceCloudBo> dataSourceTree = fieldDefineService.getDataSourceTree();
        map.put("entityNodes", joinEntityCommonBoList);
        map.put("clouds", dataSourceTree);
        map.put("entities", fieldDefineService.getAllEntities(dataSourceTree));
        map.put("fieldTreeNode", fieldTreeNodeList);
        map.put("selectedFieldKeys", selectedFieldKeys);
        map.put("method", "init");

        // 报表过滤字段区分
        map.put("isReport", false);
        // 将主实体对应关系放到map中
        map.put("mainLabelObjRel", mainLblObjRel);
        // 将主实体放到map中
        map.put("mainLabelObj", mainLblObj);
        map.put("queryFieldCommonBoList", queryFieldCommonBoList);
        return map;
    }

    /**
     * 将字段treeNode转换为对应的BO，字段处理
     *
     * @param fieldTreeNodeStr 树结构JSON串
     * @return 字段BO
     */
    public List<QueryFieldCommonBo> convertToBo(String fieldTreeNodeStr) {
        // Parses the front-end JSON array into tree nodes, converts them into field BOs and only
        // then fills in each BO's control type, since that step works on the converted BOs.
        List<FieldTreeNode> fieldTreeNodeList = JSON.parseArray(fieldTreeNodeStr, FieldTreeNode.class);
        List<QueryFieldCommonBo> queryFieldCommonBoList = ConvertFieldService.convertToBO(fieldTreeNodeList);
        AnalyseObjectUtil.setFieldControlType(queryFieldCommonBoList);
        return queryFieldCommonBoList;
    }

    /**
     * 基础资料数据处理数据
     *
     * @param queryFieldCommonBoList 字段BO
     */
    public void setBaseDataNum(List<QueryFieldCommonBo> queryFieldCommonBoList) {
        // One MainEntityTypeUtil serves every field in the loop; only fields whose complex type is
        // base data get a base-data number, the rest are left unchanged.
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        for (QueryFieldCommonBo queryFieldCommonBo : queryFieldCommonBoList) {
            if (AnalyseObjectUtil.isBaseDataType(queryFieldCommonBo.getComplexType())) {
                queryFieldCommonBo.setBaseDataNum(AnalyseObjectUtil.parseFieldAliasGetBaseDataNum(queryFieldCommonBo.getEntityNumber(),
                        queryFieldCommonBo.getFieldAlias(), mainEntityTypeUtil));
            }
        }
    }

    /**
     * 根据标签对象id生成字段BO
     *
     * @param lblObjId 标签对象id
     * @return 字段BO集合
     */
    public List<QueryFieldCommonBo> getQueryFieldCommonBoList(Long lblObjId) {
        // One BO per stored field row, in the order the rows are returned; the entity display name
        // is read from metadata for each row.
        DynamicObject[] fields = LabelObjectServiceHelper.getFields(lblObjId);
        List<QueryFieldCommonBo> queryFieldCommonBoList = Lists.newArrayListWithCapacity(fields.length);
        String entityNumber;
        QueryFieldCommonBo queryFieldCommonBo;
        // 将DynamicObject数据转化为BO
        for (DynamicObject field : fields) {
            entityNumber = field.getString("entitynumber");
            queryFieldCommonBo = new QueryFieldCommonBo();
            // The field name is stored as a multilingual value; the cast lets AnalyseObjectUtil
            // pick the text to show.
            OrmLocaleValue fieldName = (OrmLocaleValue) field.getLocaleString("fieldname");
            queryFieldCommonBo.setFieldName(AnalyseObjectUtil.getLocaleString(fieldName));
            queryFieldCommonBo.setEntityName(MetadataServiceHelper.getDataEntityType(entityNumber).getDisplayName().getLocaleValue());
            queryFieldCommonBo.setFieldPath(field.getString("fieldpath"));
            queryFieldCommonBo.setEntityNumber(entityNumber);
            queryFieldCommonBo.setComplexType(field.getString("complextype"));
            queryFieldCommonBo.setFieldAlias(field.getString("fieldalias"));
            queryFieldCommonBo.setValueType(field.getString("valuetype"));
            queryFieldCommonBo.setId(String.valueOf(field.getLong("id")));
            queryFieldCommonBo.setControlType(field.getString("controltype"));
            queryFieldCommonBoList.add(queryFieldCommonBo);
        }

        return queryFieldCommonBoList;
    }

    private String getFilterFieldParamId(DynamicObject field) {
        // Builds the filter parameter id of a stored field for matching against filter parameter
        // ids; a null row or a null entity number, alias or path yields the empty string, so all
        // such rows share the "" key.
        String result = "";
        if(field != null && field.getString("entitynumber") != null && field.getString("fieldalias") != null && field.getString("fieldpath") != null) {
            // When the alias or the path starts with the entity number, the id is the alias's
            // first segment plus the path: entity "emp", alias "emp.age", path "age" gives
            // "emp.age".
            if(field.getString("fieldalias").startsWith(field.getString("entitynumber")) || field.getString("fieldpath").startsWith(field.getString("entitynumber"))) {
                String[] splits = field.getString("fieldalias").split("\\.");
                result = splits[0]+"."+field.getString("fieldpath");
            }
            else {
                // Otherwise the entity number is repeated and the alias appended: entity "emp",
                // alias "age" gives "emp.emp.age".
                result = field.getString("entitynumber")+"."+field.getString("entitynumber")+"."+field.getString("fieldalias");
            }
        }
        return result;
    }

    /**
     * 获取返回页面接参数
     *
     * @param paramList 参数数据
     * @param lblObjId  标签对象id
     * @return 按标签分类归组后的参数
     */
    public List<Map<String, String>> getDisplayList(List<Map<String, String>> paramList, Long lblObjId) {
        // Regroups filter parameters by the field type of the stored fields: the result holds one
        // entry per field type name, with "text" set to that name and "children" to a JSON array
        // string of the matching parameter objects.
        List<Map<String, String>> displayList = new ArrayList<>(10);
        // 查询字段数据
        DynamicObject[] fields = LabelObjectServiceHelper.getFields(lblObjId);
        // 存储参数id -> 标签分类
        Map<String, String> fieldTypeMap = new HashMap<>(16);
        // 存储标签分类 -> 参数id json字符串
        Map<String, JSONArray> groupMap = new LinkedHashMap<>(16);
        // groupMap is a LinkedHashMap filled in field order, so groups keep the order of the first
        // field of each type, and a type appears even when no parameter matches it.
        for (DynamicObject field : fields) {
            fieldTypeMap.put(getFilterFieldParamId(field), field.getString("fieldtypeid.name"));
            if (!groupMap.containsKey(field.getString("fieldtypeid.name"))) {
                groupMap.put(field.getString("fieldtypeid.name"), new JSONArray());
            }
        }
        // 标签参数按照标签分类归组
        for (Map<String, String> paramMap : paramList) {
            // Only the children of each parameter entry are used; a child joins a group when its
            // id equals a stored field's parameter id, e.g. fields "emp.age" of type T1 and
            // "emp.emp.job" of type T2 with child ids ["emp.age", "x"] give T1 with one child, T2
            // empty and "x" dropped.
            if (HRStringUtils.isNotEmpty(paramMap.get("children"))) {
                JSONArray jsonArray = JSONArray.parseArray(paramMap.get("children"));
                for (int idx = 0; idx < jsonArray.size(); idx++) {
                    String paramId = jsonArray.getJSONObject(idx).getString("id");
                    if (fieldTypeMap.get(paramId) != null && groupMap.get(fieldTypeMap.get(paramId)) != null) {
                        groupMap.get(fieldTypeMap.get(paramId)).add(jsonArray.getJSONObject(idx));
                    }
                }
            }
        }

        for (Map.Entry<String, JSONArray> entry : groupMap.entrySet()) {
            Map<String, String> groupItem = new HashMap<>();
            groupItem.put("text", entry.getKey());
            groupItem.put("children", entry.getValue().toJSONString());
            displayList.add(groupItem);
        }
        return displayList;
    }

    public Map<String, Object> getDragEntityResult(JoinEntityCommonBo entityBO, JoinEntityCommonBo relEntityBO){
        // Builds the field subtree for a dragged entity, treating it as main when its type is
        // "main"; with a related entity given, a relation with that entity on the entity side, the
        // dragged one on the joined side and join type "none" is attached to entityBO itself,
        // which the result returns under entityNode.
        String entityAlias = entityBO.getEntityAlias();
        String type = entityBO.getType();
        String entityNumber = entityBO.getEntityNumber();
        FieldTreeNode entityFiledBo = fieldDefineService.getEntityFiledBo(entityNumber, entityAlias, "main".equals(type), null);
        if(null != relEntityBO){
            EntityRelationCommonBo entityRelationCommonBo = new EntityRelationCommonBo();
            entityRelationCommonBo.setEntityNumber(relEntityBO.getEntityNumber());
            entityRelationCommonBo.setEntityAlias(relEntityBO.getEntityAlias());
            entityRelationCommonBo.setJoinEntityNumber(entityNumber);
            entityRelationCommonBo.setJoinEntityAlias(entityAlias);
            entityRelationCommonBo.setJoinType("none");
            entityBO.setEntityRelation(entityRelationCommonBo);
        }
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(16);
        resultMap.put("fieldTreeNode", entityFiledBo);
        resultMap.put("entityNode", entityBO);
        resultMap.put("method","addEntity");
        return resultMap;
    }

    /**
     * 判断标签对象是否被引用
     * @param lblObjId 标签对象id
     * @return result: true 没有引用，false 已被引用
     */
    public boolean validateRef(Long lblObjId) {
        // 判断是否有服务所引用
        boolean lblRelies = LabelObjectServiceHelper.isLblRel(Lists.newArrayList(lblObjId));

        // 判断是否被策略所引用
        boolean lblStrategies = LabelObjectServiceHelper.getLblStrategy(Lists.newArrayList(lblObjId));

        // 判断是否被场景所引用
        boolean lblScene = LabelObjectServiceHelper.getLblScene(lblObjId);
        // The object counts as unreferenced only when none of the three checks reports a
        // reference; any single reference makes the result false.
        return !(lblRelies || lblStrategies || lblScene);
    }

    public boolean validateConfigRef(Long lblObjId) {
        // True when the label object has no config row, false as soon as one exists.
        DynamicObject lblObjConfig = LabelObjectServiceHelper.getLblObjConfig(lblObjId);
        return lblObjConfig == null;
    }

    /**
     * 填充过滤参数并回写过滤器控件数据
     * @param paramList 参数数据
     * @param hrFilter 过滤器
     * @param condition 过滤器控件值对象信息
     */
    public void fillFilterParam(List<Map<String, String>> paramList, HRFilter hrFilter, String condition) {
        // 将hrfilter参数填充好，回写控件数据更新页面
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(4);
        // The control receives the parameter list and the condition together; onlyUpdateWeb is
        // passed as the string "true".
        data.put("param", paramList);
        data.put("value", condition);
        data.put("onlyUpdateWeb", "true");
        hrFilter.updateControlData(data);
    }

    /**
     * 将filter hrfilter数据转化为rulecondition
     * @param hrFilterConditionMap hrFilter 编辑后的数据
     * @param fields 字段数据
     * @return 转化后的条件及过滤字段id set
     */
    public Map<String, Object> convertToRuleCondition(Map<String, String> hrFilterConditionMap,
                                                      DynamicObject[] fields) {
        // Rewrites each filter condition so its param names a stored field as a rule parameter;
        // the result holds "condition", the same keys mapped to the re-serialised JSON, and
        // "conditionField", the ids of every field that matched.
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(hrFilterConditionMap.size());
        Map<String, String> convertedConditionMap = Maps.newHashMapWithExpectedSize(hrFilterConditionMap.size());
        // 过滤字段的id
        Set<Long> selectedFieldSet = Sets.newHashSetWithExpectedSize(hrFilterConditionMap.size());
        // 需要将hrfilter中的字段转化为ruleCondition
        hrFilterConditionMap.forEach((key, value) -> {
            // Each value is a JSON object whose conditionList entries are edited in place, so
            // serialising conditionMap afterwards carries the new params.
            Map<String, Object> conditionMap = SerializationUtils.fromJsonString(value, Map.class);
            List<Map<String, Object>> conditionList = (List<Map<String, Object>>) conditionMap.get("conditionList");
            conditionList.forEach(paramMap -> {
                String param = (String) paramMap.get("param");
                String fieldPath;
                String entityNumber;
                String fieldAlias;
                String id = "";
                String compareParam;
                String complexType;
                for (DynamicObject field : fields) {
                    fieldPath = field.getString("fieldpath");
                    entityNumber = field.getString("entitynumber");
                    fieldAlias = field.getString("fieldalias");
                    complexType = field.getString("complextype");
                    // The compare key mirrors the filter's param naming: with entity "emp", path
                    // "age" gives "emp.emp.age", and path "emp.age" with alias "emp.age" gives the
                    // same "emp.emp.age".
                    if (fieldPath.startsWith(entityNumber)) {
                        compareParam = fieldAlias.split("\\.")[0] + "." + fieldPath;
                    } else {
                        compareParam = entityNumber + "." + entityNumber + "." + fieldPath;
                    }

                    // Fields are scanned in order and the first whose key equals the param is
                    // used.
                    if (!Objects.equals(param, compareParam)) {
                        continue;
                    }

                    // A base-data field reached through .number or .name is mapped to the id of
                    // its base entity, so field 1001 gives "p1001.<base entity>.id"; any other
                    // match gives "p1001". The base entity comes from the base-data property
                    // getFieldDynamicProperty returns for such paths.
                    if (AnalyseObjectUtil.isBaseDataType(complexType) &&
                            (fieldPath.endsWith(".number") || fieldPath.endsWith(".name"))) {
                        DynamicProperty fieldDynamicProperty = getFieldDynamicProperty(entityNumber, fieldPath);
                        String baseDataNum = ((BasedataProp) fieldDynamicProperty).getBaseEntityId();
                        id = "p" + field.getLong("id") + '.' + baseDataNum + '.' + "id";
                    } else {
                        id = "p" + field.getLong("id");
                    }
                    // Enum parameters are handed on as string parameters.
                    if ("enum".equals(paramMap.get("paramType"))) {
                        paramMap.put("paramType", "string");
                    }
                    selectedFieldSet.add(field.getLong("id"));
                    break;
                }
                // The param is always overwritten; when no field matches it becomes the empty
                // string and no field id is recorded.
                paramMap.put("param", id);
            });
            convertedConditionMap.put(key, SerializationUtils.toJsonString(conditionMap));
        });
        resultMap.put("condition", convertedConditionMap);
        resultMap.put("conditionField", selectedFieldSet);
        return resultMap;
    }

    /**
     * 获取频率数据
     * @return 频率数据
     */
    public List<Map<String, Object>> getFrequencyData() {
        // Returns the fixed frequency choices in this order: once "0", daily "1", weekly "2" with
        // children "2_0" to "2_6" for Monday to Sunday, and monthly "3" with children "3_1" to
        // "3_31"; labels come from ResManager by resource key, so only the values are fixed here.
        List<Map<String, Object>> dataList = Lists.newArrayListWithExpectedSize(10);

        Map<String, Object> onceMap = Maps.newHashMapWithExpectedSize(16);
        onceMap.put("label", ResManager.loadKDString("仅一次", "LabelService_11", "hrmp-hrcs-business"));
        onceMap.put("value", "0");
        dataList.add(onceMap);

        Map<String, Object> dayMap = Maps.newHashMapWithExpectedSize(16);
        dayMap.put("label", ResManager.loadKDString("每天", "LabelService_0", "hrmp-hrcs-business"));
        dayMap.put("value", "1");
        dataList.add(dayMap);

        Map<String, Object> weekMap = Maps.newHashMapWithExpectedSize(16);
        weekMap.put("label", ResManager.loadKDString("每周", "LabelService_1", "hrmp-hrcs-business"));
        weekMap.put("value", "2");

        List<Map<String, String>> weekChildrenList = Lists.newArrayListWithExpectedSize(10);

        Map<String, String> weekChildrenMap0 = Maps.newHashMapWithExpectedSize(16);
        weekChildrenMap0.put("label", ResManager.loadKDString("星期一", "LabelService_2", "hrmp-hrcs-business"));
        weekChildrenMap0.put("value", "2_0");
        weekChildrenList.add(weekChildrenMap0);

        Map<String, String> weekChildrenMap1 = Maps.newHashMapWithExpectedSize(16);
        weekChildrenMap1.put("label", ResManager.loadKDString("星期二", "LabelService_3", "hrmp-hrcs-business"));
        weekChildrenMap1.put("value", "2_1");
        weekChildrenList.add(weekChildrenMap1);

        Map<String, String> weekChildrenMap2 = Maps.newHashMapWithExpectedSize(16);
        weekChildrenMap2.put("label", ResManager.loadKDString("星期三", "LabelService_4", "hrmp-hrcs-business"));
        weekChildrenMap2.put("value", "2_2");
        weekChildrenList.add(weekChildrenMap2);

        Map<String, String> weekChildrenMap3 = Maps.newHashMapWithExpectedSize(16);
        weekChildrenMap3.put("label", ResManager.loadKDString("星期四", "LabelService_5", "hrmp-hrcs-business"));
        weekChildrenMap3.put("value", "2_3");
        weekChildrenList.add(weekChildrenMap3);

        Map<String, String> weekChildrenMap4 = Maps.newHashMapWithExpectedSize(16);
        weekChildrenMap4.put("label", ResManager.loadKDString("星期五", "LabelService_6", "hrmp-hrcs-business"));
        weekChildrenMap4.put("value", "2_4");
        weekChildrenList.add(weekChildrenMap4);

        Map<String, String> weekChildrenMap5 = Maps.newHashMapWithExpectedSize(16);
        weekChildrenMap5.put("label", ResManager.loadKDString("星期六", "LabelService_7", "hrmp-hrcs-business"));
        weekChildrenMap5.put("value", "2_5");
        weekChildrenList.add(weekChildrenMap5);

        Map<String, String> weekChildrenMap6 = Maps.newHashMapWithExpectedSize(16);
        weekChildrenMap6.put("label", ResManager.loadKDString("星期日", "LabelService_8", "hrmp-hrcs-business"));
        weekChildrenMap6.put("value", "2_6");
        weekChildrenList.add(weekChildrenMap6);

        weekMap.put("children", weekChildrenList);
        dataList.add(weekMap);

        Map<String, Object> monthMap = Maps.newHashMapWithExpectedSize(16);
        monthMap.put("label", ResManager.loadKDString("每月", "LabelService_9", "hrmp-hrcs-business"));
        monthMap.put("value", "3");

        List<Map<String, String>> monthChildrenList = Lists.newArrayListWithExpectedSize(10);
        Map<String, String> monthChildrenMap;
        for (int i = 1; i <= 31; i++) {
            monthChildrenMap = Maps.newHashMapWithExpectedSize(16);
            // The day number fills the %s placeholder of the label, while the value prefixes it
            // with "3_", e.g. day 15 has value "3_15".
            monthChildrenMap.put("label", ResManager.loadKDString("%s日", "LabelService_10", "hrmp-hrcs-business", i));
            monthChildrenMap.put("value", "3_" + i);
            monthChildrenList.add(monthChildrenMap);
        }

        monthMap.put("children", monthChildrenList);
        dataList.add(monthMap);

        return dataList;
    }

    public Map<String, Object> buildBrmSceneParamMap(DynamicObject field, boolean isLabel) {
        // Label fields are numbered "pl" plus the field id and other fields "p" plus the id, e.g.
        // 1001 gives "pl1001" or "p1001"; for the latter, name + 1 appends the character 1 to the
        // name, so "Age" becomes "Age1".
        long id = field.getLong("id");
        String name = field.getString("fieldname");
        String idStr;
        if (isLabel) {
            idStr = "pl" + id;
        } else {
            idStr = "p" + id;
            name = name + 1;
        }

        Map<String, Object> inputParamMap = Maps.newHashMapWithExpectedSize(16);
        inputParamMap.put("inputnumber", idStr);
        // The converted type decides which extra key is added: a date format, the base entity of a
        // base-data field, or the combo items of an enum.
        String type = ConvertFieldService.convertType(field, isLabel);
        if (ParamTypeEnum.DATE.getValue().equals(type)) {
            inputParamMap.put("inputdateformat", "yyyy-MM-dd");
        } else if (ParamTypeEnum.BASEDATA.getValue().equals(type)) {
            // The result is cast to BasedataProp, which getFieldDynamicProperty returns for a
            // base-data path ending in id, number or name.
            DynamicProperty fieldDynamicProperty = getFieldDynamicProperty(field.getString("entitynumber"),
                    field.getString("fieldpath"));
            inputParamMap.put("inputobject", ((BasedataProp) fieldDynamicProperty).getBaseEntityId());
        } else if (ParamTypeEnum.ENUM.getValue().equals(type)) {
            // 如果是枚举类型，需要传入枚举的values
            ComboProp property = (ComboProp) getFieldDynamicProperty(field.getString("entitynumber"),
                    field.getString("fieldpath"));
            // Combo items become a JSON array of name/value objects under inputcombo.
            List<ValueMapItem> comboItems = property.getComboItems();
            List<Map<String, Object>> comboList = Lists.newArrayListWithExpectedSize(comboItems.size());
            Map<String, Object> comboMap;
            for (ValueMapItem comboItem : comboItems) {
                comboMap = Maps.newHashMapWithExpectedSize(16);
                comboMap.put("name", comboItem.getName());
                comboMap.put("value", comboItem.getValue());
                comboList.add(comboMap);
            }
            // 枚举类型以数组对象集合的方式传输
            inputParamMap.put("inputcombo", SerializationUtils.toJsonString(comboList));
            // Once the options are packed, the type reported for an enum becomes string, so
            // inputparamstype never carries the enum value.
            type = "string";
        }
        inputParamMap.put("inputparamstype", type);
        inputParamMap.put("inputname", name);
        inputParamMap.put("modifystatus", "new");
        return inputParamMap;
    }

    /**
     * 根据实体关联表对象数据构建实体的BO
     * @param joinEntity 实体关联表数据
     * @return 实体BO对象
     */
    public JoinEntityCommonBo buildEntityBo(DynamicObject joinEntity) {
        // Copies one join-entity row into a LabelJoinEntityCommonBo and adds the entity's display
        // name from metadata; relations are not set here, getControlData attaches them.
        String entityIdStr = String.valueOf(joinEntity.getLong("id"));
        String entityNumber = joinEntity.getString("entitynumber");
        String entityAlias = joinEntity.getString("entityalias");
        String type = joinEntity.getString("type");

        LabelJoinEntityCommonBo joinEntityCommonBo = new LabelJoinEntityCommonBo();
        // ID
        joinEntityCommonBo.setId(entityIdStr);
        // 实体数据
        joinEntityCommonBo.setEntityNumber(entityNumber);
        joinEntityCommonBo.setEntityAlias(entityAlias);
        // 实体顺序
        joinEntityCommonBo.setIndex(joinEntity.getInt("index"));
        // 实体类型
        joinEntityCommonBo.setType(type);
        // 实体名称
        joinEntityCommonBo.setDisplayName(MetadataServiceHelper.getDataEntityType(entityNumber)
                .getDisplayName().getLocaleValue());
        // 是否为主实体
        joinEntityCommonBo.setMainBo(joinEntity.getBoolean("ismainbo"));

        return joinEntityCommonBo;
    }

    /**
     * 校验过滤条件
     * @param condition 过滤条件字符串
     * @return 校验失败信息，校验通过时为空
     */
    public List<String> validateCondition(String condition) {

        // 校验过滤条件
        if (HRStringUtils.isNotEmpty(condition)) {
            // A blank string or a condition with an empty or missing conditionList returns an
            // empty list without calling the validator, so an empty result means either nothing to
            // check or a passing check.
            Map<String, Object> map = SerializationUtils.fromJsonString(condition, Map.class);
            List<Map<String, Object>> conditionList = (List<Map<String, Object>>) map.get("conditionList");
            if (CollectionUtils.isEmpty(conditionList)) {
                return Collections.emptyList();
            }
            // The full condition string, not the parsed map, goes to RuleValidateUtil; its
            // messages are returned only when validation fails.
            RuleValidateInfo info = RuleValidateUtil.validCondition(condition, false);
            if (!info.isSuccess()) {
                return info.getMsgList();
            }
            return Collections.emptyList();
        }
        return Collections.emptyList();
    }

    // -------------------------- 内部私有方法-------------------------------------

    /**
     * 递归收集已选中字段的key，并回写字段BO的控件类型
     */
    private void handleFieldTreeNode(List<String> selectFieldKeyList, List<FieldTreeNode> fieldTreeNode, Map<String,
            QueryFieldCommonBo> queryFieldCommonBoMap) {
        // Walks the tree depth first, adding a selected node's alias before those of its children,
        // so keys come out in pre-order.
        for (FieldTreeNode treeNode : fieldTreeNode) {
            List<FieldTreeNode> children = treeNode.getChildren();
            // 判断当前字段是否已经选中，如果选中则加入selectFieldKeyList
            if (treeNode.getSelected()) {
                selectFieldKeyList.add(treeNode.getFieldAlias());
            }

            // The tree's control type overwrites the one loaded from storage for the BO with the
            // same alias.
            QueryFieldCommonBo queryFieldCommonBo = queryFieldCommonBoMap.get(treeNode.getFieldAlias());
            if (queryFieldCommonBo != null) {
                queryFieldCommonBo.setControlType(treeNode.getControlType());
            }
            if (CollectionUtils.isEmpty(children)) {
                continue;
            }
            // 递归处理孩子节点
            handleFieldTreeNode(selectFieldKeyList, children, queryFieldCommonBoMap);
        }
    }

    /**
     * Writes the six BO-backed columns; id is never touched, so callers must set it on new rows
     * themselves.
     */
    private void setEntityValueByBo(Long lblObjId, DynamicObject joinDyn, LabelJoinEntityCommonBo entityCommonBo) {
        joinDyn.set("entitynumber", entityCommonBo.getEntityNumber());
        joinDyn.set("entityalias", entityCommonBo.getEntityAlias());
        joinDyn.set("type", entityCommonBo.getType());
        joinDyn.set("index", entityCommonBo.getIndex());
        joinDyn.set("labelobject", lblObjId);
        joinDyn.set("ismainbo", entityCommonBo.getMainBo());
    }

    private void setRelValueByBo(DynamicObject relDyn, Long lblObjId, Long entityId, Long joinEntityId,
                                 EntityRelationCommonBo entityRelation) {
        // entityId and joinEntityId are written as given, which may be null when an alias or the
        // main entity was not found.
        relDyn.set("entityid", entityId);
        relDyn.set("jointype", entityRelation.getJoinType());
        relDyn.set("joinentityid", joinEntityId);
        relDyn.set("labelobject", lblObjId);

        List<JoinConditionBo> conditions = entityRelation.getConditions();
        // Stored conditions are cleared and rebuilt from the BO, so conditions removed on the page
        // disappear; the BO condition ids are not copied, and the BO's list must be non-null
        // because forEach is called on it.
        DynamicObjectCollection joinConditions = relDyn.getDynamicObjectCollection("joinconditions");
        joinConditions.clear();
        conditions.forEach(condition -> {
            DynamicObject joinCondition = joinConditions.addNew();
            joinCondition.set("leftprop", condition.getLeftProp());
            joinCondition.set("comparetype", condition.getCompareType());
            joinCondition.set("rightprop", condition.getRightProp());
            joinCondition.set("rightproptype", condition.getRightPropType());
            joinCondition.set("rightpropval", condition.getRightPropVal());
            joinCondition.set("logictype", condition.getLogicType());
        });
    }
}
